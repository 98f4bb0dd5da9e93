/*
 * Login screen that refuses logins marked as deleted, with a toast instead of submitting. It
 * resumes the RequestArbitor before login preparation and cancels its current request after a
 * successful login. It uses a PhoneRegistrationDelegate and forces portrait orientation on every
 * resume.
 */
package ru.pelraro.mailapp;

import android.accounts.AccountManager;
import android.content.pm.ActivityInfo;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.auth.LoginActivity;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "MailRuLoginActivity")
public class MailRuLoginActivity extends LoginActivity {

    private static final Log LOG = Log.forClass(MailRuLoginActivity.class);

    @Override
    protected void onSubmit() {
        final AccountManager am = AccountManager.get(this);
        if (MailboxProfile.isAccountDeleted(am, getEnteredLogin())) {
            Toast.makeText(this, R.string.mapp_err_auth_default, Toast.LENGTH_SHORT).show();
        } else {
            super.onSubmit();
        }
    }

    @Override
    protected void onLoginSuccess() {
        super.onLoginSuccess();
        // Runs after the base success handling, so the cancel happens last.
        RequestArbitor.getInstance().cancelCurrent();
    }

    @Override
    protected void onPrepareLogin() {
        // The arbitor is unpaused before the base preparation runs.
        RequestArbitor.getInstance().setPaused(false);
        super.onPrepareLogin();
    }

    @Override
    protected AuthDelegate createDelegate() {
        return new PhoneRegistrationDelegate<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
