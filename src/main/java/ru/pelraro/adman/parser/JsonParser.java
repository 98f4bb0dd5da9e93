/*
 * Builds the list of Section objects from the decoded feed JSON. parseSections takes every
 * top-level key starting with showcase, requires an index in it and orders sections by that index
 * through a TreeMap. parseSection reads the settings block and the icon_status table, then parses
 * each banner, drops those without a tracking link, attaches status icons and files each as banner
 * or subitem. parseBanner also turns the statistics array into click and playback URLs. Apart from
 * the section index, keys are read with org.json get methods that throw JSONException when absent,
 * so one missing key aborts the whole parse.
 */
package ru.pelraro.adman.parser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "JsonParser")
public class JsonParser {
	
	private static final Log log = Log.forClass(JsonParser.class);

	public static List<Section> parseSections(JSONObject json) throws JSONException
	{
		// The order of keys() does not matter; the TreeMap sorts by index, so output order depends
		// only on index values.
		Iterator<?> it = json.keys();
		SortedMap<Integer, Section> map = new TreeMap<Integer, Section>(
				new JsonParser.SectionsComparator());
		while (it.hasNext()) {
			String key = it.next().toString();
			// Prefix match, so showcase, showcase1 and showcaseX all count; other top-level keys
			// are ignored.
			if (key.startsWith(JSON_SECTION_SHOWCASE)) {
				JSONObject sectionJson = json.getJSONObject(key);
				// A section without an index is logged and left out instead of failing the parse.
				if (!sectionJson.has("index")) {
					log.error("Can not find \"index\" in section.");
					continue;
				}
				int index = sectionJson.getInt("index");
				map.put(index, JsonParser.parseSection(sectionJson));
			}
		}

		// Copies the map's values into a new list in ascending index order.
		return new ArrayList<Section>(map.values());
	}

	private static Section parseSection(JSONObject json) throws JSONException {
		Section section = new Section();
		JSONObject settingsJson = json.getJSONObject(JSON_SETTINGS);
		section.setTitle(settingsJson.getString(JSON_TITLE));
		section.setHasNotification(settingsJson.getBoolean(JSON_HAS_NOTIFICATION));
		section.setIcon(settingsJson.getString(JSON_ICON));
		section.setIconHd(settingsJson.getString(JSON_ICON_HD));
		section.setBubbleIcon(settingsJson.getString(JSON_BUBBLE_ICON));
		section.setBubbleIconHd(settingsJson.getString(JSON_BUBBLE_ICON_HD));
		JSONArray iconStatusArray = settingsJson
				.getJSONArray(JSON_ICON_STATUS_ARRAY);
		// Built once per section and searched linearly for every banner.
		List<IconStatus> iconStatusList = new ArrayList<JsonParser.IconStatus>();
		for (int i = 0; i < iconStatusArray.length(); i++) {
			iconStatusList.add(parseIconStatus(iconStatusArray
					.getJSONObject(i)));
		}
		JSONArray bannerArray = json.getJSONArray(JSON_BANNER_ARRAY);
		for (int i = 0; i < bannerArray.length(); i++) {
			JSONObject bannerJson = bannerArray.getJSONObject(i);
			Banner banner = parseBanner(bannerJson);
			// A null or blank tracking link drops the banner before its status icon or subitem
			// flag is read.
			if (banner.getTrackingLink() == null
					|| banner.getTrackingLink().trim().length() == 0) {
				continue;
			}
			IconStatus iconStatus = findIconStatus(iconStatusList,
					banner.getStatus());
			if (iconStatus != null) {
				banner.setStatusIcon(iconStatus.icon);
				banner.setStatusIconHd(iconStatus.iconHd);
			}
			// Compared as text, so only the exact string true marks a subitem; anything else puts
			// the banner in the visible list.
			boolean isSubitem = bannerJson.getString(JSON_SUBITEM).equals(
					JSON_TRUE);
			if (isSubitem) {
				section.addSubitem(banner);
			} else {
				section.addBanner(banner);
			}
		}

		return section;
	}

