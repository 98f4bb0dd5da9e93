/*
 * Supplies the cursor for AbstractCursorLoader by running a raw SQL query with its arguments
 * against the helper's readable database. dump appends the query and arguments to the standard
 * loader dump output.
 */
package ru.pelraro.adman.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;

import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "SQLiteCursorLoader<T", level=Log.Level.V)
public class SQLiteCursorLoader<T extends SQLiteOpenHelper> extends
		AbstractCursorLoader {
	final private static Log log = Log.forClass(SQLiteCursorLoader.class);
	
	protected T database = null;
	String query = null;
	String[] queryArgs = null;
	
	public SQLiteCursorLoader(Context c, T db, String rawQuery, String[] args){
		super(c);
		database = db;
		query = rawQuery;
		queryArgs = args;
	}

	@Override
	protected Cursor createCursor() {
		// Called from loadInBackground through fetchCursor; a null queryArgs is passed for a query
		// with no placeholders.
		return database.getReadableDatabase().rawQuery(query, queryArgs);
	}
	
	@Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix); writer.print("rawQuery="); writer.println(query);
        writer.print(prefix); writer.print("args="); writer.println(Arrays.toString(queryArgs));
    }
}
