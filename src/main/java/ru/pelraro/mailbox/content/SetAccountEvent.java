/*
 * Switches the mail data manager to one profile, as an access step tied to an activity. access
 * calls setAccountOrThrow. When auth is denied, the activity shows a sign-in dialog for the same
 * profile. The dialog's buttons then either set the account directly or delete the profile.
 * deleteProfile gets this object as its logout listener, and onLogout hands over to the splash
 * screen's logout flow and closes the activity.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

public abstract class SetAccountEvent<T extends BaseMailActivity> extends AuthAccessEvent<T>
		implements DataManager.LogoutLastAccountListener {

    private MailboxProfile mProfile;

    public SetAccountEvent(T activity, MailboxProfile profile) {
		super(activity);
        mProfile = profile;
	}

	@Override
	public void access(AccessCallBackHolder holder) throws AccessibilityException {
		setAccount();
	}

	private void setAccount() throws AuthAccess.AuthAccessException {
		CommonDataManager dataManager = getDataManager();
		dataManager.setAccountOrThrow(mProfile);
	}

	protected CommonDataManager getDataManager() {
		// The activity's application context must be a MailApplication, otherwise the cast throws
		// ClassCastException.
		return ((MailApplication) getActivity().getApplicationContext()).getDataManager();
	}

	@Override
	public void onAuthAccessDenied(String login, AccessCallBack callback) {
        T activity = getActivity();
        activity.showSignInDialog(mProfile);
    }
	
	public void onSignInButtonClick() {
		getDataManager().setAccount(mProfile);
	}
	
	public void onDisconnectButtonClick() {
        getDataManager().deleteProfile(mProfile, this);
	}

    @Override
    public void onLogout(MailboxProfile logoutProfile) {
        T activity =  getActivity();
        // getActivity can return null here; in that case no logout screen is started and nothing
        // is finished.
        if (activity != null) {
            SplashScreenActivity.startLogout(activity, logoutProfile);
            activity.finish();
        }
    }

	public void onCancelButtonClick() {
	}

	protected String getLogin() {
        return mProfile.getLogin();
    }
}
