/*
 * Connects an input field to a UserDataValidator: onCheck validates the field's current text and,
 * on failure, passes the localized message to the subclass through addError. Subclasses decide
 * where errors go and which Context resolves string resources.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.widget.EditText;

import ru.pelraro.registration.ui.ICheckable;
import ru.pelraro.util.log.Log;

public abstract class AbstractUserDataCheck implements ICheckable {
    private static final Log LOG = Log.forClass(AbstractUserDataCheck.class);

    private UserDataValidator validator;

    public AbstractUserDataCheck(UserDataValidator _validator) {
        validator = _validator;
    }

    @Override
    public boolean onCheck(EditText _source) {
        boolean result = true;
        UserDataValidator.Result r = validator.getValidationResult(_source.getText().toString());
        // On success neither addError nor getContext is called, so both hooks run only for invalid
        // text, and the method then returns false.
        if (r.isError()) {
            addError(r.getErrorMessage(getContext()));
            result = false;
        }
        return result;
    }

    protected abstract void addError(String _error);

    protected abstract Context getContext();
}
