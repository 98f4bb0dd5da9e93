/*
 * Reacts only to a successful registration, sending the settings of every account with the current
 * push switch read from BaseSettingsActivity. Failures and unregistering are ignored.
 */
package ru.pelraro.util.push;

import android.content.Context;

import ru.pelraro.fragments.settings.BaseSettingsActivity;

/**
 * Once the device is registered for push, sends the push settings of all accounts to the server.
 */
public class SendSettingsIfRegisteredListener implements PushMessagesTransport.RegistrationListener {

    private final Context mContext;

    public SendSettingsIfRegisteredListener(Context context) {
        mContext = context;
    }

    @Override
    public void onRegistered() {
        // The push switch is read at the moment of registration, not when the listener was
        // created.
        SettingsUtil.sendSettingsAllAccounts(mContext, BaseSettingsActivity.isPushEnabled(mContext), null);
    }

    @Override
    public void onCannotRegister(Exception e) {
    }

    @Override
    public void onUnregistered() {
    }

    @Override
    public void onCannotUnregister(Exception e) {
    }
}
