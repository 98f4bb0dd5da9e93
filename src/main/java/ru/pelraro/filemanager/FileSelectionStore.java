/*
 * Lets a browser read and change the host's picks, tell the host when a batch ends, and hand it a
 * select-all action with its enabled state.
 */
package ru.pelraro.filemanager;

import android.view.View;

/**
 * Host of a browser that keeps which items the user has picked.
 */
public interface FileSelectionStore<T> {

	boolean isSelected(T item);

	void setSelected(T item, boolean selected);

	/**
	 * Called after a batch of setSelected calls.
	 */
	void onSelectionChanged();

	/**
	 * What the host's "select all" action runs.
	 */
	void setSelectAllListener(View.OnClickListener listener);

	void setSelectAllEnabled(boolean enabled);
}
