/*
 * Font-aware edit field whose validity comes from an injected check.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.util.AttributeSet;

import ru.pelraro.registration.ui.CheckEditTextInterface;
import ru.pelraro.registration.ui.ICheckable;
import ru.pelraro.uikit.view.FontEditText;

/**
 * Edit field of the registration form whose text is checked by the given check.
 */
public class CheckEditText extends FontEditText implements CheckEditTextInterface {

    private ICheckable checkable;

    public CheckEditText(Context context) {
        super(context);
    }

    public CheckEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheck(ICheckable checkable) {
        this.checkable = checkable;
    }

    @Override
    public boolean isCheck() {
        // Without a check the field always counts as valid; otherwise the check receives this
        // field and decides.
        return checkable == null || checkable.onCheck(this);
    }
}
