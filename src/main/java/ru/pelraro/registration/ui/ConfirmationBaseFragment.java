/*
 * Base for the confirmation fragments, reading the account data from the host activity's Intent
 * and reporting back through two host interfaces. onAttach casts the activity to
 * ConfirmationActivityInterface and the progress methods cast it to ProgressActivityInterface, so
 * a host must implement both. Error text goes into a ProgressListener view found in onViewCreated,
 * and showErrors scrolls it into sight. A failed step returns to the previous activity with
 * RESULT_CANCELED, the subclass's action name, the error list and the account data. UserDataCheck
 * routes a validator's messages into the same error view.
 */
package ru.pelraro.registration.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

import ru.pelraro.resources.AppResources;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.registration.validator.AbstractUserDataCheck;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.widget.ProgressListener;

public abstract class ConfirmationBaseFragment extends Fragment {
    private ProgressListener mRegErrors;
    private AccountData mAccountData;
    private ConfirmationActivityInterface mActivity;
    private ScrollView mScrollView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement ConfirmationActivityInterface.
        mActivity = (ConfirmationActivityInterface) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so onAccountRegistered works only while the fragment is attached.
        mActivity = null;
    }

    protected void startProgress() {
        ((ProgressActivityInterface) getActivity()).showProgress(getString(AppResources.string.confirmation_progress));
    }

    protected void stopProgress() {
        ((ProgressActivityInterface) getActivity()).dismissProgress();
    }

    protected void onAccountRegistered(String domain, AccountData accountData) {
        // Always reports the DEFAULT authenticator type, whichever subclass calls it.
        mActivity.onAccountRegistered(domain, accountData, Authenticator.Type.DEFAULT.toString());
    }

    protected abstract String getAction();

    /**
     * The previous screen gets RESULT_CANCELED and can tell which step failed from getAction, plus
     * the errors and the same AccountData it sent.
     */
    protected void moveInPreviousActivity(ArrayList<ErrorValues> errors) {
        Intent intent = new Intent();
        intent.putExtra("confirmation_action", getAction());
        intent.putExtra("errors_list", errors);
        intent.putExtra("account_data", mAccountData);

        getActivity().setResult(Activity.RESULT_CANCELED, intent);
        getActivity().finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        if(intent != null ) {
            // mAccountData stays null when the intent or its "account_data" extra is missing.
            mAccountData = (AccountData) intent.getSerializableExtra("account_data");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both views are looked up here, so addError, showErrors and removeErrors need
        // onViewCreated to have run.
        mRegErrors = getErrorsView(view);
        mScrollView = (ScrollView) view.findViewById(AppResources.id.scroll_view);
    }

    protected ProgressListener getErrorsView(View view) {
        return (ProgressListener) view.findViewById(AppResources.id.errors_view);
    }

    protected AccountData getAccountData() {
        return mAccountData;
    }

    protected void addError (String errText) {
        mRegErrors.setMessage(errText);
    }

    protected void showErrors() {
        mRegErrors.dismiss();
        // An empty Rect asks the scroll view to bring the top-left corner of the error view on
        // screen.
        mScrollView.requestChildRectangleOnScreen((View) mRegErrors, new Rect(), false);
    }

    protected void removeErrors() {
        mRegErrors.reset();
    }

    /**
     * An inner, non-static class, so each check holds its fragment and writes errors into that
     * fragment's view with the host activity as Context.
     */
    protected class UserDataCheck extends AbstractUserDataCheck {
        public UserDataCheck(UserDataValidator validator) {
            super(validator);
        }

        @Override
        protected void addError(String errText) {
            ConfirmationBaseFragment.this.addError(errText);
        }

        @Override
        protected Context getContext() {
            return ConfirmationBaseFragment.this.getActivity();
        }
    }
}
