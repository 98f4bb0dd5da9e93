/*
 * Reads the id of the pointer at a pointer index through a static PointerIdProvider; the provider
 * set here, DefaultPointerCompat, forwards to PointerIdReader, which asks the MotionEvent itself.
 */
package ru.pelraro.fragments.widgets;

import android.view.MotionEvent;

public class PointerCompat {

	interface PointerIdProvider {
		int getPointerId(MotionEvent event, int pointerIndex);
	}


	static final PointerIdProvider delegate = new DefaultPointerCompat();

	public static int getPointerId(MotionEvent event, int pointerIndex) {
		return delegate.getPointerId(event, pointerIndex);
	}


	static class DefaultPointerCompat implements PointerIdProvider {

		@Override
		public int getPointerId(MotionEvent event, int pointerIndex) {
			return PointerIdReader.getPointerId(event, pointerIndex);
		}

	}

}
