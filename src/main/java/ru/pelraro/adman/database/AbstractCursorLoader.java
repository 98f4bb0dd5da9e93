/*
 * Loads a Cursor on a background thread and caches the last one delivered. loadInBackground calls
 * the subclass's createCursor through fetchCursor. deliverResult passes the result to swapCursor,
 * which stores it in the shared cursor field, hands it on while the loader is started, and closes
 * the cursor it replaces. Starting redelivers the cached cursor and reloads when content changed
 * or nothing is cached; cancellation and reset close cursors so none stays open.
 */
package ru.pelraro.adman.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import ru.pelraro.util.log.Log;

@TargetApi(11)
@Log.LogConfig(tag = "AbstractCursorLoader", level=Log.Level.V)
public abstract class AbstractCursorLoader extends AsyncTaskLoader{
    final private static Log log = Log.forClass(AbstractCursorLoader.class);
	/**
	 * Cursor most recently accepted by swapCursor; this loader closes it when it is replaced or on
	 * reset.
	 */
	Cursor cursor = null;
	
	@Override
	public void deliverResult(Object result){
		swapCursor((Cursor)result);
	}
	@Override
	public Object loadInBackground(){
		return fetchCursor();
	}
	@Override
	public void onCanceled(Object result){
		closeCursor((Cursor)result);
	}
	public AbstractCursorLoader(Context c){
		super(c);
	}
	protected abstract Cursor createCursor();
	
	public Cursor fetchCursor(){
		Cursor result = createCursor();
		if(result != null){
			// forces the cursor window to be filled on the background thread
			result.getCount();
		}
		return result;
	}
	public void swapCursor(Cursor newCursor){
		if(isReset()) {
			if(newCursor != null) {
				newCursor.close();
			}
			return;
		}
		Cursor oldCursor = cursor;
		cursor = newCursor;
		if(isStarted()) {
			super.deliverResult(newCursor);
		}
		
		if(oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}
	
	@Override
	protected void onStartLoading() {
		if(cursor != null) {
			swapCursor(cursor);
		}
		if(takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	public void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) cursor.close();
	}
	
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if(cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
