/*
 * Supplies the two sub-commands that RegistrationCmd needs for a mobile signup. The code step
 * becomes a Signup and the token step a RequestCode. Each gets a new Bundle holding a
 * RegDeviceInfo under "deviceInfo".
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.deviceinfo.RegDeviceInfo;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "MobileSignUp")
public class MobileSignUp extends RegistrationCmd {

    @SuppressWarnings("UnusedDeclaration")
    private static final Log LOG = Log.forClass(MobileSignUp.class);

    public MobileSignUp(Context context, AccountData accountData) {

        super(context, accountData);

    }

    @Override
    RegCodeCmd createRegCodeCmd(AccountData data, Context context) {

        return new Signup(context, data, getRegBundle());
    }

    @Override
    RegTokenCmd createRegTokenCmd(AccountData data, Context context) {

        return new RequestCode(context, data, getRegBundle());
    }

    private Bundle getRegBundle() {
        Bundle bundle = new Bundle();
        // A new bundle is built on each call, so the two commands get separate RegDeviceInfo
        // instances built from the current context.
        RegDeviceInfo deviceInfo = new RegDeviceInfo(getContext());
        bundle.putSerializable("deviceInfo", deviceInfo);
        return bundle;
    }
}
