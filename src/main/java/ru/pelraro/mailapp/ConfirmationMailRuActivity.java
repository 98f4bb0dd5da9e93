/*
 * Specializes the confirmation screen only by supplying a PhoneRegistrationDelegate as its auth
 * delegate.
 */
package ru.pelraro.mailapp;

import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.ConfirmationActivity;

public class ConfirmationMailRuActivity extends ConfirmationActivity {

    @Override
    protected AuthDelegate createDelegate() {
        return new PhoneRegistrationDelegate<>();
    }
}
