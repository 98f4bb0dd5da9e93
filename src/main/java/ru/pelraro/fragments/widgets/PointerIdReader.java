/*
 * Returns the MotionEvent's id for the pointer at pointerIndex.
 */
package ru.pelraro.fragments.widgets;

import android.view.MotionEvent;

class PointerIdReader {

	public static int getPointerId(MotionEvent event, int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}
}
