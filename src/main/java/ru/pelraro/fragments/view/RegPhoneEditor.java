/*
 * Phone input that can show an error look: setErrorShown sets a flag and refreshes drawable state,
 * which is then built with the custom error state added, so state-list drawables can react to it.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

import com.my.mail.R;

import ru.pelraro.widget.ErrorInputField;
import ru.pelraro.widget.PhoneEditor;

public class RegPhoneEditor extends PhoneEditor implements ErrorInputField {

    private static final int[] ERROR_STATE = {R.attr.state_error};

    private boolean hasError = false;

    public RegPhoneEditor(Context context) {
        this(context, null);
    }

    public RegPhoneEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public RegPhoneEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The hint doubles as the field name; a null hint throws here.
     */
    @Override
    public String getFieldName() {
        return getHint().toString();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so mergeDrawableStates has room for the error state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (hasError) {
            mergeDrawableStates(drawableState, ERROR_STATE);
        }
        return drawableState;
    }

    @Override
    public void setErrorShown(boolean shown) {
        hasError = shown;
        refreshDrawableState();
    }
}
