/*
 * Confirmation dialog for logging out of the current account. Its message includes the login taken
 * from the application's data manager, which is looked up when the dialog is attached. Confirming
 * asks the data manager to log out. Once the logout callback fires, it starts the splash screen
 * with a logout action and the account login, and then finishes the current activity.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "ExitDialog")
public class ExitConfirmDialog extends RepeatableDialogFragment {

    private final static Log LOG2 = Log.forClass(ExitConfirmDialog.class);

    /**
     * Set in onAttach from the application object. It is used by getMessage and requestLogout, so
     * neither may run before the dialog is attached.
     */
    private CommonDataManager dataManager;

    public static ExitConfirmDialog newInstance() {
        ExitConfirmDialog dialog = new ExitConfirmDialog();
        Bundle args = createArguments("", 0L, R.string.mapp_exit, R.string.mapp_exit_confirm);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected String getMessage() {
        // The message format takes the current login. This relies on dataManager having been set
        // in onAttach first.
        return getString(getArguments().getInt("message"), dataManager.getMailboxContext().getProfile().getLogin());
    }

    /**
     * The only action on confirmation is the logout request. The activity is finished later,
     * inside the logout callback, not here.
     */
    @Override
    protected void onAction() {
        requestLogout();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context must be a MailApplication, or this cast throws.
        dataManager = ((MailApplication)activity.getApplicationContext()).getDataManager();
    }

    /**
     * No checkbox is offered, and the dialog is always required, so this confirmation is always
     * asked.
     */
    @Override
    public boolean shouldShowCheckbox() {
        return false;
    }

    @Override
    boolean isDialogRequired() {
        return true;
    }

    /**
     * The activity is finished only after onLogout is called with the logged-out profile, and
     * after the splash screen has been started.
     */
    private void requestLogout() {
        dataManager.requestLogout(new DataManager.LogoutLastAccountListener() {
            @Override
            public void onLogout(MailboxProfile profile) {
                startSplashWithLogout(profile);
                getActivity().finish();
            }
        });
    }

    /**
     * CLEAR_TOP brings an existing splash activity to the top and clears activities above it. The
     * login extra and the logout action tell the splash screen which account was logged out.
     */
    private void startSplashWithLogout(MailboxProfile profile) {
        Intent splashIntent = new Intent(getActivity(), SplashScreenActivity.class);
        splashIntent.putExtra("account_login", profile.getLogin());
        splashIntent.setAction("ru.pelraro.mailapp.ACTION_LOGOUT");
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(splashIntent);
    }

}
