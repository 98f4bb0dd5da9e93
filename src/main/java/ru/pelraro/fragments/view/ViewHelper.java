package ru.pelraro.fragments.view;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * View calls that changed between platform versions.
 */
public class ViewHelper {

    /**
     * @param direction negative to check scrolling left, positive to check scrolling right
     */
    public static boolean canScrollHorizontally(View view, int direction) {
        return ViewCompat.canScrollHorizontally(view, direction);
    }

    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= 16) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }
}
