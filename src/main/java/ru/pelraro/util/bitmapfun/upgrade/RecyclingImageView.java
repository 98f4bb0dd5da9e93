/*
 * An ImageView that tells drawables implementing ImageStateListener when they start or stop being
 * shown, and logs when it is detached from its window.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.util.log.Log;

public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @see android.widget.ImageView#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        // Logs under BaseMailMessagesAdapter's logger, not under this class.
        Log.forClass(BaseMailMessagesAdapter.class).debug("detached image view");
        super.onDetachedFromWindow();
    }

    /**
     * @see android.widget.ImageView#setImageDrawable(android.graphics.drawable.Drawable)
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        // Read before super replaces it, since afterwards getDrawable returns the new drawable.
        final Drawable previousDrawable = getDrawable();
        // Keep hold of previous Drawable
        super.setImageDrawable(drawable);
        // Notify new Drawable that it is being displayed
        markDisplayed(drawable, true);
        // Notify old Drawable so it is no longer being displayed
        markDisplayed(previousDrawable, false);
    }

    /**
     * Notifies the drawable that it's displayed state has changed.
     */
    private static void markDisplayed(Drawable drawable, boolean isDisplayed) {
        // Drawables of other types, and null, are skipped by the instanceof check.
        if (drawable instanceof ImageStateListener) {
            final ImageStateListener listener = (ImageStateListener) drawable;
            listener.setIsDisplayed(isDisplayed);
        }
    }
}
