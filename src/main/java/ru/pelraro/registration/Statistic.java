/*
 * Stores two registration statistics in SharedPreferences that the caller supplies: a boolean flag
 * and an integer enter type. Each has a setter that commits synchronously and a getter with a
 * default value, so reads must use the same preferences instance as the writes.
 */
package ru.pelraro.registration;

import android.content.SharedPreferences;

public class Statistic {
    private static final String PREFS_NAME_STAT_REGISTRATION_FLAG = "registration_flag";
    private static final String PREFS_NAME_STAT_ENTER_TYPE = "enter_type";
    public static final int ENTER_TYPE_AUTHORISATION = 2;
    public static final int ENTER_TYPE_AUTHORISATION_MULTIPLE = 3;

    public static final void setRegistrationFlag(SharedPreferences prefs,
            boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_NAME_STAT_REGISTRATION_FLAG, flag);
        // commit() writes on the calling thread and returns whether it succeeded; that result is
        // ignored here.
        editor.commit();
    }

    public static final boolean getRegistrationFlag(SharedPreferences prefs) {
        return prefs.getBoolean(PREFS_NAME_STAT_REGISTRATION_FLAG, false);
    }

    public static final void setEnterType(SharedPreferences prefs, int enterType) {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFS_NAME_STAT_ENTER_TYPE, enterType);
        editor.commit();
    }

    public static final int getEnterType(SharedPreferences prefs) {

        // Returns 0 when nothing was ever stored, which matches neither 2 nor 3, so an unset value
        // can be told apart from both constants.
        return prefs.getInt(PREFS_NAME_STAT_ENTER_TYPE, 0);
    }
}
