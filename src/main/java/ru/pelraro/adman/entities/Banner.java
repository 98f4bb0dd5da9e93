/*
 * Serializable value object holding one ad entry: display text, image references, flags and
 * tracking URLs. JsonParser.parseBanner fills it through the setters. AbstractAdmanSectionsAdapter
 * uses bannerId to report each shown banner once and bundleId as a package name for its installed
 * check, while Section reads isMain and the two highlight flags. equals and hashCode both cover
 * all twenty-six fields, so two banners are equal only when every field matches, and toString
 * prints every field for logs.
 */
package ru.pelraro.adman.entities;

import java.io.Serializable;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "Banner")
public class Banner implements Serializable {

	private static final Log log = Log.forClass(Banner.class);

	/**
	 * Read from the feed with getInt, so the value always fits in an int even though the field is
	 * a long.
	 */
	private long timeout;
	private String type;
	private String status;
	/**
	 * statusIcon and statusIconHd are not in the banner JSON; JsonParser copies them from the
	 * section's icon_status entry whose value equals status, and they stay null when none matches.
	 */
	private String statusIcon;
	private String statusIconHd;
	private String statusTip;
	private boolean hasNotification;
	private String labelType;
	/**
	 * Key for show reporting in the adapter: two banners with the same id count as one show even
	 * if other fields differ.
	 */
	private String bannerId;
	private String mrgsId;
	private String title;
	private String description;
	private String icon;
	private String iconHd;
	private String bubbleId;
	private String urlScheme;
	/**
	 * Used as an Android package name when the adapter's bundle check is on; the banner is then
	 * hidden unless that package is installed.
	 */
	private String bundleId;
	private String externId;
	/**
	 * Every banner JsonParser keeps has a non-blank tracking link, since null or blank ones are
	 * dropped during parsing.
	 */
	private String trackingLink;
	/**
	 * Section.hasMainBanner looks for this flag, checking a section's banners but not its
	 * subitems.
	 */
	private boolean isMain;
	/**
	 * Section.hasHighlightedBanners needs both needHighlight and needHighlightCategory true for a
	 * banner to count.
	 */
	private boolean needHighlight;
	private boolean needHighlightCategory;
	private boolean isBanner;
	private boolean requireWiFi;
	/**
	 * Both statistic URLs come from the first statistics entry of the matching type,
	 * playbackStarted or click, and stay null when no such entry exists.
	 */
	private String statisticOnPlaybackStarted;
    private String statisticOnClick;

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusTip() {
		return statusTip;
	}

	public void setStatusTip(String statusTip) {
		this.statusTip = statusTip;
	}

	/**
	 * Boolean flags mostly use get-style getters; only isMain and isBanner use the is form.
	 */
	public boolean getHasNotification() {
		return hasNotification;
	}

	public void setHasNotification(boolean hasNotification) {
		this.hasNotification = hasNotification;
	}

	public String getLabelType() {
		return labelType;
	}

	public void setLabelType(String labelType) {
		this.labelType = labelType;
	}

	public String getBannerId() {
		return bannerId;
	}

	public void setBannerId(String bannerId) {
		this.bannerId = bannerId;
	}

	public String getMrgsId() {
		return mrgsId;
	}

