/*
 * Service chooser that, on initState, records the first promo display by bumping its count and
 * saving the date. This happens only when the count is zero and promos are allowed. Before the
 * my.com login it shows a tutorial once, unless an SMS-type account already exists. Every path
 * uses a PhoneRegistrationDelegate.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceChooserActivity;
import ru.pelraro.fragments.promo.MyComRegisterPromoDialog;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.registration.ui.AuthDelegate;

public class MailRuServiceChooserActivity extends EmailServiceChooserActivity {

    @Override
    protected void initState() {
        if (MyComRegisterPromoDialog.getShowCount(this) == 0 &&
                BaseSettingsActivity.isPromoAllowed(getApplicationContext())) {
            // Raising the count above zero keeps this branch from running on later visits.
            MyComRegisterPromoDialog.incrementShowCount(this);
            MyComRegisterPromoDialog.saveShowDate(this);
        }
    }

    @Override
    protected void loginMyCom() {
        // The flag is cleared right after the tutorial is started, so it shows at most once. Users
        // who already have an SMS account go straight to the base login, and their flag stays set.
        if (isTutorialPending() && !hasSmsAccount()) {
            showTutorial();
            markTutorialShown();
        } else {
            super.loginMyCom();
        }
    }

    private void showTutorial() {
        startActivityForResult(new Intent(this, TutorialMyComActivity.class), 135);
    }

    private boolean isTutorialPending() {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the tutorial is pending until markTutorialShown clears the flag.
        return sPref.getBoolean("tutorial_my_com_service", true);
    }

    private void markTutorialShown() {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, so the flag is stored before the method returns.
        sPref.edit().putBoolean("tutorial_my_com_service", false).commit();
    }

    private boolean hasSmsAccount() {
        boolean foundUser = false;
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType("com.my.mail");
        for (Account account : accounts) {
            final String type = accountManager.getUserData(account, "type");
            boolean isPhone = Authenticator.Type.SMS == Authenticator.Type.valueOf(type);
            // The scan stops at the first SMS-type account found.
            if (isPhone) {
                foundUser = true;
                break;
            }
        }
        return foundUser;
    }

    @Override
    protected AuthDelegate createDelegate() {
        return new PhoneRegistrationDelegate<>();
    }
}
