/*
 * Runs a multi-step phone number change flow for the account passed in the "account_login" extra.
 * It starts on an initial phone fragment, then the overridden callbacks swap in, in turn, a code
 * confirmation screen, a screen for the new number and a confirmation screen for the new number.
 * When the change succeeds, the number is written to the account's user data and the activity
 * finishes. Every step adds a back-stack entry named after a state object kept in currentState.
 * Back presses are handed to that state, which either pops to an earlier named entry or finishes.
 * The state is saved in the instance bundle so back navigation still works after recreation.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.my.mail.R;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.FilterListener;
import ru.pelraro.fragments.settings.ChangePhoneFragment;
import ru.pelraro.fragments.settings.ChangePhoneFragment2;
import ru.pelraro.fragments.settings.PhoneConfirmFragment;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.Flurry;

public class AccountPhoneSettingsActivity extends BaseMailActivity implements FilterListener {

    /**
     * Names the back-stack entry of the screen on display and decides what back does. It is
     * reassigned before each transaction that adds an entry, so the entry name and the state
     * always match.
     */
    private PhoneSettingsState currentState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_settings_activity);
        setupToolbar();
        showInitialFragment(savedInstanceState);
        Flurry.logPhoneNumberView();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.account_settings_change_phone_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void showInitialFragment(Bundle savedInstanceState) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ru.pelraro.fragments.settings.AccountPhoneFragment fragment = createPhoneFragment();
        // On a fresh start the fragment is added. On recreation the fragment manager restores the
        // existing fragments itself, so only the state object is read back.
        if (savedInstanceState == null) {
            currentState = new ChangePhoneState();
            // The first screen is itself put on the back stack under "ChangePhoneState". Popping
            // to that name with flags 0 therefore keeps this fragment on screen.
            transaction.add(R.id.container, fragment)
                    .addToBackStack(currentState.getStateName())
                    .commit();
        } else {
            // Reads the value that onSaveInstanceState wrote under the same "state" key.
            currentState = (PhoneSettingsState) savedInstanceState.getSerializable("state");
        }
    }

    @Override
    public void onBackPressed() {
        // The default back stack handling is bypassed: the current state either pops to a chosen
        // entry or finishes the activity.
        currentState.apply(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in showInitialFragment.
        outState.putSerializable("state", currentState);
    }

    private ru.pelraro.fragments.settings.AccountPhoneFragment createPhoneFragment() {
        ru.pelraro.fragments.settings.AccountPhoneFragment fragment = new ru.pelraro.fragments.settings.AccountPhoneFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onFolderAccessCancelled(MailBoxFolder folder) {

    }

    @Override
    public void onRestartRequested() {
        // Example: when a restart is requested from the confirmation screen, this pops back to
        // "ChangePhoneState". Flag 0 keeps that entry, so the first screen is shown again with the
        // state reset.
        currentState = new ChangePhoneState();
        getSupportFragmentManager().popBackStack(currentState.getStateName(), 0);
    }

    @Override
    public void onCodeSent(String regToken, int codeLength, int waitTime) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PhoneConfirmFragment confirmFragment = new PhoneConfirmFragment();
        Bundle args = new Bundle();
        args.putString("reg_token", regToken);
        args.putInt("code_length", codeLength);
        args.putInt("wait_seconds", waitTime);
        // The number shown is the one stored for the account, which can be null if none has been
        // stored yet.
        args.putString("phone", getStoredPhone(this, getIntent().getStringExtra("account_login")));
        confirmFragment.setArguments(args);
        currentState = new PhoneConfirmState();
        transaction.replace(R.id.container, confirmFragment)
                .addToBackStack(currentState.getStateName())
                .commit();
    }

    /**
     * Reads the "phone_number" user data of the "com.my.mail" account with this name. It is static
     * so the stored number can be read without an activity instance.
     */
    public static String getStoredPhone(Context context, String accountName) {
        Account account = new Account(accountName, "com.my.mail");
        AccountManager accountManager = AccountManager.get(context);
        return accountManager.getUserData(account, "phone_number");
    }

    /**
     * Writes the same "phone_number" key that getStoredPhone reads.
     */
    private void storePhoneNumber(String phone) {
        Account account = new Account(getIntent().getStringExtra("account_login"), "com.my.mail");
        AccountManager accountManager = AccountManager.get(this);
        accountManager.setUserData(account, "phone_number", phone);
    }

    @Override
    public void onOldPhoneConfirmed(String regTokenCheck) {
        Flurry.logPhoneConfirmOldSuccess();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ChangePhoneFragment changeFragment = new ChangePhoneFragment();
        Bundle args = new Bundle();
        args.putString("reg_token_check", regTokenCheck);
        changeFragment.setArguments(args);
        currentState = new NewPhoneState();
        transaction.replace(R.id.container, changeFragment)
                .addToBackStack(currentState.getStateName())
                .commit();
    }

    @Override
    public void onNewPhoneCodeSent(String regTokenCheck, String regToken, int codeLength, int waitSeconds, String phone) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ChangePhoneFragment2 changeFragment2 = new ChangePhoneFragment2();
        Bundle args = new Bundle();
        args.putString("reg_token_check", regTokenCheck);
        args.putString("reg_token", regToken);
        args.putInt("code_length", codeLength);
        args.putInt("wait_seconds", waitSeconds);
        args.putString("phone", phone);
        changeFragment2.setArguments(args);
        currentState = new NewPhoneConfirmState();
        transaction.replace(R.id.container, changeFragment2)
                .addToBackStack(currentState.getStateName())
                .commit();
    }

    @Override
    public void onPhoneChanged(String phone) {
        // The number is stored before the activity finishes, so later reads through getStoredPhone
        // see the new value.
        storePhoneNumber(phone);
        Flurry.logPhoneConfirmNewSuccess();
        Toast.makeText(this, R.string.phone_number_changed, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Back on the new-number confirmation screen pops to the "NewPhoneState" entry, which returns
     * the user to entering the new number.
     */
    private static class NewPhoneConfirmState extends PhoneSettingsState {

        NewPhoneConfirmState() {
            super("NewPhoneConfirmState");
        }

        @Override
        void apply(AccountPhoneSettingsActivity activity) {
            activity.currentState = new NewPhoneState();
            activity.getSupportFragmentManager().popBackStack(activity.currentState.getStateName(), 0);
        }
    }

    private static class NewPhoneState extends PhoneSettingsState {

        NewPhoneState() {
            super("NewPhoneState");
        }

        /**
         * Back from entering the new number skips the old-number confirmation entry and returns to
         * the first screen.
         */
        @Override
        void apply(AccountPhoneSettingsActivity activity) {
            activity.currentState = new ChangePhoneState();
            activity.getSupportFragmentManager().popBackStack(activity.currentState.getStateName(), 0);
        }
    }

    private static class PhoneConfirmState extends PhoneSettingsState {

        PhoneConfirmState() {
            super("PhoneConfirmState");
        }

        @Override
        void apply(AccountPhoneSettingsActivity activity) {
            activity.currentState = new ChangePhoneState();
            activity.getSupportFragmentManager().popBackStack(activity.currentState.getStateName(), 0);
        }
    }

    private static class ChangePhoneState extends PhoneSettingsState {

        ChangePhoneState() {
            super("ChangePhoneState");
        }

        /**
         * Back on the first screen finishes the activity rather than popping its own entry, which
         * would leave the container empty.
         */
        @Override
        void apply(AccountPhoneSettingsActivity activity) {
            activity.finish();
        }
    }

    /**
     * Serializable so it can be stored in the instance bundle. stateName doubles as the back-stack
     * entry name used by popBackStack.
     */
    private static abstract class PhoneSettingsState implements Serializable {
        private final String stateName;

        PhoneSettingsState(String name) {
            stateName = name;
        }

        public String getStateName() {
            return stateName;
        }

        abstract void apply(AccountPhoneSettingsActivity activity);
    }
}
