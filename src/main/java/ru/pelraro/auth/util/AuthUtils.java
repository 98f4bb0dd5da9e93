/*
 * Static helpers for the auth screens: a connectivity check, enlarging a view's touch target
 * through its parent's TouchDelegate, picking the first non-empty string, hashing through
 * HashUtil, and reading the advertising id from Google Play services. The hashing and
 * advertising-id helpers swallow their checked exceptions and return null in their place.
 */
package ru.pelraro.auth.util;

import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import ru.pelraro.deviceinfo.util.HashUtil;
import ru.pelraro.util.log.Log;

public class AuthUtils {

    private static final Log log = Log.forClass(AuthUtils.class);

    public static final boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no connectivity service or no active network; otherwise
        // reports whether that network is connected or connecting.
        return cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public static void expandTouchArea(final View view, float desiredMargin) {
        // The casts truncate toward zero, so a margin of 7.9 expands each side by 7 pixels.
        expandTouchArea(view, (int) desiredMargin, (int) desiredMargin, (int) desiredMargin, (int) desiredMargin);
    }

    public static void expandTouchArea(final View view, final int left, final int right, final int top, final int bottom) {
        // The parent must be a View. The work is posted to it so the hit rect is read on a later
        // pass of the UI thread rather than at call time.
        final View parent = (View) view.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect rect = new Rect();
                view.getHitRect(rect);

                // Each margin pushes its edge outward: a hit rect of (10,10,50,50) with all
                // margins 8 becomes (2,2,58,58). A parent holds a single TouchDelegate, so a later
                // call on the same parent replaces this one.
                rect.top -= top;
                rect.left -= left;
                rect.right += right;
                rect.bottom += bottom;

                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }

    /**
     * Null entries count as empty. Returns "" rather than null when every argument is empty or
     * none is given.
     */
    public static String firstNonEmpty(String... args) {
        for (String s : args) {
            if (!TextUtils.isEmpty(s)) {
                return s;
            }
        }
        return "";
    }

    public static String hashIfNotEmpty(String source) {
        // Returns null for both null and "" input.
        return TextUtils.isEmpty(source) ? null : hash(source);
    }

    private static String hash(String source) {
        String result = null;

        try {
            // Yields null when the hash algorithm is unavailable.
            result = HashUtil.hash(source);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getAdvertisingId(Context context) {
        String id = null;
        try {
            // Google Play services rejects this call on the main thread, so callers must run it in
            // the background. The three caught exceptions yield null; other runtime exceptions
            // propagate.
            id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        return id;
    }
}
