/*
 * Keeps the shared sign-up promo check in one place by delegating to
 * BaseSettingsActivity.isPromoAllowed.
 */
package ru.pelraro.util;

import android.content.Context;

import ru.pelraro.fragments.settings.BaseSettingsActivity;

/**
 * Conditions that every sign-up promo shares.
 */
public class PromoConditions {

    public static boolean areMet(Context context) {
        return BaseSettingsActivity.isPromoAllowed(context);
    }
}