	public void setMrgsId(String mrgsId) {
		this.mrgsId = mrgsId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIconHd() {
		return iconHd;
	}

	public void setIconHd(String iconHd) {
		this.iconHd = iconHd;
	}

	public String getBubbleId() {
		return bubbleId;
	}

	public void setBubbleId(String bubbleId) {
		this.bubbleId = bubbleId;
	}

	public String getUrlScheme() {
		return urlScheme;
	}

	public void setUrlScheme(String urlScheme) {
		this.urlScheme = urlScheme;
	}

	public String getBundleId() {
		return bundleId;
	}

	public void setBundleId(String bundleId) {
		this.bundleId = bundleId;
	}

	public String getExternId() {
		return externId;
	}

	public void setExternId(String externId) {
		this.externId = externId;
	}

	public String getTrackingLink() {
		return trackingLink;
	}

	public void setTrackingLink(String trackingLink) {
		this.trackingLink = trackingLink;
	}

	/**
	 * The setter pair for isMain is setMain, and for isBanner it is setBanner, without the is
	 * prefix.
	 */
	public boolean isMain() {
		return isMain;
	}

	public void setMain(boolean isMain) {
		this.isMain = isMain;
	}

	public boolean getNeedHighlight() {
		return needHighlight;
	}

	public void setNeedHighlight(boolean needHighlight) {
		this.needHighlight = needHighlight;
	}

	public boolean isBanner() {
		return isBanner;
	}

	public void setBanner(boolean banner) {
		this.isBanner = banner;
	}

	public boolean getRequireWiFi() {
		return requireWiFi;
	}

	public void setRequireWiFi(boolean requireWiFi) {
		this.requireWiFi = requireWiFi;
	}

	public String getStatusIcon() {
		return statusIcon;
	}

	public void setStatusIcon(String statusIcon) {
		this.statusIcon = statusIcon;
	}

	public String getStatusIconHd() {
		return statusIconHd;
	}

	public void setStatusIconHd(String statusIconHd) {
		this.statusIconHd = statusIconHd;
	}

	public String getStatisticOnPlaybackStarted() {
		return statisticOnPlaybackStarted;
	}

	public void setStatisticOnPlaybackStarted(String statisticOnPlaybackStarted) {
		this.statisticOnPlaybackStarted = statisticOnPlaybackStarted;
	}

    public String getStatisticOnClick() {
        return statisticOnClick;
    }

    public void setStatisticOnClick(String statisticOnClick) {
        this.statisticOnClick = statisticOnClick;
    }

    public boolean getNeedHighlightCategory() {
		return needHighlightCategory;
	}

	public void setNeedHighlightCategory(boolean needHighlightCategory) {
		this.needHighlightCategory = needHighlightCategory;
	}

	/**
	 * Compares primitives first, then each String with a null-safe check so two null fields match.
	 * The instanceof test also accepts subclasses of Banner.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Banner)) return false;

		Banner banner = (Banner) o;

		if (hasNotification != banner.hasNotification) return false;
		if (isMain != banner.isMain) return false;
		if (isBanner != banner.isBanner) return false;
		if (needHighlight != banner.needHighlight) return false;
		if (needHighlightCategory != banner.needHighlightCategory) return false;
		if (requireWiFi != banner.requireWiFi) return false;
		if (timeout != banner.timeout) return false;
		// Each String line follows the same pattern: a non-null field is compared with equals, a
		// null field matches only a null field.
		if (mrgsId != null ? !mrgsId.equals(banner.mrgsId) : banner.mrgsId != null) return false;
		if (bannerId != null ? !bannerId.equals(banner.bannerId) : banner.bannerId != null) return false;
		if (bubbleId != null ? !bubbleId.equals(banner.bubbleId) : banner.bubbleId != null) return false;
		if (bundleId != null ? !bundleId.equals(banner.bundleId) : banner.bundleId != null) return false;
		if (description != null ? !description.equals(banner.description) : banner.description != null)
			return false;
		if (externId != null ? !externId.equals(banner.externId) : banner.externId != null) return false;
		if (icon != null ? !icon.equals(banner.icon) : banner.icon != null) return false;
		if (iconHd != null ? !iconHd.equals(banner.iconHd) : banner.iconHd != null) return false;
		if (labelType != null ? !labelType.equals(banner.labelType) : banner.labelType != null)
			return false;
		if (statisticOnClick != null ? !statisticOnClick.equals(banner.statisticOnClick) : banner.statisticOnClick != null)
			return false;
		if (statisticOnPlaybackStarted != null ? !statisticOnPlaybackStarted.equals(banner.statisticOnPlaybackStarted) : banner.statisticOnPlaybackStarted != null) return false;
		if (status != null ? !status.equals(banner.status) : banner.status != null) return false;
		if (statusIcon != null ? !statusIcon.equals(banner.statusIcon) : banner.statusIcon != null) return false;
		if (statusIconHd != null ? !statusIconHd.equals(banner.statusIconHd) : banner.statusIconHd != null) return false;
		if (statusTip != null ? !statusTip.equals(banner.statusTip) : banner.statusTip != null)
			return false;
		if (title != null ? !title.equals(banner.title) : banner.title != null) return false;
		if (trackingLink != null ? !trackingLink.equals(banner.trackingLink) : banner.trackingLink != null) return false;
		if (type != null ? !type.equals(banner.type) : banner.type != null) return false;
		if (urlScheme != null ? !urlScheme.equals(banner.urlScheme) : banner.urlScheme != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the same fields equals compares with the usual multiplier of 31, so equal banners
		// hash alike. Casting the long timeout keeps its low 32 bits; for example 4294967297
		// becomes 1.
		int result = (int) timeout;
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (status != null ? status.hashCode() : 0);
		result = 31 * result + (statusIcon != null ? statusIcon.hashCode() : 0);
		result = 31 * result + (statusIconHd != null ? statusIconHd.hashCode() : 0);
		result = 31 * result + (statusTip != null ? statusTip.hashCode() : 0);
		// Booleans contribute 1 for true and 0 for false.
		result = 31 * result + (hasNotification ? 1 : 0);
		result = 31 * result + (labelType != null ? labelType.hashCode() : 0);
		result = 31 * result + (bannerId != null ? bannerId.hashCode() : 0);
		result = 31 * result + (mrgsId != null ? mrgsId.hashCode() : 0);
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + (icon != null ? icon.hashCode() : 0);
		result = 31 * result + (iconHd != null ? iconHd.hashCode() : 0);
		result = 31 * result + (bubbleId != null ? bubbleId.hashCode() : 0);
		result = 31 * result + (urlScheme != null ? urlScheme.hashCode() : 0);
		result = 31 * result + (bundleId != null ? bundleId.hashCode() : 0);
		result = 31 * result + (externId != null ? externId.hashCode() : 0);
		result = 31 * result + (trackingLink != null ? trackingLink.hashCode() : 0);
		result = 31 * result + (isMain ? 1 : 0);
		result = 31 * result + (needHighlight ? 1 : 0);
		result = 31 * result + (needHighlightCategory ? 1 : 0);
		result = 31 * result + (isBanner ? 1 : 0);
		result = 31 * result + (requireWiFi ? 1 : 0);
		// The statistic URLs are added last, in the order statisticOnPlaybackStarted then
		// statisticOnClick.
		result = 31 * result + (statisticOnPlaybackStarted != null ? statisticOnPlaybackStarted.hashCode() : 0);
        result = 31 * result + (statisticOnClick != null ? statisticOnClick.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Banner{" +
				" title='" + title + "'" +
				", description='" + description + "'" +
				", icon='" + icon + "'" +
				", iconHd='" + iconHd + "'" +
				", timeout=" + timeout +
				", type='" + type + "'" +
				", status='" + status + "'" +
				", statusIcon='" + statusIcon + "'" +
				", statusIconHd='" + statusIconHd + "'" +
				", statusTip='" + statusTip + "'" +
				", hasNotification=" + hasNotification +
				", labelType='" + labelType + "'" +
				", bannerID='" + bannerId + "'" +
				", MrgsId='" + mrgsId + "'" +
				", bubbleId='" + bubbleId + "'" +
				", urlScheme='" + urlScheme + "'" +
				", bundleId='" + bundleId + "'" +
				", externId='" + externId + "'" +
				", trackingLink='" + trackingLink + "'" +
				", isMain=" + isMain +
				", mNeedHighlight=" + needHighlight +
				", mNeedHighlightCategory=" + needHighlightCategory +
				", mIsBanner=" + isBanner +
				", mRequireWiFi=" + requireWiFi +
				", statisticOnPlaybackStarted='" + statisticOnPlaybackStarted + "'" +
                ", statisticOnClick='" + statisticOnClick + "'" +
				"}";
	}
}
