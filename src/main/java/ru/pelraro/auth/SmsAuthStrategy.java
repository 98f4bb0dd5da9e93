/*
 * Signs in by phone number and SMS code. authenticate chooses one of three paths from its options.
 * A background call returns an account-picker login intent with error code 22. A call with a code
 * and no "request_call" logs in by SMS, or goes straight to phone-token login when both the
 * account name and the phone token are set. Any other call asks the server to send a code. Every
 * request's host provider adds the installation id as DeviceSecret, and handleRequest passes
 * phone-token requests to the resolver's resolveSms.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.HostProvider;
import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.auth.request.PhoneTokenAuthRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.SendSmsCode;
import ru.pelraro.auth.request.SmsLoginRequest;
import ru.pelraro.deviceinfo.AuthDeviceInfo;
import ru.pelraro.deviceinfo.InstallationIdStore;
import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "SmsAuthStrategy")
public class SmsAuthStrategy extends AuthStrategy {
    private static final Log log = Log.forClass(SmsAuthStrategy.class);

    public SmsAuthStrategy(final Authenticator.TypeResolver callback) {
        super(callback);
    }

    @Override
    public Bundle authenticate(final Context context, final AuthAccount account, final Bundle options) throws NetworkErrorException {
        Bundle result = null;
        // When options is null, the password is null. The later || then short-circuits before
        // options.containsKey is reached, and the code-request path runs.
        final String password = options == null ? null : options.getString("BUNDLE_PARAM_PASSWORD");
        // Writes into the caller's own bundle; an existing "deviceInfo" entry is kept and not
        // recreated.
        if (options != null && !options.containsKey("deviceInfo")) {
            options.putSerializable("deviceInfo", new AuthDeviceInfo(context));
        }
        final String phoneToken = options == null ? null : options.getString("phone_token");
        final String smsPhone = options == null ? null : options.getString("sms_phone");
        // The background path makes no network request and returns only the picker intent and
        // error code 22.
        if (options != null && options.getBoolean("from_background")) {
            result = new Bundle();
            final Intent pickAccountIntent = new Intent("com.my.auth.PICK_ACCOUNT").addCategory(Intent.CATEGORY_DEFAULT)
                    .setPackage(context.getPackageName())
                    .putExtra("sms_phone", smsPhone).putExtra("BUNDLE_PARAM_PASSWORD", password)
                    .putExtra("phone_token", phoneToken).putExtra("mailru_accountType", Authenticator.Type.SMS.toString());
            result.putParcelable(AccountManager.KEY_INTENT, Authenticator.createLoginIntent(context.getPackageName())
                    .putExtra("login_extra_pick_account", pickAccountIntent));
            result.putInt(AccountManager.KEY_ERROR_CODE, 22);
        } else if (!(TextUtils.isEmpty(password) || options.containsKey("request_call"))) {
            // SMS login runs unless the account name and the phone token are both non-empty; with
            // both present, the phone token is used directly.
            if (!((!TextUtils.isEmpty(account.name)) && (!TextUtils.isEmpty(phoneToken)))) {
                final SmsLoginRequest loginRequest = new SmsLoginRequest(createUrlBuilder(context, options), smsPhone, password);
                loginRequest.executeRequest();
                result = buildSmsResultBundle(context, account, options, password, smsPhone, loginRequest);
            } else {
                result = loginWithPhoneToken(context, account, password, phoneToken, options);
            }
        } else {
            result = requestSmsCode(context, account, options);
        }
        return result;
    }

    private Bundle buildSmsResultBundle(
            final Context context,
            final AuthAccount account,
            final Bundle options,
            final String password,
            final String smsPhone,
            final SmsLoginRequest loginRequest)
                    throws NetworkErrorException
    {
        Bundle smsLoginBundle = new Bundle();
        if (loginRequest.getStatus() == Request.ResponseStatus.OK) {
            final List<String> emails = loginRequest.getEmails();
            final String phoneToken = loginRequest.getPhoneToken();
            if (emails.isEmpty()) { // Account not found for phone, start new one
                putRegistrationIntent(context, smsLoginBundle, phoneToken, smsPhone, password);
            } else {
                final AccountManager accountManager = AccountManager.get(context);
                // Drops emails that already belong to an SMS account on this device that is not
                // marked unauthorized, but only while more than one email remains, so at least one
                // always survives. For example, emails [a, b] with such accounts a and b: a is
                // removed (size 2), b is kept (size 1), and the login goes to b.
                for (final Account acc : accountManager.getAccountsByType(account.type)) {
                    if (Authenticator.Type.SMS.toString().equals(accountManager.getUserData(acc, "type")) &&
                            !"value_unauthorized".equals(accountManager.getUserData(acc, "key_unauthorized"))
                            && emails.contains(acc.name) && emails.size() > 1) {
                        emails.remove(acc.name);
                    }
                }
                // Exactly one remaining email logs in directly; two or more open the picker with
                // the remaining list.
                if (emails.size() == 1) {
                    smsLoginBundle = loginWithPhoneToken(context, new AuthAccount(emails.get(0), account.type), password, phoneToken, options);
                } else {
                    final Intent pickAccountIntent = new Intent("com.my.auth.PICK_ACCOUNT")
                            .addCategory(Intent.CATEGORY_DEFAULT).setPackage(context.getPackageName())
                            .putExtra("sms_phone", smsPhone).putExtra("BUNDLE_PARAM_PASSWORD", password)
                            .putExtra("phone_token", phoneToken).putExtra("mailru_accountType", Authenticator.Type.SMS.toString())
                            .putStringArrayListExtra("emails", new ArrayList<>(emails));
                    smsLoginBundle.putParcelable(AccountManager.KEY_INTENT, Authenticator.createLoginIntent(context.getPackageName())
                            .putExtra("login_extra_pick_account", pickAccountIntent));
                }
            }
        } else if (loginRequest.getStatus() == Request.ResponseStatus.INVALID_LOGIN) {
            // INVALID_LOGIN maps to code 22 as in AuthStrategy; any other status gives code 23,
            // with the message stored as the string resource id under KEY_ERROR_MESSAGE.
            smsLoginBundle.putInt(AccountManager.KEY_ERROR_CODE, 22);
        } else {
            smsLoginBundle.putInt(AccountManager.KEY_ERROR_CODE, 23);
            smsLoginBundle.putInt(AccountManager.KEY_ERROR_MESSAGE, AppResources.string.sms_login_failed);
        }
        return smsLoginBundle;
    }

    private Bundle loginWithPhoneToken(
            final Context context,
            final AuthAccount account,
            final String password,
            final String phoneToken,
            final Bundle options)
                    throws NetworkErrorException
    {
        // Uses the shared buildResultBundle, which on success calls handleRequest and so
        // resolveSms with this PhoneTokenAuthRequest.
        final PhoneTokenAuthRequest authRequest = new PhoneTokenAuthRequest(context, createUrlBuilder(context, options), account.name, phoneToken);
        authRequest.executeRequest();
        return buildResultBundle(context, account, password, authRequest);
    }

    private void putRegistrationIntent(
            final Context context,
            final Bundle smsLoginBundle,
            final String phoneToken,
            final String smsPhone,
            final String password)
    {
        // The SMS code, phone and phone token are handed on to registration under "sms_code",
        // "sms_phone" and "phone_token".
        final Intent registrationExtraIntent = new Intent("ru.pelraro.auth.REGISTRATION").addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(context.getPackageName()).putExtra("sms_phone", smsPhone).putExtra("sms_code", password)
                .putExtra("phone_token", phoneToken).putExtra("mailru_accountType", Authenticator.Type.SMS.toString());
        smsLoginBundle.putParcelable(AccountManager.KEY_INTENT, Authenticator.createRegistrationIntent(context.getPackageName())
                .putExtra("login_extra_registration", registrationExtraIntent));
    }

    private Bundle requestSmsCode(final Context context, final AuthAccount account, final Bundle options) {
        final String smsPhone = options == null ? null : options.getString("sms_phone");
        // A missing "request_call" counts as false; the flag is passed unchanged to SendSmsCode.
        final boolean request_call = options != null && options.getBoolean("request_call", false);
        final SendSmsCode sendSmsCode = new SendSmsCode(createUrlBuilder(context, options), smsPhone, request_call);
        sendSmsCode.executeRequest();

        final Bundle result = new Bundle();

        final Intent resultIntent = Authenticator.createLoginIntent(context.getPackageName()).putExtra("authAccount", account.name);
        // The status is always added, and the result always holds only KEY_INTENT; errors travel
        // as extras inside that intent, not as bundle keys.
        resultIntent.putExtra("sms_code_status", sendSmsCode.getStatus());
        if (sendSmsCode.getStatus() == Request.ResponseStatus.OK) {
            resultIntent.putExtra("sms_code_size", sendSmsCode.getCodeSize()).putExtra("sms_code_wait", sendSmsCode.getWaitTime())
                    .putExtra("normalized_phone", sendSmsCode.getNormalizedPhone());
        } else if (sendSmsCode.getStatus() == Request.ResponseStatus.ERROR) {
            final SendSmsCode.SendSmsError e = sendSmsCode.getError();
            resultIntent.putExtra(AccountManager.KEY_ERROR_CODE, e.getErrorCode())
                    .putExtra(AccountManager.KEY_ERROR_MESSAGE, e.getErrorMessage())
                    .putExtra("sms_code_size", sendSmsCode.getCodeSize())
                    .putExtra("sms_code_wait", sendSmsCode.getWaitTime())
                    .putExtra("normalized_phone", sendSmsCode.getNormalizedPhone());
        } else if (sendSmsCode.getStatus() == Request.ResponseStatus.IO_ERROR) {
            // IO_ERROR gets code 55 and any other non-OK status gets code 19, each with a string
            // resource id as the message.
            resultIntent.putExtra(AccountManager.KEY_ERROR_CODE, 55)
                    .putExtra(AccountManager.KEY_ERROR_MESSAGE, AppResources.string.network_error);
        } else {
            resultIntent.putExtra(AccountManager.KEY_ERROR_CODE, 19)
                    .putExtra(AccountManager.KEY_ERROR_MESSAGE, AppResources.string.unknown_error);
        }
        result.putParcelable(AccountManager.KEY_INTENT, resultIntent);
        return result;
    }

    @Override
    protected HostProvider createUrlBuilder(final Context context, final Bundle options) {
        final HostProvider builder = super.createUrlBuilder(context, options);
        // Delegates every call to the AuthUrlBuilder and only adds DeviceSecret ahead of its
        // parameters, so the query starts with DeviceSecret, then Lang, then the parent's
        // parameters.
        return new HostProvider() {

            @Override
            public Uri.Builder createUriBuilder() {
                return builder.createUriBuilder();
            }

            @Override
            public String getUserAgent() {
                return builder.getUserAgent();
            }

            @Override
            public void appendParameters(final Uri.Builder url) {
                // The installation id is read on every append, not cached by this wrapper.
                url.appendQueryParameter("DeviceSecret", InstallationIdStore.getInstallationId(context));
                builder.appendParameters(url);
            }

            @Override
            public void appendSignature(final Uri.Builder url, final HostProvider.SignatureProvider signature) {
                builder.appendSignature(url, signature);
            }
        };
    }

    @Override
    public void handleRequest(final AbstractAuthRequest request, final Bundle bundle) {
        // The cast requires a PhoneTokenAuthRequest; in this class only loginWithPhoneToken
        // reaches buildResultBundle, and it passes one.
        callback.resolveSms((PhoneTokenAuthRequest) request, bundle);
    }
}
