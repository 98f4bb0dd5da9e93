/*
 * Read-only field holding one calendar date. setDate copies the day into the field's own calendar
 * and redraws the text, getDate hands out a clone, and the text is always formatted from that
 * calendar.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date field: shows the date it holds in the locale's date format. It takes no typing; the date
 * is set by the code (e.g. from a date dialog opened by its click listener).
 */
public class DateEditor extends EditText {

    /**
     * Starts at the current moment, so a new field shows today.
     */
    private final GregorianCalendar date = new GregorianCalendar();

    public DateEditor(Context context) {
        this(context, null);
    }

    public DateEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public DateEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Not focusable and without a key listener, so no keyboard opens and nothing can be typed;
        // clicks still reach a click listener.
        setFocusable(false);
        setKeyListener(null);
        showDate();
    }

    /**
     * A copy of the date held, so changing it changes nothing here.
     */
    public Calendar getDate() {
        return (Calendar) date.clone();
    }

    /**
     * Keeps the year, month and day of the given date.
     */
    public void setDate(Calendar value) {
        // clear() resets every field first, so the held time of day is midnight and only year,
        // month and day come from value, which must not be null.
        date.clear();
        date.set(value.get(Calendar.YEAR), value.get(Calendar.MONTH), value.get(Calendar.DAY_OF_MONTH));
        showDate();
    }

    private void showDate() {
        // Formats with the date format that the platform gives for this context's locale and
        // settings.
        setText(android.text.format.DateFormat.getDateFormat(getContext()).format(date.getTime()));
    }
}
