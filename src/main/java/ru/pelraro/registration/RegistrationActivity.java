package ru.pelraro.registration;

import android.os.Bundle;

import ru.pelraro.Analytics;
import ru.pelraro.auth.BaseActionBarActivity;
import ru.pelraro.registration.ui.RegistrationActivityInterface;
import ru.pelraro.resources.AppResources;

/**
 * Screen hosting the registration flow; every validator failure and server error callback only
 * forwards to Analytics, so renaming a callback changes which event is counted.
 */
public class RegistrationActivity extends BaseActionBarActivity implements
        RegistrationActivityInterface {

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Layout must be set before initActionBar, since the action bar setup works on the
        // inflated view.
        setContentView(AppResources.layout.activity_registration);
        initActionBar();
        // Counted on every onCreate, so a configuration change that recreates the activity reports
        // the opening again.
        Analytics.registrationOpened();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfirmationShow() {
        Analytics.confirmationShown();
    }

    @Override
    public void onEmailValidatorFailed() {
        Analytics.emailValidatorFailed();
    }

    @Override
    public void onSecondNameValidatorFailed() {
        Analytics.secondNameValidatorFailed();

    }

    @Override
    public void onFirstNameValidatorFailed() {
        Analytics.firstNameValidatorFailed();

    }

    @Override
    public void onSecondNameNameServerError() {
        Analytics.secondNameServerError();

    }

    @Override
    public void onFirstNameServerError() {
        Analytics.firstNameServerError();
    }

    @Override
    public void onDomainServerError() {
        Analytics.domainServerError();
    }

    @Override
    public void onEmailServerError() {
        Analytics.emailServerError();
    }

    @Override
    public void onPasswordServerError() {
        Analytics.passwordServerError();
    }

    @Override
    public void onPasswordValidatorFailed() {
        Analytics.passwordValidatorFailed();
    }

}
