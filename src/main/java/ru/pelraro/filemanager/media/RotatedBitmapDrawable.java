/*
 * BitmapDrawable that also records an orientation value. Nothing here overrides drawing, so the
 * angle is only stored for readers of getOrientation.
 */
package ru.pelraro.filemanager.media;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RotatedBitmapDrawable extends BitmapDrawable {
	final int orientation;

	public RotatedBitmapDrawable(Resources res, Bitmap bitmap, int orientation) {
		super(res, bitmap);
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}
}
