/*
 * Lays out a CropTransformerView by hand at 400x800 with a 200x100 bitmap and reads getCropArea in
 * the bitmap's own pixels.
 */
package ru.pelraro.fragments.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The avatar crop screen starts with the picture's shorter side filling the square crop and the
 * picture centered on it; the crop area handed to the crop command is in the bitmap's pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class CropTransformerViewTest {

    @Test
    public void pictureStartsCenteredOverTheCrop() {
        // The set-up activity supplies the context and resources that the view and the drawable
        // need.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CropTransformerView view = new CropTransformerView(activity);
        BitmapDrawable picture = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.setDrawable(picture);
        // Exact measure specs fix the size at 400x800 without a parent. layout then gives the view
        // those bounds, and the crop square is placed from them.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 800);

        // The crop is the 400 px square in the middle of the 400x800 view; the 200x100 bitmap is
        // scaled 4 times, so the crop covers its middle 100x100 pixels.
        RectF area = view.getCropArea();
        // Half a pixel of tolerance allows for float rounding in the view's scaling and centering.
        assertEquals(50, area.left, 0.5f);
        assertEquals(0, area.top, 0.5f);
        assertEquals(150, area.right, 0.5f);
        assertEquals(100, area.bottom, 0.5f);
    }
}
