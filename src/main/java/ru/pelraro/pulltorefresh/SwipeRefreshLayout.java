/*
 * Wraps the support SwipeRefreshLayout under its own method names and adapts the b listener to
 * OnRefreshListener. setTopOffset and the animated property setter share one path, so the stored
 * offset and the spinner's start and resting positions always change together through
 * setProgressViewOffset.
 */
package ru.pelraro.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pull-to-refresh layout of the message list. The spinner starts below a top offset (the height of
 * the toolbar over the list), and the offset follows the toolbar when it slides away or back.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    /** How far below the top offset the spinner comes to rest while refreshing, in dp. */
    private static final int SPINNER_DISTANCE_DP = 64;

    /**
     * Last offset passed to setProgressBarTopOffset, in pixels as setProgressViewOffset takes
     * them; it is 0 until first set.
     */
    private int progressBarTopOffset;

    /**
     * Called when the user pulls the list down far enough.
     */
    public interface b {
        void onPulled();
    }

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Colours of the spinner, as colour resources. */
    public void setSpinnerColors(int... colorResIds) {
        setColorSchemeResources(colorResIds);
    }

    public void setOnPullListener(final b listener) {
        // A null listener clears the refresh listener instead of wrapping null, so nothing is
        // called on a pull.
        setOnRefreshListener(listener == null ? null : new OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onPulled();
            }
        });
    }

    /** Sets the top offset of the spinner. */
    public void setTopOffset(int topOffset) {
        setProgressBarTopOffset(topOffset);
    }

    /** The current top offset of the spinner. */
    public int getTopOffset() {
        return progressBarTopOffset;
    }

    /** The size of the spinner: an offset of minus this hides it above the list. */
    public float getSpinnerDiameter() {
        return getProgressCircleDiameter();
    }

    public void setSpinnerShown(boolean refreshing) {
        setRefreshing(refreshing);
    }

    /** Animated by the list as the property "progressBarTopOffset". */
    public void setProgressBarTopOffset(int offset) {
        progressBarTopOffset = offset;
        // Converts the dp distance to pixels by screen density; at density 2.0 this gives 128.
        int distance = (int) (SPINNER_DISTANCE_DP * getResources().getDisplayMetrics().density);
        // The spinner starts one diameter above the offset, out of sight, and rests the distance
        // below it. Example: offset 100, diameter 80 and density 2 give start 20 and end 228;
        // false leaves the spinner unscaled while it moves.
        setProgressViewOffset(false, offset - getProgressCircleDiameter(), offset + distance);
    }
}
