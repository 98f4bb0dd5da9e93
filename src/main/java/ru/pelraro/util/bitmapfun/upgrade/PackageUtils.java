/*
 * Answers whether the device runs API level 19 or later and whether a named package is installed.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PackageUtils {

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isPackageInstalled(String pkgName, Context cntx) {
        PackageManager mgr = cntx.getPackageManager();
        boolean res = true;
        // The returned package info is ignored; only a NameNotFoundException, thrown for an
        // unknown package, turns the answer to false.
        try {
            mgr.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            res = false;
        }
        return res;
    }
}