	/**
	 * The first entry whose value equals the status wins; null when none matches, leaving the
	 * banner's status icons null.
	 */
	private static IconStatus findIconStatus(List<IconStatus> iconStatusList,
			String status) {
		for (IconStatus iconStatus : iconStatusList) {
			if (iconStatus.value.equals(status)) {
				return iconStatus;
			}
		}
		return null;
	}

	/**
	 * One row of a section's icon_status table: the status value it matches and the icon pair to
	 * copy onto the banner.
	 */
	@Log.LogConfig(level = Log.Level.V, tag = "IconStatus")
	private static class IconStatus {

		private static final Log log = Log.forClass(IconStatus.class);

		private String value;
		private String icon;
		private String iconHd;
	}

	private static IconStatus parseIconStatus(JSONObject json)
			throws JSONException {
		IconStatus iconStatus = new IconStatus();
		iconStatus.value = json.getString(JSON_VALUE);
		iconStatus.icon = json.getString(JSON_ICON);
		iconStatus.iconHd = json.getString(JSON_ICON_HD);
		return iconStatus;
	}

	/**
	 * Every listed key must be present, since each is read with a throwing getter.
	 */
	private static Banner parseBanner(JSONObject json) throws JSONException {
		Banner banner = new Banner();
		banner.setTimeout(json.getInt(JSON_TIMEOUT));
		banner.setType(json.getString(JSON_TYPE));
		banner.setStatus(json.getString(JSON_STATUS));
		banner.setStatusTip(json.getString(JSON_STATUS_TIP));
		banner.setHasNotification(json.getBoolean(JSON_HAS_NOTIFICATION));
		banner.setLabelType(json.getString(JSON_LABEL_TYPE));
		banner.setBannerId(json.getString(JSON_BANNER_ID));
		banner.setMrgsId(json.getString(JSON_MRGS_ID));
		banner.setTitle(json.getString(JSON_TITLE));
		banner.setDescription(json.getString(JSON_DESCRIPTION));
		banner.setIcon(json.getString(JSON_ICON));
		banner.setIconHd(json.getString(JSON_ICON_HD));
		banner.setBubbleId(json.getString(JSON_BUBBLE_ID));
		banner.setUrlScheme(json.getString(JSON_URL_SCHEME));
		banner.setBundleId(json.getString(JSON_BUNDLE_ID));
		banner.setExternId(json.getString(JSON_EXTERN_ID));
		banner.setTrackingLink(json.getString(JSON_TRACKING_LINK));
		banner.setMain(json.getBoolean(JSON_IS_MAIN));
		banner.setNeedHighlight(json.getBoolean(JSON_NEED_HIGHLIGHT));
		banner.setBanner(json.getBoolean(JSON_IS_BANNER));
		banner.setRequireWiFi(json.getBoolean(JSON_REQUIRE_WIFI));
		banner.setIcon(json.getString(JSON_ICON));
		banner.setIconHd(json.getString(JSON_ICON_HD));
		banner.setBubbleId(json.getString(JSON_BUBBLE_ID));
		// Only the exact text true turns category highlighting on.
		banner.setNeedHighlightCategory(json.getString(JSON_REQUIRE_CATEGORY_HIGHLIGHT).equals(JSON_TRUE));
		// Each statistics entry needs url and type, but only the click and playbackStarted entries
		// end up on the banner.
		JSONArray statisticsArray = json.getJSONArray(JSON_STATISTICS);
		List<Statistic2> statistics = new ArrayList<Statistic2>();
		for (int i = 0; i < statisticsArray.length(); i++) {
			statistics.add(parseStatistic(statisticsArray.getJSONObject(i)));
		}
		// findStatistic returns the first entry of a type, so later entries of the same type are
		// ignored.
		Statistic2 clickStatistic = findStatistic(statistics, JSON_CLICK);
		if (clickStatistic != null) {
			banner.setStatisticOnClick(clickStatistic.url);
		}
		Statistic2 playbackStartedStatistic = findStatistic(statistics,
				JSON_PLAYBACK_STARTED);
		if (playbackStartedStatistic != null) {
			banner.setStatisticOnPlaybackStarted(playbackStartedStatistic.url);
		}

		return banner;
	}

