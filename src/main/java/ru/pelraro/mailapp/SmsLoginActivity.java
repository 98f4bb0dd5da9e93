/*
 * Phone sign-in screen in two stages. First the user enters a phone number and asks for a code by
 * SMS or by call; then a code field replaces the request layout. Each request and the final
 * submission go to the fragment tagged LOGIN_FRAGMENT with type SMS and the phone in an options
 * bundle. Its replies reach onRequestResult and onSmsCodeRequested, which store the code length,
 * wait and normalized phone used later. The stage and those three values are saved across
 * recreation. A countdown label paces the fallbacks: the call option appears after the SMS wait,
 * and the support link after a call.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AuthFragment;
import ru.pelraro.fragments.view.CounterTextView;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.registration.validator.PhoneNumberValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.uikit.view.ThumbnailDrawable;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;
import ru.pelraro.widget.PhoneEditor;

@Log.LogConfig(level = Log.Level.D, tag = "SmsLoginActivity")
public class SmsLoginActivity extends MailRuLoginActivity {
    private final static Log LOG = Log.forClass(SmsLoginActivity.class);

    private PhoneEditor phoneEditor;
    private View requestCodeLayout;
    private View passwordLayout;
    /**
     * Normalized phone from the code reply; the code is submitted against this value, not the
     * editor's current text.
     */
    private String smsCodePhone;
    /**
     * Expected code length from the reply. It is 0 until a reply or a restore sets it. A negative
     * value accepts any length.
     */
    private int smsCodeLength;
    /**
     * Countdown value handed to the counter label when the code field is shown.
     */
    private int smsCodeWait;
    private PhoneValidationListener phoneListener;
    private View requestCodeButton;
    private View requestCallView;
    private CounterTextView counterLabel;
    /**
     * True while a call request is in flight, so its reply stores the values without switching the
     * UI again.
     */
    private boolean requestCallPending;
    private View supportView;
    /**
     * True when the screen is recreated with the code field showing; it stops autofillPhone from
     * requesting another code.
     */
    private boolean codeInputRestored;

    @Override
    protected AuthDelegate createDelegate() {
        return createSmsDelegate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the flag is already set if the parent's setup reaches
        // autofillPhone.
        codeInputRestored = savedInstanceState != null && savedInstanceState.getBoolean("code_input", false);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            // The view event is logged only on a fresh start, not on recreation.
            Flurry.logLoginMycomView();
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        // The values are restored only when the code stage was showing at save time.
        if (savedInstanceState.getBoolean("code_input", false)) {
            showCodeInput();
            smsCodeLength = savedInstanceState.getInt("sms_code_length", 0);
            smsCodeWait = savedInstanceState.getInt("sms_code_wait", 0);
            smsCodePhone = savedInstanceState.getString("sms_code_phone");
        }
    }

    @Override
    protected void initContentView() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.sms_authorization, null);
        initPasswordWatcher(layout);
        phoneEditor = (PhoneEditor) layout.findViewById(R.id.phone);
        phoneEditor.setValidationListener(phoneListener = new PhoneValidationListener());
        setErrorView((TextView) layout.findViewById(R.id.error_login));
        requestCodeLayout = layout.findViewById(R.id.request_code_layout);
        passwordLayout = layout.findViewById(R.id.password_layout);
        requestCallView = layout.findViewById(R.id.request_call);
        supportView = layout.findViewById(R.id.support);
        counterLabel = (CounterTextView) layout.findViewById(R.id.info_counter_label);
        bindButtons(layout);
        if (getLoginState().hasSavedPhone()) {
            // A phone saved in the login state is shown before the layout is attached.
            showSavedPhone(layout, getLoginState().getSavedPhone());
        }
        setContentView(layout);
        initBackground();
        phoneEditor.requestFocus();
        // Runs last, after every view and listener is bound, because it may call requestCode at
        // once.
        autofillPhone();
    }

    private void initBackground() {
        ImageView background = (ImageView) findViewById(R.id.picture_background);
        background.setImageDrawable(ThumbnailDrawable.getDefault(this));
    }

    private void bindButtons(View layout) {
        layout.findViewById(R.id.request_call_button).setOnClickListener(new RequestCallClickListener());
        layout.findViewById(R.id.support_button).setOnClickListener(new SupportClickListener());
        requestCodeButton = layout.findViewById(R.id.request_code);
        // The request code button may be absent from the layout, so its listener is attached only
        // when it exists.
        if (requestCodeButton != null) {
            requestCodeButton.setOnClickListener(new RequestCodeClickListener());
        }
    }

    private void initPasswordWatcher(View layout) {
        super.setPasswordField((EditText) layout.findViewById(R.id.password));
        getPasswordField().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submission starts as soon as the raw text reaches the expected length. With
                // length 6, typing "12345 " triggers it; onCodeEntered trims that to "12345",
                // finds 5 characters and clears the field.
                if (s.toString().length() == smsCodeLength) {
                    onCodeEntered();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // A null event means an editor action from the soft keyboard. Checking ACTION_DOWN submits
        // once for a hardware key, not on both down and up. Returning false leaves other cases to
        // default handling.
        getPasswordField().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With any length accepted, the code is submitted from the keyboard action.
                if (smsCodeLength < 0 && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    onCodeEntered();
                    return true;
                }
                return false;
            }
        });
    }

    private void updateRequestCodeButton() {
        // The button's enabled state mirrors the editor's most recent validation report.
        requestCodeButton.setEnabled(phoneListener.valid);
    }

    private void onRequestCodeClicked() {
        // The number is validated again on click, whatever the button state. On error the cursor
        // moves to the end of the text, a message is shown and nothing is sent.
        PhoneNumberValidator validator = new PhoneNumberValidator(this);
        UserDataValidator.Result validationResult = validator.getValidationResult(getPhone());
        if (validationResult.isError()) {
            phoneEditor.requestFocus();
            phoneEditor.setSelection(("" + phoneEditor.getText()).length());
            Toast.makeText(this, validationResult.getErrorMessage(this), Toast.LENGTH_SHORT).show();
        } else {
            requestCode();
        }
    }

    private void onRequestCallClicked() {
        // Same validation as the code request, but a valid number asks for a call.
        PhoneNumberValidator validator = new PhoneNumberValidator(this);
        UserDataValidator.Result validationResult = validator.getValidationResult(getPhone());
        if (validationResult.isError()) {
            phoneEditor.requestFocus();
            phoneEditor.setSelection(("" + phoneEditor.getText()).length());
            Toast.makeText(this, validationResult.getErrorMessage(this), Toast.LENGTH_SHORT).show();
        } else {
            requestCall();
        }
    }

    private void requestCode() {
        Flurry.logLoginMycomRequestCode();
        getLoginForm().setVisibility(View.GONE);
        AuthFragment loginFragment = (AuthFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
        Bundle options = new Bundle();
        options.putString("sms_phone", getPhone());
        // Null login and password with type SMS ask the fragment to send a code to the typed
        // phone; no code is submitted yet.
        loginFragment.login(null, null, Authenticator.Type.SMS, options);
    }

    public String getPhone() {
        return phoneEditor.getNumber();
    }

    private void requestCall() {
        Flurry.logLoginMycomRequestCall();
        getLoginForm().setVisibility(View.GONE);
        AuthFragment loginFragment = (AuthFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
        Bundle options = new Bundle();
        options.putString("sms_phone", getPhone());
        options.putBoolean("request_call", true);
        // Set before the request, so the reply arriving in onSmsCodeRequested only clears the flag
        // and leaves this layout in place.
        requestCallPending = true;
        loginFragment.login(null, null, Authenticator.Type.SMS, options);
        requestCallView.setVisibility(View.GONE);
        counterLabel.setVisibility(View.VISIBLE);
        counterLabel.setCounterFormat(getString(R.string.request_call_timeout));
        // After a 60-step countdown, the support link replaces the label.
        counterLabel.startCountdown(60);
        counterLabel.setFinishListener(new CounterTextView.OnCountdownListener() {
            @Override
            public void onFinish() {
                counterLabel.setVisibility(View.GONE);
                supportView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void sendSmsCode() {
        AuthFragment loginFragment = (AuthFragment) getSupportFragmentManager().findFragmentByTag("LOGIN_FRAGMENT");
        Bundle options = new Bundle();
        options.putString("sms_phone", smsCodePhone);
        // The entered code goes in the password slot, paired with the phone normalized by the
        // earlier reply.
        loginFragment.login(null, getEnteredCode(), Authenticator.Type.SMS, options);
    }

    private void onCodeEntered() {
        // The network check comes first, so an offline user keeps the typed code.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.sms_auth_error_no_network, Toast.LENGTH_LONG).show();
        } else if (smsCodeLength < 0 || getEnteredCode().length() == smsCodeLength) {
            sendSmsCode();
        } else {
            getPasswordField().setText("");
            getPasswordField().requestFocus();
            Toast.makeText(this, R.string.invalid_code, Toast.LENGTH_LONG).show();
        }
    }

    private String getEnteredCode() {
        // Lowercased and trimmed, so surrounding spaces count neither in the length check nor in
        // the submitted code.
        return ("" + getPasswordField().getText()).toLowerCase().trim();
    }

    @Override
    protected void autofillPhone() {
        // Runs only for a known account name and not after restoring the code stage, so recreation
        // does not request a second code.
        if (!codeInputRestored && !TextUtils.isEmpty(getAccountName())) {
            AccountManager manager = AccountManager.get(this);
            // A phone stored in the account's user data under "phone_number" is filled in and a
            // code is requested immediately.
            String phoneNumber = manager.getUserData(new Account(getAccountName(), "com.my.mail"), "phone_number");
            if (!TextUtils.isEmpty(phoneNumber)) {
                phoneEditor.setText(phoneNumber);
                requestCode();
            }
        }
    }

    @Override
    public void onSmsCodeRequested(int size, int wait, String normalizedPhone) {
        // Stores the reply's values even when a call was requested; the code field is shown only
        // for an SMS request.
        dismissProgress();
        smsCodeLength = size;
        smsCodeWait = wait;
        smsCodePhone = normalizedPhone;
        if (requestCallPending) {
            requestCallPending = false;
        } else {
            showCodeInput();
        }
    }

    @Override
    public void onRequestResult(int requestId, int messageRes, Bundle extras) {
        // Only the code-request reply carries the size, wait and normalized phone extras. Any
        // other id is treated as a failed request, and focus returns to the end of the phone text.
        if (requestId == AuthFragment.REQUEST_ID_SMS_CODE) {
            onSmsCodeRequested(
                    extras.getInt("sms_code_size"),
                    extras.getInt("sms_code_wait"),
                    extras.getString("normalized_phone")
            );
        } else {
            dismissProgress();
            phoneEditor.requestFocus();
            phoneEditor.setSelection(("" + phoneEditor.getText()).length());
        }
        // Every reply shows the message for messageRes, whichever branch ran.
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
    }

    private void showCodeInput() {
        // The countdown uses the current smsCodeWait. When it ends, the call option replaces the
        // label, so the call button only appears in this stage.
        getPasswordField().requestFocus();
        counterLabel.setVisibility(View.VISIBLE);
        counterLabel.setCounterFormat(getString(R.string.sms_code_timeout));
        counterLabel.startCountdown(smsCodeWait);
        counterLabel.setFinishListener(new CounterTextView.OnCountdownListener() {
            @Override
            public void onFinish() {
                requestCallView.setVisibility(View.VISIBLE);
                counterLabel.setVisibility(View.GONE);
            }
        });
        passwordLayout.setVisibility(View.VISIBLE);
        requestCodeLayout.setVisibility(View.GONE);
        // The phone editor is disabled so the number cannot change while its code is awaited.
        phoneEditor.setEnabled(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The stage is recorded from the code layout's visibility, not from a separate flag.
        outState.putBoolean("code_input", passwordLayout.getVisibility() == View.VISIBLE);
        outState.putInt("sms_code_length", smsCodeLength);
        outState.putInt("sms_code_wait", smsCodeWait);
        outState.putString("sms_code_phone", smsCodePhone);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home finishes the screen, but the item still goes to the parent, whose return value
            // is used.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    public void onAuthSucceeded(String login, String password, Bundle accountData) {
        // The parent handles success first; this override only adds the success event.
        super.onAuthSucceeded(login, password, accountData);
        Flurry.logLoginMycomSuccessfulLogin();
    }

    @Override
    public void onInvalidCode() {
        Toast.makeText(this, R.string.sms_auth_invalid_code, Toast.LENGTH_SHORT).show();
        // The field is cleared so the user can type the code again without resending.
        getPasswordField().setText("");
        Flurry.logLoginMycomFailedLogin();
    }

    @Override
    public void onAuthError(String authError) {
        // The parent handles the error first; this override only adds the error event.
        super.onAuthError(authError);
        Flurry.logLoginMycomError();
    }

    protected PhoneRegistrationDelegate createSmsDelegate() {
        // Overridable hook; createDelegate uses whatever delegate this returns.
        return new PhoneNumberLoginHandler();
    }

    @Override
    public void setOrientation() {
    }

    /**
     * Receives validity changes from the phone editor and keeps the request code button in step
     * with them.
     */
    private class PhoneValidationListener implements PhoneTextLengthChanged {
        private boolean valid;

        @Override
        public void onPhoneValidationChanged(boolean valid) {
            this.valid = valid;
            updateRequestCodeButton();
        }
    }

    private class RequestCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onRequestCodeClicked();
        }
    }

    private class RequestCallClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onRequestCallClicked();
        }
    }

    private class SupportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Flurry.logLoginMycomContactSupport();
            // The support address comes from a string resource and opens through an ACTION_VIEW
            // intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url)));
            startActivity(intent);
        }
    }
}
