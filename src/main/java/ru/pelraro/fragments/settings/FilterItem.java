/*
 * An entry that is selected by its title and displayed through a context-built subtitle.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;

public interface FilterItem {

	String getTitle();

	String getSubtitle(Context context);

	boolean isSelected();
}
