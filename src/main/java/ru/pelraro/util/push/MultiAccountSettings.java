/*
 * Builds one RootPushSettings per profile, pairing its login with the auth token peeked from
 * AccountManager and the shared device token. It also records whether the device token is usable.
 */
package ru.pelraro.util.push;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxProfile;

public class MultiAccountSettings {
    private final PushSettings[] mSettings;
    private final boolean mIsValid;

    public MultiAccountSettings(Context context, boolean enable, String deviceToken, List<MailboxProfile> loginsList) {
        mSettings = new RootPushSettings[loginsList.size()];

        AccountManager manager = AccountManager.get(context);
        boolean isValid = true;
        final int size = loginsList.size();
        for (int i = 0; i < size; ++i) {
            // peekAuthToken returns only a cached token, without prompting or fetching one, so
            // cookie can be null for an account that has none cached.
            String cookie = manager.peekAuthToken(new Account(loginsList.get(i).getLogin(), "com.my.mail"), "ru.pelraro");
            RootPushSettings settings = new RootPushSettings(context, enable, loginsList.get(i).getLogin(), cookie, deviceToken);
            mSettings[i] = settings;
            // Validity depends only on the device token, so a blank token marks any non-empty list
            // invalid, while an empty profile list stays valid.
            if (TextUtils.isEmpty(deviceToken)) {
                isValid = false;
            }
        }

        mIsValid = isValid;
    }

    @Override
    public String toString() {
        return Arrays.toString(mSettings);
    }

    public boolean isValid() {
        return mIsValid;
    }
}
