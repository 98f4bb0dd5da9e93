/*
 * Stores sections, their banners and pending statistic events in SQLite and turns rows back into
 * Section, Banner and StatisticEvent objects. replaceSections is the main write path: it reads the
 * current banners, deletes those missing from the new list, clears the sections, writes each
 * section through putSection and putBanner, and then notifies the registered cursor loader. Reads
 * join table_sections with table_banners, so a banner without a section row is not returned. A
 * schema version change drops all three tables and recreates them empty.
 */
package ru.pelraro.adman.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.adman.entities.StatisticEvent;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "AdmanDataBaseHelper", level=Log.Level.V)
public class AdmanDataBase extends SQLiteOpenHelper {
	private final static Log log = Log.forClass(AdmanDataBase.class);
	/**
	 * Last loader made by createLoader; only it receives change notices, and it is read and
	 * written only in synchronized methods.
	 */
	private AdmanCursorLoader loader;

    /**
     * Columns read by getStatistics; statistics_try_time holds the event's attempt count.
     */
    private static final String[] statisticsColumns = new String[]{"statistics_id",
            "statistics_time_stamp",
            "statistics_url",
            "statistics_try_time"};

	/**
	 * Version 30; a different stored version sends the database through onUpgrade, which discards
	 * its contents.
	 */
	public AdmanDataBase(Context context) {
		super(context, "adman.db", null,
				30);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table table_sections(section_title text primary key not null,section_index integer not null, hasNotification text not null,icon text not null,icon_hd text not null,bubble_icon text not null,bubble_icon_hd text not null);");
		// Flag columns are declared text, but ContentValues stores Java booleans as 1 or 0, and
		// the readers compare the string to "1". banner_id is the primary key, so a second insert
		// with the same id fails.
		db.execSQL("create table table_banners(section_title text not null,is_subitem text not null,timeout integer not null,type text not null,status text ,status_icon text ,status_icon_hd text ,status_tip text ,banner_has_notification text not null,label_type text ,banner_id text primary key  not null,mrgs_id text not null,banner_title text not null,description text not null,banner_index integer not null,banner_icon text not null,banner_icon_hd text not null,bubble_id text ,url_scheme text ,bundle_id text not null, extern_id text not null, tracking_link text not null,is_main text not null,need_highlight text not null,need_highlight_category text not null, is_banner text not null,require_wifi text not null,statistic_on_click text ,statistic_playback_started text );");
        db.execSQL("create table table_statistic(statistics_id integer primary key autoincrement, statistics_url text not null, statistics_try_time integer not null, statistics_time_stamp integer not null );");
		db.execSQL("CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration: all three tables are dropped and rebuilt empty, so stored sections and
		// unsent statistics are lost.
		db.execSQL("DROP TABLE IF EXISTS table_sections");
		db.execSQL("DROP TABLE IF EXISTS table_banners");
        db.execSQL("DROP TABLE IF EXISTS table_statistic");
		onCreate(db);
	}

	/**
	 * Writes one section row, then its banners and its subitems, each list numbered from 0 on its
	 * own, so is_subitem, not banner_index, tells them apart. Returns the insert row id, or -1 if
	 * the title already exists; the banners are written in either case.
	 */
	public long putSection(Section section, int sectionIndex) {
		log.debug("put section in DB title = " + section.getTitle());
		ContentValues cv = new ContentValues();
		cv.put("section_title",
				section.getTitle());
		cv.put("section_index", sectionIndex);
		cv.put("hasNotification", section.getHasNotification());
		cv.put("icon", section.getIcon());
		cv.put("icon_hd", section.getIconHd());
		cv.put("bubble_icon", section.getBubbleIcon());
		cv.put("bubble_icon_hd", section.getBubbleIconHd());
		long insertedId = getWritableDatabase().insert(
				"table_sections", null, cv);
		int bannerIndex = 0;
		for (Banner banner : section.getBanners()) {
			putBanner(section.getTitle(), banner, bannerIndex++, false);
		}
		bannerIndex = 0;
		for (Banner item : section.getSubitems()) {
			putBanner(section.getTitle(), item, bannerIndex++, true);
		}
		return insertedId;
	}
	
    /**
     * Rewrites the row with this banner_id except section_title, is_subitem and banner_index, and
     * returns the rows changed, 0 when the id is absent. Unlike putBanner, it also overwrites
     * is_main and need_highlight.
     */
    public long updateBanner(Banner banner){
    	ContentValues cv = new ContentValues();
		cv.put("timeout", banner.getTimeout());
		cv.put("type", banner.getType());
		cv.put("status", banner.getStatus());
		cv.put("status_icon", banner.getStatusIcon());
		cv.put("status_icon_hd", banner.getStatusIconHd());
		cv.put("status_tip", banner.getStatusTip());
		cv.put("banner_has_notification", banner.getHasNotification());
		cv.put("label_type", banner.getLabelType());
		cv.put("mrgs_id", banner.getMrgsId());
		cv.put("banner_title", banner.getTitle());
		cv.put("description", banner.getDescription());
		cv.put("banner_icon", banner.getIcon());
		cv.put("banner_icon_hd", banner.getIconHd());
		cv.put("bubble_id", banner.getBubbleId());
		cv.put("url_scheme", banner.getUrlScheme());
		cv.put("bundle_id", banner.getBundleId());
		cv.put("extern_id", banner.getExternId());
		cv.put("tracking_link", banner.getTrackingLink());
		cv.put("is_main", banner.isMain());
		cv.put("need_highlight", banner.getNeedHighlight());
		cv.put("need_highlight_category", banner.getNeedHighlightCategory());
		cv.put("is_banner", banner.isBanner());
		cv.put("require_wifi", banner.getRequireWiFi());
		cv.put("statistic_on_click", banner.getStatisticOnClick());
		cv.put("statistic_playback_started", banner.getStatisticOnPlaybackStarted());
		return getWritableDatabase().update("table_banners", cv, "banner_id" + " = ?", new String[]{banner.getBannerId()});
    }

    /**
     * Upsert by id: update returns the number of rows changed, so when no row has the event's id
     * (for example id 0, which an autoincrement column never assigns) it returns 0 and a new row
     * is inserted. The return is then the new row id, or -1 if the insert fails; after a
     * successful update it is 1, not the id.
     */
    public long saveStatistic(StatisticEvent event) {
        long statisticId = updateStatistic(event);
        if (statisticId <= 0) {
            statisticId = insertStatistic(event);
        }
        return statisticId;
    }

    private long insertStatistic(StatisticEvent event) {
        ContentValues cv = new ContentValues();
        cv.put("statistics_url", event.getUrl());
        cv.put("statistics_time_stamp", event.getTimeStamp());
        cv.put("statistics_try_time", event.getAttemptCount());
        long insertId = getWritableDatabase().insert("table_statistic", null, cv);
        log.debug("addStatistic in db insertId = " + insertId);
        return insertId;
    }

    private long updateStatistic(StatisticEvent event) {
        ContentValues cv = new ContentValues();
        cv.put("statistics_url", event.getUrl());
        cv.put("statistics_time_stamp", event.getTimeStamp());
        cv.put("statistics_try_time", event.getAttemptCount());
        long result = getWritableDatabase().update("table_statistic", cv,
                "statistics_id" + "=?", new String[] {String.valueOf(event.getId())});
        log.debug("updateStatistic from db result = " + result);
        return result;
    }

    /**
     * Deletes by id only; returns 0 when no row has that id.
     */
    public int deleteStatistic(StatisticEvent event) {
        int result = getWritableDatabase().delete("table_statistic",
                "statistics_id" + "=?", new String[]{String.valueOf(event.getId())});
        log.debug("deleteStatistic from db result=" + result);
        return result;
    }

    /**
     * On an empty table moveToFirst leaves the cursor after the last row, so the loop is skipped
     * and an empty list is returned. The finally block closes the cursor even if a read throws.
     */
    public List<StatisticEvent> getStatistics() {
        List<StatisticEvent> events = new ArrayList<StatisticEvent>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("table_statistic",
                    statisticsColumns,
                    null,
                    null,
                    null,
                    null,
                    null);
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("statistics_id"));
                String url = cursor.getString(cursor.getColumnIndex("statistics_url"));
                long timeStamp = cursor.getLong(cursor.getColumnIndex("statistics_time_stamp"));
                int attemptCount = cursor.getInt(cursor.getColumnIndex("statistics_try_time"));
                StatisticEvent event = new StatisticEvent(id, url, timeStamp, attemptCount);
                events.add(event);

            }
        } finally {
            if (cursor != null) {
				cursor.close();
			}
        }
        return events;
    }

    /**
     * True when at least one row has this banner_id, because moveToFirst on an empty result leaves
     * the cursor after the last row.
     */
    private boolean hasBanner(Banner banner) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("table_banners",
                    new String[]{"banner_id"},
                    "banner_id" + "=?",
                    new String[]{banner.getBannerId()}, null, null, null, null);
            cursor.moveToFirst();
            return !cursor.isAfterLast();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

	/**
	 * Inserts a new banner, or updates the row with the same banner_id and moves it to
	 * sectionTitle and bannerIndex. Returns the rows updated, or 1 for a successful insert and 0
	 * when insert reports -1.
	 */
	private long putBanner(String sectionTitle, Banner banner, int bannerIndex, boolean isSubitem) {
        long result = 0;
        // an already stored banner keeps its is_main and need_highlight values
		boolean hasBanner = hasBanner(banner);
		ContentValues cv = new ContentValues();
		cv.put("section_title", sectionTitle);
		cv.put("is_subitem", isSubitem);
		cv.put("timeout", banner.getTimeout());
		cv.put("type", banner.getType());
		cv.put("status", banner.getStatus());
		cv.put("status_icon", banner.getStatusIcon());
		cv.put("status_icon_hd", banner.getStatusIconHd());
		cv.put("status_tip", banner.getStatusTip());
		cv.put("banner_has_notification", banner.getHasNotification());
		cv.put("label_type", banner.getLabelType());
		cv.put("banner_id", banner.getBannerId());
		cv.put("mrgs_id", banner.getMrgsId());
		cv.put("banner_title", banner.getTitle());
		cv.put("description", banner.getDescription());
		cv.put("banner_index", bannerIndex);
		cv.put("banner_icon", banner.getIcon());
		cv.put("banner_icon_hd", banner.getIconHd());
		cv.put("bubble_id", banner.getBubbleId());
		cv.put("url_scheme", banner.getUrlScheme());
		cv.put("bundle_id", banner.getBundleId());
		cv.put("extern_id", banner.getExternId());
		cv.put("tracking_link", banner.getTrackingLink());
        // Only a new row takes these two values from the incoming banner; both columns are not
        // null, so an insert without them would fail.
        if (!hasBanner) {
            cv.put("is_main", banner.isMain());
            cv.put("need_highlight", banner.getNeedHighlight());
        }
		cv.put("need_highlight_category", banner.getNeedHighlightCategory());
		cv.put("is_banner", banner.isBanner());
		cv.put("require_wifi", banner.getRequireWiFi());
		cv.put("statistic_on_click", banner.getStatisticOnClick());
		cv.put("statistic_playback_started", banner.getStatisticOnPlaybackStarted());
        if (hasBanner) {
            result = getWritableDatabase().update("table_banners", cv, "banner_id" + " = ?", new String[]{banner.getBannerId()});
        } else {
            long insertId = getWritableDatabase().insert("table_banners", null, cv);
            if (insertId >= 0) {
                result = 1;
            }
        }
        return result;
	}
	
	/**
	 * Deletes only section rows; their banners stay in table_banners but are left out of the
	 * joined reads until a section with that title is written again.
	 */
	public void clearSections(){
		getWritableDatabase().execSQL("delete from table_sections");
	}

	/**
	 * Same join as AdmanCursorLoader; each row holds one banner together with its section's
	 * columns.
	 */
	public List<Section> getSections() {
		
		Cursor cursor = null;
		try{
			cursor = getReadableDatabase().rawQuery("SELECT * FROM table_sections INNER JOIN table_banners ON table_sections.section_title = table_banners.section_title ORDER BY section_index, banner_index", new String[0]);
			return readSections(cursor);
		}finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
	}
	
	/**
	 * Groups joined rows into sections. The LinkedHashMap keeps sections in first-seen order,
	 * which follows section_index from the ORDER BY, and a row's banner goes to the subitems when
	 * is_subitem is "1". Example: rows (A,b1), (A,b2), (B,b3) give [A{b1,b2}, B{b3}]. The cursor
	 * is left after the last row and is closed by the caller.
	 */
	public static List<Section> readSections(Cursor cursor) {
		cursor.moveToFirst();
		Map<String, Section> sections = new LinkedHashMap<String, Section>();
		while (!cursor.isAfterLast()) {
			String title = cursor.getString(cursor
					.getColumnIndex("section_title"));
			Section s = sections.get(title);
			if (s == null) {
				s = readSection(cursor);
				sections.put(title, s);
			}

			Banner banner = readBanner(cursor);

			if (cursor.getString(
                    cursor.getColumnIndex("is_subitem")).equals("1")) {
                s.addSubitem(banner);
			} else {
                s.addBanner(banner);
			}
			cursor.moveToNext();
		}
		return new ArrayList<Section>(sections.values());
	}
	
	/**
	 * Lists banners and subitems of all sections in display order; banners whose section row is
	 * missing are not returned.
	 */
	public List<Banner> getBanners(){
		List<Banner> result = new ArrayList<Banner>();
		Cursor cursor = null;
		
		try {
			cursor = getReadableDatabase().rawQuery(
                    "SELECT * FROM table_sections INNER JOIN table_banners ON table_sections.section_title = table_banners.section_title ORDER BY section_index, banner_index", new String[0]);
			
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()) {
				result.add(readBanner(cursor));
				cursor.moveToNext();
			}
			
		} finally {
			if(cursor != null) { cursor.close(); }
		}
		
		return result;
	}
	
	/**
	 * Deletes each banner by id and adds up the rows removed; an id that is not stored adds 0.
	 */
	public long deleteBanners(List<Banner> banners){
		long result = 0;
		for(Banner banner : banners){
			result = result + getWritableDatabase().delete("table_banners", "banner_id"
					+"=?", new String[]{banner.getBannerId()});
		}
		return result;
	}

	private static Section readSection(Cursor cursor) {
		Section s = new Section();
		s.setTitle(cursor.getString(cursor.getColumnIndex("section_title")));
		log.debug("title = " + s.getTitle());
		s.setHasNotification(cursor.getString(cursor.getColumnIndex("hasNotification")).equals("1"));
		s.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
		s.setIconHd(cursor.getString(cursor.getColumnIndex("icon_hd")));
		s.setBubbleIcon(cursor.getString(cursor.getColumnIndex("bubble_icon")));
		s.setBubbleIconHd(cursor.getString(cursor.getColumnIndex("bubble_icon_hd")));
		return s;
	}
	
	private static Banner readBanner(Cursor cursor) {
		Banner b = new Banner();

		// timeout is read as a string and parsed, so a non-numeric value throws
		// NumberFormatException.
		b.setTimeout(Long.parseLong(cursor.getString(cursor.getColumnIndex("timeout"))));
		b.setType(cursor.getString(cursor.getColumnIndex("type")));
		b.setStatus(cursor.getString(cursor .getColumnIndex("status")));
		b.setStatusIcon(cursor.getString(cursor.getColumnIndex("status_icon")));
		b.setStatusIconHd(cursor.getString(cursor.getColumnIndex("status_icon_hd")));
		b.setStatusTip(cursor.getString(cursor.getColumnIndex("status_tip")));
		b.setHasNotification(cursor.getString(cursor.getColumnIndex("banner_has_notification")).equals("1"));
		b.setLabelType(cursor.getString(cursor.getColumnIndex("label_type")));
        b.setBannerId(cursor.getString(cursor.getColumnIndex("banner_id")));
        b.setMrgsId(cursor.getString(cursor.getColumnIndex("mrgs_id")));
		b.setTitle(cursor.getString(cursor.getColumnIndex("banner_title")));
		b.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		b.setIcon(cursor.getString(cursor.getColumnIndex("banner_icon")));
		b.setIconHd(cursor.getString(cursor.getColumnIndex("banner_icon_hd")));
		b.setBubbleId(cursor.getString(cursor.getColumnIndex("bubble_id")));
		b.setUrlScheme(cursor.getString(cursor.getColumnIndex("url_scheme")));
		b.setBundleId(cursor.getString(cursor.getColumnIndex("bundle_id")));
        b.setExternId(cursor.getString(cursor.getColumnIndex("extern_id")));
        b.setTrackingLink(cursor.getString(cursor.getColumnIndex("tracking_link")));
		// Any stored value other than "1" reads as false.
		b.setMain(cursor.getString(cursor.getColumnIndex("is_main")).equals("1"));
		b.setNeedHighlight(cursor.getString(cursor.getColumnIndex("need_highlight")).equals("1"));
		b.setNeedHighlightCategory(cursor.getString(cursor.getColumnIndex("need_highlight_category")).equals("1"));
		b.setBanner(cursor.getString(cursor.getColumnIndex("is_banner")).equals("1"));
		b.setRequireWiFi(cursor.getString(cursor.getColumnIndex("require_wifi")).equals("1"));
		b.setStatisticOnClick(cursor.getString(cursor.getColumnIndex("statistic_on_click")));
		b.setStatisticOnPlaybackStarted(cursor.getString(cursor.getColumnIndex("statistic_playback_started")));
		return b;
	}

	/**
	 * Order matters: getBanners joins with table_sections, so it must run before clearSections, or
	 * it would return nothing and no stale banner would be deleted. Banners whose ids appear
	 * anywhere in the new sections are kept and later updated by putBanner, which keeps their
	 * is_main and need_highlight; all others are deleted. Section indexes come from list position,
	 * starting at 0.
	 */
	public void replaceSections(List<Section> sections) {
		List<Banner> banners = getBanners();
		List<Banner> deletedBanners = new ArrayList<Banner>();
		for(Banner banner : banners){
			if(!containsBanner(banner.getBannerId(), sections)){
				deletedBanners.add(banner);
			}
		}
		this.clearSections();
		deleteBanners(deletedBanners);
		for(int i = 0; i< sections.size(); i++){
			putSection(sections.get(i), i);
		}
		notifyChanged();
		
	}
	
	/**
	 * Marks the loader's content as changed so that it reruns the joined query; does nothing if no
	 * loader has been created.
	 */
	private synchronized void notifyChanged(){
		if(loader != null){
			loader.onContentChanged();
		}
	}
	
	/**
	 * Searches both the banners and the subitems of every section; a match in either list counts.
	 */
	private boolean containsBanner(String bannerId,List<Section> sections) {
		for(Section section : sections){
			for(Banner banner : section.getBanners()){
				if(banner.getBannerId().equals(bannerId)){
					return true;
				}
			}
			for(Banner banner : section.getSubitems()){
				if(banner.getBannerId().equals(bannerId)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Updates each banner by id, then sends one change notice for the whole batch.
	 */
	public void updateBanners(Banner... banners) {
		int result = 0;
		for(Banner banner : banners){
			updateBanner(banner);
		}
		log.debug("updateBanners size = " + result);
		notifyChanged();
	}
	
	/**
	 * Replaces any earlier loader as the notification target, so only the newest loader reloads on
	 * changes.
	 */
	public synchronized AdmanCursorLoader createLoader(Context c){
		loader = new AdmanCursorLoader(c, this);
		return loader;
	}

}
