/*
 * Shows its drawable rotated by a chosen angle, scaled to cover the whole view and centred, with
 * the overflow cropped. Each time the view's frame is set, buildCropMatrix computes an image
 * matrix from the new bounds, the drawable's intrinsic size and the stored angle. The constructors
 * switch to the MATRIX scale type so that this matrix is used.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropCenterAndRotateImageView extends ImageView {
    private int rotationDegrees;

    public CropCenterAndRotateImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public CropCenterAndRotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public CropCenterAndRotateImageView(Context context, AttributeSet attrs,
                                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Only stores the angle. The matrix picks it up the next time setFrame runs.
     */
    public void setRotationDegrees(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        final Matrix matrix;
        matrix = this.buildCropMatrix(l, t, r, b);
        setImageMatrix(matrix);
        return super.setFrame(l, t, r, b);
    }

    /**
     * 调整图片位置
     */
    private Matrix buildCropMatrix(final int l, final int t, final int r,
                                   final int b) {
        final int dwidth = (getDrawable() == null) ? 0 : getDrawable()
                .getIntrinsicWidth();
        final int dheight = (getDrawable() == null) ? 0 : getDrawable()
                .getIntrinsicHeight();
        // At 90 or 270 degrees, or their negatives, width and height trade places for the fit
        // calculation.
        final boolean swapped = Math.abs(rotationDegrees % 180) == 90;
        final int rwidth = swapped ? dheight : dwidth;
        final int rheight = swapped ? dwidth : dheight;

        final int vwidth, vheight;
        {
            final int rate1, rate2;

            vwidth = r - l;
            vheight = b - t;

            rate1 = vheight * rwidth;
            rate2 = vwidth * rheight;

            float translateX = 0;
            float translateY = 0;
            float scale;
            // Comparing cross products avoids division and picks the larger of the two
            // view-to-image ratios, so the image covers the view. For a 200x100 drawable in a
            // 100x100 view, rate1 is 20000 and rate2 is 10000, so scale is 1 and translateX is
            // -50, cropping 50 pixels from each side.
            if (rate1 > rate2) { // 取材的长宽比太大, 比框still宽
                scale = (float) vheight / (float) rheight;
                translateX = (vwidth - scale * rwidth) * 0.5f;
            } else {
                scale = (float) vwidth / (float) rwidth;
                translateY = (vheight - scale * rheight) * 0.5f;
            }
            final Matrix matrix = new Matrix();
            // Rotation pivots on the drawable's own centre before scaling, so the rotated image
            // is then moved so its rotated bounds start at the origin; the scale uses rotated sizes.
            matrix.postRotate(rotationDegrees, dwidth / 2f, dheight / 2f);
            matrix.postTranslate((rwidth - dwidth) / 2f, (rheight - dheight) / 2f);
            matrix.postScale(scale, scale);
            // Adding 0.5 before the int cast rounds positive offsets to the nearest pixel, so 12.6
            // becomes 13.
            matrix.postTranslate((int) (translateX + 0.5f),
                    (int) (translateY + 0.5f));
            return matrix;
        }
    }
}
