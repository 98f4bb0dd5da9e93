/*
 * Phone registration screen whose work is done by the fragment in R.id.fragment. When an account
 * is added, the fragment submits the avatar. If an avatar was added, pressing back opens the share
 * screen under request code 17. Whatever that screen returns, this activity then finishes with
 * RESULT_OK and the authorization data.
 */
package ru.pelraro.mailapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.RegistrationMyComFragment;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.BaseRegistrationConfirmActivity;
import ru.pelraro.util.Flurry;

public class RegistrationPhoneActivity extends BaseRegistrationConfirmActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        Flurry.logRegistrationView(0);
        initActionBar();
        // This service type string tells the base class which kind of registration to run.
        setEmailServiceType("LOGIN_TO_MYCOM_DOMAIN");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onAccountAdded() {
        // Adding an account does not finish the activity here; the fragment sends the avatar
        // first.
        getRegistrationFragment().submitAvatarAndFinish();
    }

    @Override
    protected AuthDelegate createDelegate() {
        return new PhoneRegistrationDelegate<>();
    }

    private RegistrationMyComFragment getRegistrationFragment() {
        // The cast assumes the fragment in R.id.fragment is a RegistrationMyComFragment; any other
        // type fails here.
        return (RegistrationMyComFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public void onBackPressed() {
        // Once an avatar has been added, back leads to the share step instead of leaving.
        if (getRegistrationFragment().isAvatarAdded()) {
            openShareActivity();
        } else {
            super.onBackPressed();
        }
    }

    public void openShareActivity() {
        Intent intent = new Intent(this, RegShareActivity.class);
        // Code 17 is the only request code that onActivityResult below acts on.
        startActivityForResult(intent, 17);
        dismissProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code and data are ignored, so even a cancelled share screen ends registration
        // successfully.
        if (requestCode == 17) {
            setResult(RESULT_OK, getAuthorizationIntentData());
            finish();
        }
    }
}
