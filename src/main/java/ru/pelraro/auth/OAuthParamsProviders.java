/*
 * Groups three AuthStrategy2 subclasses that each turn an account-type string into an OAuthParams
 * holding a client id and secret, with the remaining four constructor arguments left null. Each
 * first resolves the string through ValidAccountTypes.fromAccountType and rejects a null result
 * with IllegalArgumentException, then picks values by the resolved type. The cloud and test
 * providers answer only MAIL_RU, while the third provider answers every resolved type and also
 * reads a boolean preference through the given Context.
 */
package ru.pelraro.auth;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.OAuthParams;
import ru.pelraro.auth.Authenticator.ValidAccountTypes;
import ru.pelraro.util.log.Log;

public class OAuthParamsProviders {

    private static final Log log = Log.forClass(OAuthParamsProviders.class);

    public static class CloudParamsProvider extends AuthStrategy2 {

        private static final Log log = Log.forClass(CloudParamsProvider.class);

        @Override
        public OAuthParams createOAuthConfig(String accountType, Context context) {
            // A string that fromAccountType does not map yields null, which the next check turns
            // into an IllegalArgumentException quoting the raw input.
            final ValidAccountTypes accountType2 = ValidAccountTypes.fromAccountType(accountType);
            if (accountType2 == null || !Arrays.asList(ValidAccountTypes.values()).contains(accountType2)) {
                throw new IllegalArgumentException("Unsupported account type = '" + accountType + "'. " +
                        "QAuth parameters not exist for this account type.");
            }
            // Only MAIL_RU gets parameters here; any other resolved type falls to the else branch
            // and throws, so callers must route other types to a different provider.
            if(accountType2 == ValidAccountTypes.MAIL_RU) {
                return new OAuthParams("YOUR_CLOUD_CLIENT_ID", "YOUR_CLIENT_SECRET",
                        null, null, null, null);
            } else {
                throw new IllegalArgumentException("There is no OauthParams for " + accountType2 + " account type");
            }
        }
    }

    public static class TestParamsProvider extends AuthStrategy2 {

        private static final Log log = Log.forClass(CloudParamsProvider.class);

        @Override
        public OAuthParams createOAuthConfig(String accountType, Context context) {
            final ValidAccountTypes accountType2 = ValidAccountTypes.fromAccountType(accountType);
            if (accountType2 == null || !Arrays.asList(ValidAccountTypes.values()).contains(accountType2)) {
                throw new IllegalArgumentException("Unsupported account type = '" + accountType + "'. " +
                        "QAuth parameters not exist for this account type.");
            }
            // Same rule as the cloud provider; only the client id differs between the two.
            if(accountType2 == ValidAccountTypes.MAIL_RU) {
                return new OAuthParams("YOUR_TEST_CLIENT_ID", "YOUR_CLIENT_SECRET",
                        null, null, null, null);
            } else {
                throw new IllegalArgumentException("There is no OauthParams for " + accountType2 + " account type");
            }
        }
    }


    public static class MailRuParamsProvider extends AuthStrategy2 {

        private static final Log log = Log.forClass(MailRuParamsProvider.class);

        @Override
        public OAuthParams createOAuthConfig(String accountType, Context context) {
            final ValidAccountTypes accountType2 = ValidAccountTypes.fromAccountType(accountType);
            if (accountType2 == null || !Arrays.asList(ValidAccountTypes.values()).contains(accountType2)) {
                throw new IllegalArgumentException("Unsupported account type = '" + accountType + "'. " +
                        "QAuth parameters not exist for this account type.");
            }
            // The flag is read once per field; with use_mailru_oauth_test_client_id true, MY_COM
            // and every other type get the test id and test secret, while false yields the pair
            // for the resolved type.
            if (accountType2 == ValidAccountTypes.MY_COM) {
                return new OAuthParams(
                        getBooleanPreference(context, "use_mailru_oauth_test_client_id") ? "YOUR_MAILRU_TEST_CLIENT_ID" : "YOUR_MY_COM_CLIENT_ID", //client id
                        getBooleanPreference(context, "use_mailru_oauth_test_client_id") ? "YOUR_MAILRU_TEST_CLIENT_SECRET" : "YOUR_MY_COM_CLIENT_SECRET", //client secret
                        null,
                        null,
                        null,
                        null
                );
            } else {
                // Every resolved type other than MY_COM, MAIL_RU included, lands here rather than
                // throwing.
                return new OAuthParams(
                        getBooleanPreference(context, "use_mailru_oauth_test_client_id") ? "YOUR_MAILRU_TEST_CLIENT_ID" : "YOUR_MAIL_RU_CLIENT_ID", //client id
                        getBooleanPreference(context, "use_mailru_oauth_test_client_id") ? "YOUR_MAILRU_TEST_CLIENT_SECRET" : "YOUR_MAIL_RU_CLIENT_SECRET", //client secret
                        null,
                        null,
                        null,
                        null
                );
            }
        }
    }
}
