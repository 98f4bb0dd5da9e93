/*
 * Puts an EMAIL_SERVICE_TYPE extra on an intent from the account's stored user data: fixed values
 * for Google and Outlook OAuth accounts, otherwise the stored "email_service_type", or
 * LOGIN_TO_OTHER_DOMAIN when none is stored.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AuthUtil")
public class AuthUtil {
    private final static Log log = Log.forClass(AuthUtil.class);

    public static void setEmailServiceType(final Context context, final Intent result, final Account account) {
        final AccountManager am = AccountManager.get(context);
        final String accountType = am.getUserData(account, "type");
        // The "type" user data must hold an Authenticator.Type name: valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException when no type is
        // stored.
        switch (Authenticator.Type.valueOf(accountType)) {
        case OAUTH:
            result.putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_GOOGLE_DOMAIN");
            break;
        case OUTLOOK_OAUTH:
            result.putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_OUTLOOK_DOMAIN");
            break;
        default:
            final String serviceType = am.getUserData(account, "email_service_type");
            // A stored service type wins; only when it is null does the generic other-domain value
            // apply.
            if (serviceType != null) {
                result.putExtra("EMAIL_SERVICE_TYPE", serviceType);
                break;
            }
            result.putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_OTHER_DOMAIN");
            break;
        }
    }
}
