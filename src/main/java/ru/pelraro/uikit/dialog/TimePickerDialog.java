/*
 * Wraps the platform time picker dialog so that callers pass the kit's own listener interface. The
 * constructor adapts that listener through toPlatform into the platform's OnTimeSetListener, which
 * the platform calls with the chosen hour and minute. The extra onSaveInstanceState overload
 * copies the dialog's saved state into a bundle that the caller supplies.
 */
package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.TimePicker;

/**
 * A time picker dialog. It is its own button listener: a positive click reports the picked time to
 * the {@link TimePickerDialogListener}.
 */
public class TimePickerDialog extends android.app.TimePickerDialog {

    public interface TimePickerDialogListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }

    public TimePickerDialog(Context context, TimePickerDialogListener listener, int hourOfDay, int minute,
                            boolean is24HourView) {
        // toPlatform is static so that it can run inside the super call, before the instance
        // exists.
        super(context, toPlatform(listener), hourOfDay, minute, is24HourView);
    }

    /**
     * Writes the dialog's state, including the picked "hour" and "minute", into the given bundle.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putAll(onSaveInstanceState());
    }

    /**
     * A null listener gives a null platform listener, so the dialog has no time-set callback;
     * otherwise every call is forwarded unchanged.
     */
    private static OnTimeSetListener toPlatform(final TimePickerDialogListener listener) {
        if (listener == null) {
            return null;
        }
        return new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                listener.onTimeSet(view, hourOfDay, minute);
            }
        };
    }
}
