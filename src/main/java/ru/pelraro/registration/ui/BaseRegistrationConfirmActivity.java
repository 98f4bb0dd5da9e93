/*
 * Adds a progress dialog and analytics events to the auth host and carries a finished registration
 * straight into login. Each validation or server error callback records one fixed analytics event,
 * and most auth-fragment callbacks are left empty. When a registration succeeds,
 * onAccountRegistered sets the registration flag, logs success, packs the credentials and names
 * into a Bundle, and calls onAuthSucceeded. That shows the auth progress dialog before the
 * delegate runs, and onAccountAdded hides it again before finishing. setOrientation is overridden
 * empty, so onStart here never changes the screen orientation.
 */
package ru.pelraro.registration.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

import ru.pelraro.resources.AppResources;
import ru.pelraro.auth.AuthFragment;
import ru.pelraro.auth.request.MailServerParametersRequest;
import ru.pelraro.FlurryEvents;
import ru.pelraro.registration.Statistic;
import ru.pelraro.widget.FileSendingProgressDialog;

public abstract class BaseRegistrationConfirmActivity extends BaseAuthActivity implements AuthFragment.AuthListener,
        ConfirmationActivityInterface, ProgressActivityInterface, RegistrationActivityInterface {
    /**
     * Created in onCreate; dismissProgress checks for null, but showProgress and updateProgress
     * need onCreate to have run.
     */
    private FileSendingProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProgressDialog = new FileSendingProgressDialog(BaseRegistrationConfirmActivity.this,
                getString(AppResources.string.progress_title), "");
    }

    @Override
    protected void onStop() {
        // Hides any showing dialog when the activity leaves the screen, so it is not left attached
        // to a stopped window.
        dismissProgress();
        super.onStop();
    }

    @Override
    public void showProgress(String title) {
        // The title argument goes into the message text, not setTitle, and the dialog cannot be
        // cancelled by the user.
        mProgressDialog.setIndeterminateMode(true);
        mProgressDialog.setMessageText(title);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    /**
     * Switches to determinate mode with a positive button; the cancelable flag is not touched and
     * keeps its last value.
     */
    public void showProgress(String title, String message, String buttonText, DialogInterface.OnClickListener listener) {
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessageText(message);
        mProgressDialog.setIndeterminateMode(false);
        mProgressDialog.setDialogButton(DialogInterface.BUTTON_POSITIVE, buttonText, listener);
        mProgressDialog.show();
    }

    /**
     * Both values are narrowed from long to int, so a total above Integer.MAX_VALUE wraps:
     * 3,000,000,000 becomes -1,294,967,296.
     */
    public void updateProgress(long progress, long total) {
        mProgressDialog.setMaxProgress((int) total);
        mProgressDialog.setCurrentProgress((int) progress);
    }

    @Override
    public void dismissProgress() {
        // Does nothing if the dialog was not yet created or is not showing, so onStop may call it
        // at any time.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onAuthCompleted() {

    }

    @Override
    public void onAuthSucceeded(String authAccount, String password, Bundle args) {
        // The dialog shows before the delegate starts login and stays up until onAccountAdded
        // hides it.
        showProgress(getString(AppResources.string.auth_progress));
        super.onAuthSucceeded(authAccount, password, args);
    }

    @Override
    public void onAccountAdded() {
        dismissProgress();
        super.onAccountAdded();
    }

    @Override
    public void onAuthStarted() {

    }

    @Override
    public void onAuthError(String errorMessage) {

    }

    @Override
    public void onAuthFailed() {

    }

    @Override
    public void onAuthCancelled() {
    }

    @Override
    public void onNeedSendMailServerSettings(boolean hasIMAP) {
    }

    @Override
    public void onSendMailServerSettingsSuccess() {

    }

    @Override
    public void onSendMailServerSettingsFail(int errorType, String errorMessage, List<MailServerParametersRequest.ENUM_INVALID_FIELD> invalidFields) {
    }

    @Override
    public void onSendPhoneCode() {
        FlurryEvents.logRegistrationRequestCode();
    }

    @Override
    public void setOrientation() {
    }

    /**
     * Each local or server check failure maps to one fixed error name passed to the analytics log.
     */
    @Override
    public void onPhoneNumberValidatorFailed() {
        FlurryEvents.logRegistrationError("phone_number_local_validator_failed");
    }

    @Override
    public void onPhoneCodeValidatorFailed() {
        FlurryEvents.logRegistrationError("phone_code_local_validator_failed");
    }

    @Override
    public void onCaptchaValidatorFailed() {
        FlurryEvents.logRegistrationError("captcha_local_validator_failed");
    }

    @Override
    public void onPhoneCodeServerError() {
        FlurryEvents.logRegistrationError("phone_number_server_error");
    }

    @Override
    public void onPhoneNumberServerError() {
        FlurryEvents.logRegistrationError("phone_code_server_error");
    }

    @Override
    public void onCaptchaServerError() {
        FlurryEvents.logRegistrationError("captcha_server_error");
    }

    @Override
    public void onRegistrationFailed() {
        FlurryEvents.logRegistrationFail();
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

    @Override
    public void onAccountRegistered(String domain, AccountData data, String accountType) {
        // The flag is saved in default preferences before success is logged and before login
        // begins.
        Statistic.setRegistrationFlag(PreferenceManager.getDefaultSharedPreferences(BaseRegistrationConfirmActivity.this), true);
        FlurryEvents.logRegistrationSuccess();
        Bundle args = new Bundle();
        // The Bundle gets the new account's email, password, account type and names, built from
        // AccountData.
        args.putString("authAccount", data.getEmail());
        args.putString("password", data.getPassword());
        args.putString("mailru_accountType", accountType);
        args.putString("account_key_first_name", data.getUserName());
        args.putString("account_key_last_name", data.getSurName());
        // Login goes straight on with the new email and password, and the domain is passed in the
        // authAccount position.
        onAuthSucceeded(domain, null, args);
    }
}
