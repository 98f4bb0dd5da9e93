/*
 * Preference that holds a time of day, shows it as an HH:mm summary and edits it in a 24-hour
 * TimePickerDialog. The time is persisted as one long that packs the hour and minute.
 * onSetInitialValue loads it from the persisted or default value, and it is rewritten whenever the
 * dialog reports a new time. While the dialog is open the preference is registered with its
 * PreferenceDialogHost context. Whether the dialog is showing is saved and restored, so a
 * recreated activity can reopen it.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.pelraro.uikit.dialog.TimePickerDialog;

public class TimePreference extends Preference implements PreferenceManager.OnActivityDestroyListener {

    private int hour;
    private int minute;
    /**
     * Null until the dialog is first shown; setHour, setMinute and onTimeSet push times to it only
     * once it exists.
     */
    private TimePickerDialog timeDialog;


    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void showTimeDialog(Bundle savedInstanceState) {
        ((PreferenceDialogHost) getContext()).registerPreference(this);
        // A saved dialog bundle takes precedence over the current fields, and any missing key
        // falls back to them.
        int h_in_dialog = hour;
        int m_in_dialog = minute;
        if (savedInstanceState != null) {
            h_in_dialog = savedInstanceState.getInt("hour", hour);
            m_in_dialog = savedInstanceState.getInt("minute", minute);
        }
        timeDialog = new TimePickerDialog(getContext(), dialogListener, h_in_dialog, m_in_dialog, true);
        // The dialog itself handles clicks on both buttons.
        timeDialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), timeDialog);
        timeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), timeDialog);
        // Undoes the registration above on any dismissal, whether by a button, Back or a call to
        // dismiss.
        timeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((PreferenceDialogHost) getContext()).unregisterPreference(TimePreference.this);
            }
        });
        timeDialog.show();
    }

    @Override
    protected void onClick() {
        showTimeDialog(null);
    }

    protected String readDefaultString(TypedArray a, int index) {
        String defaultSummary = a.getString(index);
        // A missing or empty default becomes "0", which decodes to 00:00.
        if (defaultSummary == null || defaultSummary.length() == 0)
            defaultSummary = String.valueOf(0);
        return defaultSummary;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return readDefaultString(a, index);
    }


    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        long timeInMill = 0L;
        // Without restore, the declared default string is parsed as an encoded long, so "1822"
        // gives 07:30. With restore, the persisted long is read, or 0 if none exists.
        Object savedValue = !restoreValue ? defaultValue : getPersistedLong(0L);
        try {
            timeInMill = savedValue instanceof Long ? (Long) savedValue : Long.parseLong(String.valueOf(savedValue));
        } catch (Exception exc) {
            // an unparsable value leaves the time at 0
        }
        setTimeFromValue(timeInMill);
    }


    public void persistTime(TimePicker view, long time, int newHour, int newMinute) {
        // Only the hour and minute are stored; the view and millisecond arguments are not used.
        persistLong(encodeTime(newHour, newMinute));
    }

    public void setHour(int hour) {
        this.hour = hour;
        updateDialogTime();
    }

    public void setMinute(int minute) {
        this.minute = minute;
        updateDialogTime();
    }

    private void setTimeFromValue(long value) {
        setHour(decodeHour(value));
        setMinute(decodeMinute(value));
        updateSummary();
    }

    protected void updateSummary() {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        // The calendar keeps today's date; only the hour and minute reach the HH:mm text.
        setSummary(new SimpleDateFormat("HH:mm").format(time.getTime()));
    }

    protected void updateDialogTime() {
        if (timeDialog != null) {
            timeDialog.updateTime(hour, minute);
        }
    }

    private final TimePickerDialog.TimePickerDialogListener dialogListener = new TimePickerDialog.TimePickerDialogListener() {
        @Override
        public void onTimeSet(TimePicker view, int newHour, int newMinute) {
            Calendar c = Calendar.getInstance();
            // The calendar starts at epoch zero and gets the new hour and minute, which are also
            // assigned to the fields inline; its millisecond value goes to persistTime, which
            // ignores it.
            c.setTimeInMillis(0L);
            c.set(Calendar.HOUR_OF_DAY, hour = newHour);
            c.set(Calendar.MINUTE, minute = newMinute);
            persistTime(view, c.getTimeInMillis(), newHour, newMinute);
            updateSummary();
            updateDialogTime();
        }
    };


    // hour in the second byte, minute in the low byte
    public static long encodeTime(int newHour, int newMinute) {
        // Example: 07:30 encodes as 7 << 8 | 30 = 1822. decodeHour gives (1822 & 0xFF00) >> 8 = 7
        // and decodeMinute gives 1822 & 0xFF = 30. Hours 0–23 and minutes 0–59 each fit in one
        // byte.
        return newHour << 8 | newMinute;
    }

    public static int decodeHour(long time) {
        return (int) ((time & 0xFF00) >> 8);
    }

    public static int decodeMinute(long time) {
        return (int) (time & 0xFF);
    }


    @Override
    public void onActivityDestroy() {
        // Closes a dialog that is still open so it does not outlive the activity.
        if (timeDialog != null && timeDialog.isShowing())
            timeDialog.dismiss();
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a state of exactly SavedState is unpacked; anything else, including null, goes
        // straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        if (myState.dialogShowing) {
            showTimeDialog(myState.dialogState);
        }
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        final Bundle dialogState = new Bundle();
        // If no dialog has been created yet, dialogShowing stays false and an empty bundle is
        // saved.
        if (timeDialog != null) {
            timeDialog.onSaveInstanceState(dialogState);
            myState.dialogShowing = timeDialog.isShowing();
        }
        myState.dialogState = dialogState;
        return myState;
    }


    private static class SavedState extends BaseSavedState {
        boolean dialogShowing;
        Bundle dialogState;


        public SavedState(Parcel in) {
            super(in);
            // Must read in the same order writeToParcel writes: the superclass state, the showing
            // flag as an int, then the dialog bundle.
            dialogShowing = in.readInt() == 1;
            dialogState = in.readBundle();
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(dialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The framework recreates SavedState from a parcel through this CREATOR.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
