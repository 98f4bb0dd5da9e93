/*
 * Click listener that finishes the activity given at construction, whichever view was clicked.
 */
package ru.pelraro.fragments.widgets;

import android.app.Activity;
import android.view.View;

public class CloseActivityListener implements View.OnClickListener {

	private final Activity activity;

	public CloseActivityListener(Activity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}

}
