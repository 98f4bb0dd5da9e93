/*
 * Vertical box that collects error messages as text rows while hidden and becomes visible only
 * when dismiss() is called; reset() removes the rows and hides the box again.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The box of registration error messages: each message is a line of its own, reset() empties and
 * hides the box, dismiss() shows what has been collected.
 */
public class RegErrorsView extends LinearLayout implements ProgressListener {

    public RegErrorsView(Context context) {
        this(context, null);
    }

    public RegErrorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Hidden from the start, so messages added before dismiss stay unseen.
        setVisibility(GONE);
    }

    @Override
    public void setMessage(String message) {
        TextView line = new TextView(getContext());
        line.setText(message);
        // Rows pile up in arrival order until reset; a repeated message is added again.
        addView(line);
    }

    @Override
    public void reset() {
        removeAllViews();
        setVisibility(GONE);
    }

    @Override
    public void dismiss() {
        setVisibility(VISIBLE);
    }
}
