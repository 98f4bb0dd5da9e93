/*
 * Wraps the platform date picker dialog so that callers implement the kit's own DateSetListener.
 * The constructor adapts that listener to the platform one, which passes the picked date on
 * unchanged.
 */
package ru.pelraro.uikit.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

/**
 * A date picker dialog. It is its own button listener: a positive click reports the picked date to
 * the {@link DateSetListener}.
 */
public class DateDialog extends DatePickerDialog {

    public interface DateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * Year, month and day are passed on unchanged, so the month counts from 0, as in the platform
     * dialog.
     */
    public DateDialog(Context context, DateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, toPlatform(listener), year, monthOfYear, dayOfMonth);
    }

    public DatePicker getPicker() {
        return getDatePicker();
    }

    public void addButton(int whichButton, String text, DialogInterface.OnClickListener listener) {
        // setButton replaces any button already set for whichButton, both its text and its
        // listener.
        setButton(whichButton, text, listener);
    }

    private static OnDateSetListener toPlatform(final DateSetListener listener) {
        // No listener means no platform listener, so a picked date is reported to no one.
        if (listener == null) {
            return null;
        }
        return new OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                listener.onDateSet(view, year, monthOfYear, dayOfMonth);
            }
        };
    }
}
