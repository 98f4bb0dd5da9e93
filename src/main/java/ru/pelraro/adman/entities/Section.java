/*
 * Serializable group of banners shown under one header, with a second list of subitems that only
 * decides whether the adapter adds a footer row. JsonParser fills it from one showcase object,
 * putting each banner in banners or subitems by its subitem flag. equals and hashCode cover both
 * lists and all display fields.
 */
package ru.pelraro.adman.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "Section")
public class Section implements Serializable {

	private static final Log log = Log.forClass(Section.class);

	private String title;
	private boolean hasNotification;
	private String icon;
	private String iconHd;
	private String bubbleIcon;
	private String bubbleIconHd;
	/**
	 * Both lists start empty and are never reassigned here; the getters return the lists
	 * themselves, so changes made by callers change the section.
	 */
	private List<Banner> banners = new ArrayList<Banner>();
	private ArrayList<Banner> subitems = new ArrayList<Banner>();

	public List<Banner> getBanners() {
		return banners;
	}

	public void addBanner(Banner banner) {
		banners.add(banner);
	}

	public ArrayList<Banner> getSubitems() {
		return subitems;
	}

	public void addSubitem(Banner banner) {
		subitems.add(banner);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean getHasNotification() {
		return hasNotification;
	}

	public void setHasNotification(boolean hasNotification) {
		this.hasNotification = hasNotification;
	}

	public String getBubbleIcon() {
		return bubbleIcon;
	}

	public void setBubbleIcon(String bubbleIcon) {
		this.bubbleIcon = bubbleIcon;
	}

	public String getBubbleIconHd() {
		return bubbleIconHd;
	}

	public void setBubbleIconHd(String bubbleIconHd) {
		this.bubbleIconHd = bubbleIconHd;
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

	/**
	 * True when any banner has both highlight flags; the loop visits every banner without stopping
	 * early, and subitems are not checked.
	 */
	public boolean hasHighlightedBanners() {
		boolean result = false;
		for (Banner banner : banners) {
			result |= banner.getNeedHighlight() && banner.getNeedHighlightCategory();
		}
		return result;
	}

	/**
	 * Lists compare element by element in order using Banner.equals, so the same banners in a
	 * different order make two sections unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Section)) return false;

		Section section = (Section) o;

		if (hasNotification != section.hasNotification) return false;
		if (subitems != null ? !subitems.equals(section.subitems) : section.subitems != null)
			return false;
		if (banners != null ? !banners.equals(section.banners) : section.banners != null)
			return false;
		if (bubbleIcon != null ? !bubbleIcon.equals(section.bubbleIcon) : section.bubbleIcon != null)
			return false;
		if (bubbleIconHd != null ? !bubbleIconHd.equals(section.bubbleIconHd) : section.bubbleIconHd != null)
			return false;
		if (icon != null ? !icon.equals(section.icon) : section.icon != null) return false;
		if (iconHd != null ? !iconHd.equals(section.iconHd) : section.iconHd != null) return false;
		if (title != null ? !title.equals(section.title) : section.title != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = title != null ? title.hashCode() : 0;
		result = 31 * result + (hasNotification ? 1 : 0);
		result = 31 * result + (icon != null ? icon.hashCode() : 0);
		result = 31 * result + (iconHd != null ? iconHd.hashCode() : 0);
		result = 31 * result + (bubbleIcon != null ? bubbleIcon.hashCode() : 0);
		result = 31 * result + (bubbleIconHd != null ? bubbleIconHd.hashCode() : 0);
		result = 31 * result + (banners != null ? banners.hashCode() : 0);
		result = 31 * result + (subitems != null ? subitems.hashCode() : 0);
		return result;
	}

	/**
	 * Stops at the first banner with isMain across all given sections; subitems are not searched,
	 * and an empty list gives false.
	 */
	public static boolean hasMainBanner(List<Section> sections) {
		for (Section section : sections) {
			for (Banner banner : section.getBanners()) {
				if (banner.isMain()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The adapter pairs this with its own hasSubitems check before counting a footer row.
	 */
	public boolean hasSubitems() {
		return !subitems.isEmpty();
	}
}
