/*
 * Hosts the registration screen and reports what happens on it. onCreate sets the layout, sets up
 * the action bar and counts one registration view. Each interface callback then maps to one
 * FlurryEvents call, and local validator failures and server errors for the same field go to
 * separate events. The activity keeps no state, so the callbacks may arrive in any order.
 */
package ru.pelraro.registration;

import android.os.Bundle;

import ru.pelraro.FlurryEvents;
import ru.pelraro.auth.BaseActionBarActivity;
import ru.pelraro.registration.ui.RegistrationActivityInterface;
import ru.pelraro.resources.AppResources;

/**
 * Screen hosting the registration flow; every validator failure and server error callback only
 * forwards to FlurryEvents, so renaming a callback changes which event is counted.
 */
public class RegistrationActivity extends BaseActionBarActivity implements
        RegistrationActivityInterface {

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(AppResources.layout.activity_registration);
        initActionBar();
        // Logged on every onCreate, so a configuration change that recreates the activity counts
        // another view.
        FlurryEvents.logRegistrationView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfirmationShow() {
        FlurryEvents.logConfirmationShow();
    }

    @Override
    public void onEmailValidatorFailed() {
        FlurryEvents.logEmailLocalValidatorFailed();
    }

    @Override
    public void onSecondNameValidatorFailed() {
        FlurryEvents.logSecondNameLocalValidatorFailed();

    }

    @Override
    public void onFirstNameValidatorFailed() {
        FlurryEvents.logFirstNameLocalValidatorFailed();

    }

    @Override
    public void onSecondNameNameServerError() {
        FlurryEvents.logSecondNameServerError();

    }

    @Override
    public void onFirstNameServerError() {
        FlurryEvents.logFirstNameServerError();
    }

    @Override
    public void onDomainServerError() {
        FlurryEvents.logDomainServerError();
    }

    @Override
    public void onEmailServerError() {
        FlurryEvents.logEmailServerError();
    }

    @Override
    public void onPasswordServerError() {
        FlurryEvents.logPasswordServerError();
    }

    @Override
    public void onPasswordValidatorFailed() {
        FlurryEvents.logPasswordLocalValidatorFailed();
    }

}
