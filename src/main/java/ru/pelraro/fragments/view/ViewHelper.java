/*
 * Static wrappers that pick the platform call by API level, so callers need no version checks.
 */
package ru.pelraro.fragments.view;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;

/**
 * View calls that changed between platform versions.
 */
public class ViewHelper {

    /**
     * @param direction negative to check scrolling left, positive to check scrolling right
     */
    public static boolean canScrollHorizontally(View view, int direction) {
        // Delegates to ViewCompat, which also answers on platform versions that lack the View
        // method.
        return ViewCompat.canScrollHorizontally(view, direction);
    }

    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // The listener removal was renamed at API 16; below it only the old, deprecated name
        // exists, hence the suppressed warning.
        if (Build.VERSION.SDK_INT >= 16) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * True for the Done and Next actions and for a hardware Enter key (IME_NULL), which a text
     * field reports on key down and again on key up; only the key down counts, so a form is
     * submitted once.
     */
    public static boolean isSubmitAction(int actionId, KeyEvent event) {
        // The key down and key up of one Enter press give true and then false; Done and Next count
        // with any event, even null.
        return (actionId == EditorInfo.IME_NULL && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
                || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT;
    }
}
