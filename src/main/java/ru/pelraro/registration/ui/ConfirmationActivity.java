/*
 * Shows one of two confirmation steps, a code step or a secret-question step, in a single
 * container. initFragments picks the step from the "confirmation_action" extra, and the switch
 * methods let a fragment change to the other step later. Each fragment is created on first use and
 * reused, and every switch replaces whatever the container holds.
 */
package ru.pelraro.registration.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import ru.pelraro.resources.AppResources;

public abstract class ConfirmationActivity extends BaseRegistrationConfirmActivity implements ConfirmSwitcherInterface{
    private Fragment mQuestion;
    private Fragment mPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.confirmation_activity);
        initActionBar();
        // Runs after setContentView, because both switches need the fragment container in the
        // layout.
        initFragments();
    }

    private void initFragments() {
        if(getIntent() != null) {

            // Only "confirmation_code_action" picks the code step; any other value picks the
            // question step.
            if(getIntent().getStringExtra("confirmation_action").equals("confirmation_code_action")) {
                switchToCodeFragment();
            } else {
                switchToQuestionFragment();
            }
        } else {
            switchToCodeFragment();
        }
    }

    @Override
    public void switchToCodeFragment() {
        // The instance is kept, so switching back to the code step reuses the same fragment
        // object.
        if (mPhone == null) {
            mPhone = new ConfirmationCodeFragment();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(AppResources.id.fragment_container, mPhone);
        ft.commit();
    }

    @Override
    public void switchToQuestionFragment() {
        if(mQuestion == null) {
            mQuestion = new ConfirmationQuestionFragment();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(AppResources.id.fragment_container, mQuestion);
        ft.commit();
    }
}
