/*
 * Draws a RoundDrawable scaled to fit inside its bounds and centred, keeping the image's aspect
 * ratio. setBounds installs a matrix that maps the intrinsic image rectangle onto the bounds. draw
 * clips the canvas to the rectangle the scaled image actually covers, then delegates to the parent
 * drawing.
 */
package ru.pelraro.fragments.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import ru.pelraro.util.log.Log;

/**
 * {@link RoundDrawable} which fits the image into its bounds, centered.
 */
@Log.LogConfig(level = Log.Level.D, tag = "RoundDrawable")
public class CenteredRoundDrawable extends RoundDrawable {

	public CenteredRoundDrawable(Bitmap bitmap, float cornerRadius) {
		// RoundedImageView passes its border width in this third position, so this drawable is
		// built with 0 there.
		super(bitmap, cornerRadius, 0);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
	    super.setBounds(left, top, right, bottom);
        Matrix matrix = new Matrix();
        // ScaleToFit.CENTER keeps the aspect ratio: a 200x100 image in 100x100 bounds scales by
        // 0.5 to 100x50 and is shifted 25 px down.
        matrix.setRectToRect(
                new RectF(0, 0, getIntrinsicWidth(), getIntrinsicHeight()),
                new RectF(
                        left,
                        top,
                        right,
                        bottom),
                Matrix.ScaleToFit.CENTER);
		setMatrix(matrix);
	}

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        RectF bounds = getRect();
        // Scale factor at which the image fits the bounds
        float scale = Math.min(
                bounds.width()  / getIntrinsicWidth(),
                bounds.height() / getIntrinsicHeight());

        // How much to cut from each side so the clip matches the scaled image
        float horizontalCut = (bounds.width()  - getIntrinsicWidth()  * scale) / 2.0f;
        // With 100x100 bounds and a 200x100 image, scale is 0.5, horizontalCut is 0 and
        // verticalCut is (100 - 50) / 2 = 25, so the clip is 100x50.
        float verticalCut   = (bounds.height() - getIntrinsicHeight() * scale) / 2.0f;

        RectF rect = new RectF(
                bounds.left + horizontalCut,
                bounds.top  + verticalCut,
                bounds.right   - horizontalCut,
                bounds.bottom - verticalCut);

        canvas.clipRect(rect);
        super.draw(canvas);

        // Restoring drops the clip, so it does not affect later drawing on the same canvas.
        canvas.restore();
    }
}
