/*
 * Reports an error message when NetworkUtils finds no network available, and passes otherwise.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.util.NetworkUtils;

public class InternetConnectionValidator extends UserDataValidator {

    /**
     * transient keeps the Context out of Java serialization of the validator.
     */
    private transient final Context context;

    @Override
    public Result getValidationResult(Object userData) {
        // userData is not used; the Void cast accepts only null.
        return validateConnection((Void) userData);
    }

    public InternetConnectionValidator(Context context) {
        this.context = context;
    }

    public Result validateConnection(Void empty) {
        final boolean connectionExists = NetworkUtils.isNetworkAvailable(context);
        return connectionExists ? new OkResult() : new ResStrResult(R.string.mapp_restore_inet);
    }
}
