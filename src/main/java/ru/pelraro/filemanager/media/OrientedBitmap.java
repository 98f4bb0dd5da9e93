/*
 * Immutable pair of a bitmap, which may be null, and the rotation in degrees the caller should
 * apply when showing it.
 */
package ru.pelraro.filemanager.media;

import android.graphics.Bitmap;

public class OrientedBitmap {
	final Bitmap bitmap;
	final int orientation;

	public OrientedBitmap(Bitmap bitmap, int orientation) {
		this.bitmap = bitmap;
		this.orientation = orientation;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getOrientation() {
		return orientation;
	}
}
