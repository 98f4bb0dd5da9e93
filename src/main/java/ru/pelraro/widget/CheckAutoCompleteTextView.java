/*
 * Auto-completing text field whose validation comes from an injected check and whose error shows
 * through a custom drawable state rather than text. setErrorShown stores the flag and refreshes
 * the drawable state, and onCreateDrawableState adds the error state while the flag is set.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.my.mail.R;

import ru.pelraro.registration.ui.CheckEditTextInterface;
import ru.pelraro.registration.ui.ICheckable;

/**
 * Login field of the registration form: offers suggestions, checks its text with the given check
 * and adds the error drawable state while an error is shown.
 */
public class CheckAutoCompleteTextView extends AutoCompleteTextView implements CheckEditTextInterface, ErrorInputField {

    private static final int[] ERROR_STATE = {R.attr.state_error};

    private ICheckable checkable;
    private boolean hasError;

    public CheckAutoCompleteTextView(Context context) {
        super(context);
    }

    public CheckAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheck(ICheckable checkable) {
        this.checkable = checkable;
    }

    @Override
    public boolean isCheck() {
        // With no check set, the field always passes.
        return checkable == null || checkable.onCheck(this);
    }

    @Override
    public String getFieldName() {
        // String.valueOf turns a missing hint into the text "null".
        return String.valueOf(getHint());
    }

    @Override
    public void setErrorShown(boolean shown) {
        hasError = shown;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is asked for so that mergeDrawableStates has room for the error state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (hasError) {
            mergeDrawableStates(drawableState, ERROR_STATE);
        }
        return drawableState;
    }
}
