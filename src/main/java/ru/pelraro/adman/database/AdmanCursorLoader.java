/*
 * Binds the generic SQLite cursor loader to AdmanDataBase with a fixed query, run with no
 * arguments, that joins each section to its banners ordered by section index and then banner
 * index.
 */
package ru.pelraro.adman.database;

import android.content.Context;

import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "AdmanCursorLoader", level=Log.Level.V)
public class AdmanCursorLoader extends SQLiteCursorLoader<AdmanDataBase> {
	final private static Log log = Log.forClass(AdmanCursorLoader.class);
	
	final private static String query = "SELECT * FROM table_sections INNER JOIN table_banners ON table_sections.section_title = table_banners.section_title ORDER BY section_index, banner_index";
	
	public AdmanCursorLoader(Context c, AdmanDataBase db) {
		super(c, db, query, null);
	}
}
