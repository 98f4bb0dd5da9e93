/*
 * Flattens a list of sections into the rows of an Android list. Each section contributes a header
 * row, one row per visible banner, and an optional footer row when it has subitems. A section with
 * none of these rows adds nothing, not even a header. getCount, getItem and getItemViewType all
 * walk the sections the same way, subtracting each section's row count until the position falls
 * inside one. getView dispatches on the row type to three abstract view factories and reports each
 * banner id as shown once, until clearShownBanners resets that record; skipBundleCheck decides
 * whether every banner is visible or only those whose package is installed.
 */
package ru.pelraro.adman.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.adman.BaseAdmanService;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AbstractAdmanSectionsAdapter")
public abstract class AbstractAdmanSectionsAdapter extends BaseAdapter {

	private static final Log log = Log.forClass(AbstractAdmanSectionsAdapter.class);

	private List<Section> sections;

	private final Context context;

	public AbstractAdmanSectionsAdapter(List<Section> sections, Context context) {
		this.sections = sections;
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		int result = 0;
		for (Section section : sections) {
			result += countItems(section);
		}

		return result;
	}

	/**
	 * Rows taken by one section: visible banners, plus one footer when both subitem checks agree,
	 * plus one header if that sum is non-zero. Example: 3 visible banners with subitems gives 3 +
	 * 1 + 1 = 5 rows (header at 0, banners at 1 to 3, footer at 4); no visible banners and no
	 * footer gives 0.
	 */
	private int countItems(Section section) {
		int result = 0;
		for (Banner banner : section.getBanners()) {
			if (isBannerVisible(banner)) {
				result++;
			}
		}
		if (section.hasSubitems() && hasSubitems(section)) {
			result++;
		}
		return result > 0 ? result + 1 : result;
	}

	@Override
	public Object getItem(int position) {
		// Offset of the current section's first row; a position past the last row falls through to
		// null.
		int counter = 0;
		for (Section section : sections) {
			int newPos = position - counter;
			if (newPos >= countItems(section)) {
				counter += countItems(section);
				continue;
			}
			// Header and footer rows both map to the section itself; getItemViewType tells them
			// apart.
			if (newPos == 0 || isFooterPosition(section, newPos)) {
				return section;
			}
			// Minus one skips the header, so row 1 is the first visible banner.
			return getBannerAt(section, newPos - 1);
		}
		return null;
	}

	/**
	 * Counts only visible banners, so hidden ones are skipped in the index; callers stay in range
	 * because countItems uses the same visibility test.
	 */
	private Banner getBannerAt(Section section, int index) {
		int counter = 0;
		for (int i = 0; i < section.getBanners().size(); i++) {
			if (isBannerVisible(section.getBanners().get(i))) {
				if (counter == index) {
					return section.getBanners().get(i);
				}
				counter++;
			}
		}
		throw new IllegalArgumentException("index = " + index + ", section = "
				+ section);
	}

	/**
	 * Only a section's last row can be a footer, and only when countItems counted one.
	 */
	private boolean isFooterPosition(Section section, int newPos) {
		if (newPos != countItems(section) - 1) {
			return false;
		}
		return hasSubitems(section) && section.hasSubitems();
	}

	@Override
	public long getItemId(int position) {
		// The flat position is the id, so ids shift when sections or visibility change.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * Row types returned by getItemViewType; the list recycles views per type, so they must stay
	 * below TYPE_COUNT.
	 */
	private static final int SECTION_ITEM_TYPE = 0;

	private static final int BANNER_ITEM_TYPE = 1;

	private static final int SECTION_FOOTER_ITEM_TYPE = 2;

	private static final int TYPE_COUNT = 3;

	@Override
	public int getItemViewType(int position) {
		int counter = 0;
		for (Section section : sections) {
			int newPos = position - counter;
			if (newPos >= countItems(section)) {
				counter += countItems(section);
				continue;
			}
			if (newPos == 0) {
				return SECTION_ITEM_TYPE;
			}
			if (isFooterPosition(section, newPos)) {
				return SECTION_FOOTER_ITEM_TYPE;
			}
			return BANNER_ITEM_TYPE;
		}
		// Positions beyond getCount fall back to BaseAdapter's default type.
		return super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		switch (getItemViewType(position)) {
		case SECTION_ITEM_TYPE:
			result = getSectionView(position, (Section) getItem(position),
					convertView, parent);
			break;
		case BANNER_ITEM_TYPE:
			Banner banner = (Banner) getItem(position);
			// Shows are reported once per banner id across all getView calls, so recycling or
			// scrolling back does not resend them.
			if (!shownBannerIds.contains(banner.getBannerId())) {
				shownBannerIds.add(banner.getBannerId());
				onBannerShown(banner);
			}
			result = getBannerView(position, banner,
					convertView, parent);
			break;
		case SECTION_FOOTER_ITEM_TYPE:
			result = getSectionFooterView(position, (Section)getItem(position), convertView, parent);
			break;
		}
		return result;
	}

	/**
	 * Runs before the banner's view is built; subclasses can override it to change how shows are
	 * reported.
	 */
	protected void onBannerShown(Banner banner) {
		BaseAdmanService.sendBannerShow(context, banner);
	}

	protected abstract View getBannerView(int position, Banner banner,
			View convertView, ViewGroup parent);

	protected abstract View getSectionView(int position, Section section,
			View convertView, ViewGroup parent);
	
	protected abstract View getSectionFooterView(int position, Section section,
			View convertView, ViewGroup parent);
	
	/**
	 * Unlike setSkipBundleCheck, this does not call notifyDataSetChanged.
	 */
	public void setSections(List<Section> sections) {
		this.sections = sections;
	}

	/**
	 * Banner ids already passed to onBannerShown; a list, so contains scans it on every banner
	 * row.
	 */
	private List<String> shownBannerIds = new ArrayList<String>();

	public void clearShownBanners() {
		shownBannerIds.clear();
	}

	public List<Section> getSections() {
		return sections;
	}

	/**
	 * True by default, making every banner visible; false hides banners whose package is not
	 * installed and stops hasSubitems from adding footers.
	 */
	private boolean skipBundleCheck = true;

	protected boolean isBannerVisible(Banner banner) {
		if (skipBundleCheck) {
			return true;
		}
		return isPackageInstalled(banner.getBundleId());
	}

	/**
	 * countItems and isFooterPosition also require section.hasSubitems(), so both checks must
	 * agree for a footer row to appear.
	 */
	protected boolean hasSubitems(Section section) {
		if (skipBundleCheck) {
			return !section.getSubitems().isEmpty();
		}
		return false;
	}

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, which becomes false.
	 */
	private boolean isPackageInstalled(String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean result = false;
		try {
			pm.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}
		return result;
	}

	/**
	 * The flag changes row counts for every section, so observers are notified at once.
	 */
	public void setSkipBundleCheck(boolean skipBundleCheck) {
		this.skipBundleCheck = skipBundleCheck;
		this.notifyDataSetChanged();
	}
}
