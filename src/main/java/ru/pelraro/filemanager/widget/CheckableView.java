/*
 * A plain view that holds a checked flag and exposes it as the platform state_checked drawable
 * state, so state-list backgrounds can show whether it is checked. setChecked, toggle and
 * isChecked manage the flag, and onCreateDrawableState adds the state whenever the flag is set.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "CheckableView")
public class CheckableView extends View implements Checkable {
    private static final Log log = Log.forClass(CheckableView.class);

    private boolean checked;

    public CheckableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableView(Context context) {
        this(context, null);
    }

    @Override
    public void setChecked(boolean isChecked) {
        // Refreshing only on a real change avoids rebuilding the drawable state when the value is
        // set to what it already is.
        if (this.checked != isChecked) {
            this.checked = isChecked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the checked state that is merged below.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            final int[] CHECKED_STATE_SET = {
                    android.R.attr.state_checked
            };
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
