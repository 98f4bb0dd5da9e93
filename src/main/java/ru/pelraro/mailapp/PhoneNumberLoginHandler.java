/*
 * Extends the phone-registration login: after the inherited completion steps run, the activity's
 * phone number is stored as user data on the matching Android account.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;

import ru.pelraro.mailbox.content.MailboxProfile;

public class PhoneNumberLoginHandler extends PhoneRegistrationDelegate<SmsLoginActivity> {

    @Override
    protected void onLoginComplete(SmsLoginActivity activity, MailboxProfile mailboxProfile, String password, String authResult, String email, String phone, String phoneToken) {
        super.onLoginComplete(activity, mailboxProfile, password, authResult, email, phone, phoneToken);
        // The account is identified by the profile login and the type "com.my.mail", and the
        // stored number comes from activity.getPhone() rather than from the phone argument.
        AccountManager.get(activity).setUserData(
                new Account(mailboxProfile.getLogin(), "com.my.mail"),
                "phone_number", activity.getPhone());
    }
}
