/*
 * Horizontal progress dialog that shows file-sending progress as a size scaled to kilobytes or
 * megabytes. The constructors set the title, message and zero progress, and make the dialog
 * cancelable only by back, not by touching outside. They add a cancel button only when a click
 * listener is given, and load the unit labels that formatProgress appends.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.DialogInterface;

import java.text.DecimalFormat;

import ru.pelraro.resources.AppResources;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "FileSendingProgressDialog")
public class FileSendingProgressDialog extends ProgressDialog {

    private static final Log LOG = Log.forClass(FileSendingProgressDialog.class);

    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("###.##");

    private String smallUnit;
    private String largeUnit;

    public FileSendingProgressDialog(Context context, String title, String message) {
        this(context, title, message, null);
    }

    public FileSendingProgressDialog(Context context, String title, DialogInterface.OnClickListener listener) {
        this(context, title, " \n  ", listener);
    }

    public FileSendingProgressDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        super(context, ProgressDialog.STYLE_HORIZONTAL);

        setTitle(title);
        setMessage(message);
        setProgress(0);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setMax(100);
        // With a null listener no button is added, so back is the only way to cancel.
        if (listener != null) {
            String cancelText = context.getString(android.R.string.cancel);
           setButton(cancelText, listener);
        }
        smallUnit = context.getString(AppResources.string.size_unit_kb);
        largeUnit = context.getString(AppResources.string.size_unit_mb);
    }

    /**
     * Treats progress as a byte count and ignores format and max: below 1024 it reports "1 KB",
     * below 1 MiB it shows kilobytes, otherwise megabytes, with at most two decimals. For example,
     * 1536 gives 1.5 KB and 3145728 gives 3072 KB, shown as 3 MB.
     */
    @Override
    protected String formatProgress(String format, int progress, int max) {
        double sizeKb = progress / 1024.0;
        return sizeKb < 1.0 ? "1 " + smallUnit :
                sizeKb < 1024 ? SIZE_FORMAT.format(sizeKb) + " " + smallUnit : SIZE_FORMAT.format(sizeKb / 1024) + " " + largeUnit;
    }
}