	/**
	 * A parsed statistics entry: the URL for an event and the event type it belongs to.
	 */
	@Log.LogConfig(level = Log.Level.V, tag = "Statistic")
	private static class Statistic2 {

		private static final Log log = Log.forClass(Statistic2.class);

		private String url;
		private String type;

		public Statistic2(String url, String type) {
			this.url = url;
			this.type = type;
		}

	}

	private static Statistic2 parseStatistic(JSONObject json)
			throws JSONException {
		return new Statistic2(json.getString(JSON_URL), json.getString(JSON_TYPE));
	}

	private static Statistic2 findStatistic(List<Statistic2> statistics,
			String type) {
		for (Statistic2 statistic : statistics) {
			if (statistic.type.equals(type)) {
				return statistic;
			}
		}
		return null;
	}

	/**
	 * Orders the integer index keys ascending; the TreeMap also uses it to decide when two keys
	 * are the same.
	 */
	@Log.LogConfig(level = Log.Level.V, tag = "SectionsComparator")
	private static class SectionsComparator implements Comparator {

		private static final Log log = Log.forClass(SectionsComparator.class);

		@Override
		public int compare(Object o1, Object o2) {
			Integer index1 = (Integer) o1;
			Integer index2 = (Integer) o2;
			return compareIndexes(index1, index2);
		}

		public int compareIndexes(Integer index1, Integer index2) {
			return (index1.intValue() < index2.intValue()) ? -1
					: (index1 == index2) ? 0 : 1;
		}

	}

	/**
	 * A prefix, not a full key name.
	 */
	private static final String JSON_SECTION_SHOWCASE = "showcase";

	private static final String JSON_SETTINGS = "settings";

	private static final String JSON_ICON_STATUS_ARRAY = "icon_status";

	private static final String JSON_BANNER_ARRAY = "banners";

	/**
	 * title, hasNotification, icon, icon_hd and type are each shared by several of the section
	 * settings, icon status, banner and statistic objects.
	 */
	private static final String JSON_TITLE = "title";

	private static final String JSON_HAS_NOTIFICATION = "hasNotification";

	private static final String JSON_ICON = "icon";

	private static final String JSON_ICON_HD = "icon_hd";

	private static final String JSON_BUBBLE_ICON = "bubble_icon";

	private static final String JSON_BUBBLE_ICON_HD = "bubble_icon_hd";

	private static final String JSON_VALUE = "value";

	private static final String JSON_SUBITEM = "subitem";

	/**
	 * Matched as a string against the subitem and RequireCategoryHighlight values.
	 */
	private static final String JSON_TRUE = "true";

	private static final String JSON_TIMEOUT = "timeout";

	private static final String JSON_TYPE = "type";

	private static final String JSON_STATUS = "status";

	private static final String JSON_STATUS_TIP = "statustip";

	private static final String JSON_LABEL_TYPE = "labelType";

	private static final String JSON_BANNER_ID = "bannerID";

	private static final String JSON_MRGS_ID = "mrgs_id";

	private static final String JSON_DESCRIPTION = "description";

	private static final String JSON_BUBBLE_ID = "bubble_id";

	private static final String JSON_URL_SCHEME = "urlscheme";

	private static final String JSON_BUNDLE_ID = "bundle_id";

	private static final String JSON_EXTERN_ID = "extern_id";

	private static final String JSON_TRACKING_LINK = "trackingLink";

	/**
	 * Main, ItemHighlight, Banner and RequireWifi are read with getBoolean rather than compared as
	 * text.
	 */
	private static final String JSON_IS_MAIN = "Main";

	private static final String JSON_NEED_HIGHLIGHT = "ItemHighlight";

	private static final String JSON_IS_BANNER = "Banner";

	private static final String JSON_REQUIRE_WIFI = "RequireWifi";

	private static final String JSON_STATISTICS = "statistics";

	private static final String JSON_CLICK = "click";

	private static final String JSON_PLAYBACK_STARTED = "playbackStarted";

	private static final String JSON_URL = "url";
	
	private static final String JSON_REQUIRE_CATEGORY_HIGHLIGHT = "RequireCategoryHighlight";

}
