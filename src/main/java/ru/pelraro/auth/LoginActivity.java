/*
 * Builds the form and reads the service type, account name and saved phone from the intent. On
 * submit it passes the login, password and account type to the AuthFragment found by tag. The
 * fragment reports back through the AuthListener callbacks: a start shows a modal progress dialog,
 * and every end state dismisses it and then shows an error, reopens the form or completes the
 * account. Many hooks are empty so that subclasses can fill them.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.BaseAuthActivity;
import ru.pelraro.registration.ui.CustomProgress;
import ru.pelraro.util.log.Log;

/**
 * Sign-in form: login and password, checked here before they are sent; the server's answer is
 * shown in the error line, and a successful sign-in ends the screen with the account.
 */
@Log.LogConfig(level = Log.Level.D, tag = "LoginActivity")
public abstract class LoginActivity extends BaseAuthActivity<AuthDelegate> implements AuthFragment.AuthListener {

    private static final Log LOG = Log.forClass(LoginActivity.class);

    private EditText mLoginField;
    private EditText mPasswordField;
    private TextView mErrorView;
    private CustomProgress mProgress;
    /**
     * Built once from the "sms_phone" extra and never replaced, so getLoginState returns the same
     * object for the screen's whole life.
     */
    private LoginState mLoginState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state and service type are set before initContentView, so overrides of it and of
        // autofillPhone can already read them.
        mLoginState = new LoginState(getIntent().getStringExtra("sms_phone"));
        setEmailServiceType(getIntent().getStringExtra("EMAIL_SERVICE_TYPE"));
        initContentView();
    }

    protected void initContentView() {
        setContentView(R.layout.auth_login_activity);
        initActionBar();
        mLoginField = (EditText) findViewById(R.id.login);
        setPasswordField((EditText) findViewById(R.id.password));
        setErrorView((TextView) findViewById(R.id.error_login));
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        // Prefills the login from the caller. A missing or empty name leaves the field as the
        // layout defines it.
        if (!TextUtils.isEmpty(getAccountName())) {
            mLoginField.setText(getAccountName());
        }
        autofillPhone();
    }

    /**
     * Empty hook, called last in initContentView after the fields exist.
     */
    protected void autofillPhone() {
    }

    protected void onSubmit() {
        final String login = getEnteredLogin();
        final String password = mPasswordField.getText().toString();
        // Checks run in order: empty fields first, then Authenticator.checkCredentials. Only input
        // that passes both reaches the fragment.
        if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
            showError(getString(R.string.auth_error_empty_fields));
        } else if (!Authenticator.checkCredentials(login, password)) {
            showError(getString(R.string.auth_error_invalid_login));
        } else {
            // The old error is hidden before the request, so a stale message does not show during
            // the new attempt.
            onPrepareLogin();
            getAuthFragment().startAuth(login, password, getAuthType());
        }
    }

    protected void onPrepareLogin() {
        if (mErrorView != null) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    protected void onLoginSuccess() {
    }

    /**
     * The fragment is looked up by LOGIN_FRAGMENT_TAG on each call rather than kept in a field.
     */
    private AuthFragment getAuthFragment() {
        return (AuthFragment) getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT_TAG);
    }

    private Authenticator.Type getAuthType() {
        final String type = getIntent().getStringExtra("mailru_accountType");
        // A missing or empty extra gives the default type. Otherwise the extra must equal an enum
        // constant's name, or valueOf throws IllegalArgumentException.
        return TextUtils.isEmpty(type) ? Authenticator.Type.getDefault() : Authenticator.Type.valueOf(type);
    }

    protected String getEnteredLogin() {
        // Null until initContentView has set the field.
        return mLoginField == null ? null : mLoginField.getText().toString().trim();
    }

    protected String getAccountName() {
        final String login = getIntent().getStringExtra("add_account_login");
        // "add_account_login" takes precedence; AccountManager's account name is used only when it
        // is absent.
        return login != null ? login : getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    }

    protected void setPasswordField(EditText passwordField) {
        mPasswordField = passwordField;
    }

    protected EditText getPasswordField() {
        return mPasswordField;
    }

    protected void setErrorView(TextView errorView) {
        mErrorView = errorView;
    }

    protected View getLoginForm() {
        return findViewById(R.id.login_form);
    }

    /**
     * Does nothing when the layout has no phone view.
     */
    protected void showSavedPhone(View layout, String phone) {
        final TextView phoneView = (TextView) layout.findViewById(R.id.phone);
        if (phoneView != null) {
            phoneView.setText(phone);
        }
    }

    protected LoginState getLoginState() {
        return mLoginState;
    }

    /**
     * Shows the message when there is an error view, and also makes the login form visible again
     * so the user can correct the input.
     */
    private void showError(String message) {
        if (mErrorView != null) {
            mErrorView.setText(message);
            mErrorView.setVisibility(View.VISIBLE);
        }
        final View form = getLoginForm();
        if (form != null) {
            form.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty SMS hooks. onInvalidCode is what onAuthFailed calls for the SMS type.
     */
    public void onSmsCodeRequested(int size, int wait, String normalizedPhone) {
    }

    public void onRequestResult(int requestId, int messageRes, Bundle extras) {
    }

    public void onInvalidCode() {
    }

    @Override
    public void onAuthStarted() {
        // A new dialog is made each time and is not cancellable, so the user cannot dismiss it
        // until a callback calls dismissProgress.
        mProgress = new CustomProgress(this);
        mProgress.getTextView().setText(R.string.progress_auth);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    @Override
    public void onAuthCompleted() {
    }

    @Override
    public void onAuthSucceeded(String login, String password, Bundle result) {
        super.onAuthSucceeded(login, password, result);
    }

    @Override
    public void onAuthFailed() {
        dismissProgress();
        // For the SMS type the failure goes to onInvalidCode, which shows nothing here; other
        // types get the generic sign-in error.
        if (getAuthType() == Authenticator.Type.SMS) {
            onInvalidCode();
        } else {
            showError(getString(R.string.mapp_err_auth));
        }
    }

    @Override
    public void onAuthError(String message) {
        dismissProgress();
        // A null message falls back to the network error text.
        showError(message != null ? message : getString(R.string.network_error));
    }

    @Override
    public void onAuthCancelled() {
        dismissProgress();
        // Cancelling shows the form again without an error message.
        final View form = getLoginForm();
        if (form != null) {
            form.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNeedSendMailServerSettings(boolean hasImap) {
        // This screen does not collect server settings; it stops the progress and shows a default
        // error.
        dismissProgress();
        showError(getString(R.string.mapp_err_auth_default));
    }

    @Override
    public void onSendMailServerSettingsSuccess() {
    }

    @Override
    public void onSendMailServerSettingsFail(int errorType, String errorMessage,
                                             List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFields) {
    }

    @Override
    public void dismissProgress() {
        // Works whether or not a dialog exists, and clearing the field makes repeated calls do
        // nothing.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        mProgress = null;
    }

    @Override
    public void onAccountAdded() {
        // The progress is dismissed and the onLoginSuccess hook runs before the base class handles
        // the added account.
        dismissProgress();
        onLoginSuccess();
        super.onAccountAdded();
    }

    @Override
    protected void onStop() {
        // Dismissing on stop keeps the dialog from outliving the visible screen.
        dismissProgress();
        super.onStop();
    }

    /**
     * The phone that the screen was opened with, if any.
     */
    protected static class LoginState {
        private final String mSavedPhone;

        LoginState(String savedPhone) {
            mSavedPhone = savedPhone;
        }

        /**
         * False for both a null and an empty phone.
         */
        public boolean hasSavedPhone() {
            return !TextUtils.isEmpty(mSavedPhone);
        }

        public String getSavedPhone() {
            return mSavedPhone;
        }
    }
}
