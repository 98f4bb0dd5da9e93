/*
 * Turns a byte count into a KB or MB text, with the unit names taken from string resources.
 */
package ru.pelraro.util;

import android.content.Context;

import com.my.mail.R;

import java.text.DecimalFormat;

/**
 * Sizes as the sending progress shows them: under 1 KB as "1 KB", under 1024 KB in KB, above in
 * MB, with up to two decimals.
 */
public class FileSizeFormatter {

    public static String format(Context context, long bytes) {
        // "###.##" drops trailing zeros, rounds half-even and uses the default locale's decimal
        // separator. Example: 1536 bytes give "1.5 KB" and 5242880 bytes give "5 MB".
        DecimalFormat sizeFormat = new DecimalFormat("###.##");
        double sizeKb = bytes / 1024.0;
        // Zero and negative counts also land here and are shown as 1 KB.
        if (sizeKb < 1.0) {
            return "1 " + context.getString(R.string.size_unit_kb);
        }
        if (sizeKb < 1024) {
            return sizeFormat.format(sizeKb) + " " + context.getString(R.string.size_unit_kb);
        }
        // The switch to MB comes at exactly 1024 KB, so 1048576 bytes give "1 MB" while 1048575
        // bytes give "1024 KB" after rounding.
        return sizeFormat.format(sizeKb / 1024) + " " + context.getString(R.string.size_unit_mb);
    }
}
