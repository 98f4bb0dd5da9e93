/*
 * A TextView with an error flag that adds the app's state_error attribute to its drawable state
 * while the flag is set. setError stores the flag and triggers a rebuild, which runs through
 * onCreateDrawableState.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.my.mail.R;

/**
 * A label that adds the error drawable state while an error is shown.
 */
public class ErrorTextView extends TextView {

    private static final int[] ERROR_STATE = {R.attr.state_error};

    private boolean error;

    public ErrorTextView(Context context) {
        super(context);
    }

    public ErrorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ErrorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setError(boolean error) {
        this.error = error;
        // This runs even when the value is unchanged; the rebuild is what lets
        // onCreateDrawableState see the new flag.
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The one extra slot is where state_error is merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (error) {
            mergeDrawableStates(drawableState, ERROR_STATE);
        }
        return drawableState;
    }
}
