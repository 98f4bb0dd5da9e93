/*
 * Lists MYCOM, Google and Outlook. A pick, or the service type the caller names, becomes an intent
 * to one of three login actions in this package, carrying the caller's extras, the service type
 * and an account type. The sign-in activity runs for result, and its successful answer becomes
 * this screen's result. Subclasses supply initState, which runs before the list is built.
 */
package ru.pelraro.auth;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.my.mail.R;

import java.util.Arrays;

import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.BaseAuthActivity;
import ru.pelraro.widget.LimitedListAdapter;
import ru.pelraro.widget.MailServiceAdapter;

/**
 * First screen of adding an account: the user picks a mail service and its sign-in screen opens.
 * When the caller already names the service ("EMAIL_SERVICE_TYPE"), that screen opens at once. This
 * screen answers AccountManager with the account the sign-in screen returns.
 */
public abstract class EmailServiceChooserActivity extends BaseAuthActivity<AuthDelegate> implements AuthResultCallback {

    /**
     * These actions resolve only within this app's package, because startLogin sets the package.
     * Both OAuth services, Google and Outlook, use ACTION_LOGIN_GOOGLE.
     */
    public static final String ACTION_LOGIN_SMS = "ru.pelraro.auth.LOGIN_SMS";
    public static final String ACTION_LOGIN_PASSWORD = "ru.pelraro.auth.LOGIN_PASSWORD";
    public static final String ACTION_LOGIN_GOOGLE = "ru.pelraro.auth.LOGIN_GOOGLE";

    /**
     * A successful REQUEST_TUTORIAL result leads into the MYCOM sign-in.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_TUTORIAL = 135;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_service_chooser);
        initActionBar();
        // initState runs before the list is built and before the caller's service is handled, so
        // subclass state is ready when openService starts a login.
        initState();
        final ListView services = (ListView) findViewById(R.id.mail_services);
        services.setAdapter(new LimitedListAdapter(new MailServiceAdapter(Arrays.asList(
                EmailServiceResources.MailServiceResources.MYCOM,
                EmailServiceResources.MailServiceResources.GOOGLE,
                EmailServiceResources.MailServiceResources.OUTLOOK), this), 0, 0));
        final String serviceType = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
        // Opening the service only on a fresh start keeps a recreated screen, for example after
        // rotation, from launching a second sign-in on top of the one already open.
        if (savedInstanceState == null && serviceType != null) {
            openService(serviceType);
        }
    }

    protected abstract void initState();

    /**
     * Maps the caller's service type to an action and an account type. Any other value, for
     * example "LOGIN_TO_OTHER_DOMAIN", falls to the password screen with the DEFAULT type.
     */
    private void openService(String serviceType) {
        if ("LOGIN_TO_GOOGLE_DOMAIN".equals(serviceType)) {
            startLogin(ACTION_LOGIN_GOOGLE, serviceType, Authenticator.Type.OAUTH);
        } else if ("LOGIN_TO_OUTLOOK_DOMAIN".equals(serviceType)) {
            startLogin(ACTION_LOGIN_GOOGLE, serviceType, Authenticator.Type.OUTLOOK_OAUTH);
        } else if ("LOGIN_TO_MYCOM_DOMAIN".equals(serviceType)) {
            startLogin(ACTION_LOGIN_SMS, serviceType, Authenticator.Type.SMS);
        } else {
            startLogin(ACTION_LOGIN_PASSWORD, serviceType, Authenticator.Type.DEFAULT);
        }
    }

    /**
     * Resources without their own case fall to the default branch, which opens the password screen
     * with the DEFAULT type.
     */
    @Override
    public void onMailServiceSelected(EmailServiceResources.MailServiceResources resource, int position) {
        switch (resource) {
        case MYCOM:
            loginMyCom();
            break;
        case GOOGLE:
            startLogin(ACTION_LOGIN_GOOGLE, "LOGIN_TO_GOOGLE_DOMAIN", null);
            break;
        case OUTLOOK:
            startLogin(ACTION_LOGIN_GOOGLE, "LOGIN_TO_OUTLOOK_DOMAIN", Authenticator.Type.OUTLOOK_OAUTH);
            break;
        default:
            startLogin(ACTION_LOGIN_PASSWORD, "LOGIN_TO_OTHER_DOMAIN", Authenticator.Type.DEFAULT);
            break;
        }
    }

    /**
     * Overridable entry to the MYCOM SMS sign-in; a successful tutorial result also calls it.
     */
    protected void loginMyCom() {
        startLogin(ACTION_LOGIN_SMS, "LOGIN_TO_MYCOM_DOMAIN", Authenticator.Type.SMS);
    }

    /**
     * Builds the intent from the caller's extras so the login screen sees the same options, then
     * sets the service type and account type over them. The AccountManager response is removed
     * from the copy, so only this screen's intent carries it. A null type removes any
     * "mailru_accountType" inherited from the caller, and the login screen then falls back to its
     * default type.
     */
    private void startLogin(String action, String serviceType, Authenticator.Type type) {
        final Intent intent = new Intent(action).setPackage(getPackageName());
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
            intent.removeExtra(android.accounts.AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        }
        intent.putExtra("EMAIL_SERVICE_TYPE", serviceType);
        if (type != null) {
            intent.putExtra("mailru_accountType", type.toString());
        } else {
            intent.removeExtra("mailru_accountType");
        }
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    @Override
    protected boolean isRootScreen() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login passes the sign-in screen's data on unchanged and closes this screen.
        // A cancelled login leaves the list open for another choice.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        } else if (requestCode == REQUEST_TUTORIAL && resultCode == RESULT_OK) {
            loginMyCom();
        }
    }
}
