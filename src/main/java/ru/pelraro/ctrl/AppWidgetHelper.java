/*
 * Sends a badge-count broadcast that names this package and the splash screen activity, so a
 * launcher that listens for it can draw the unread total on that icon.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * Total of unread mail on the home screen: the launcher shows it as a badge on the app's icon.
 */
public class AppWidgetHelper {

    private AppWidgetHelper() {
    }

    public static void showUnreadCount(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", SplashScreenActivity.class.getName());
        context.sendBroadcast(intent);
    }

    public static void hideUnreadCount(Context context) {
        // Hiding sends the same broadcast with a count of 0; there is no separate clear message.
        showUnreadCount(context, 0);
    }
}
