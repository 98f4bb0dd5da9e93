/*
 * Lists the mail accounts whose profiles are valid in the system AccountManager and lets the user
 * terminate sessions for any one of them. Tapping an account's action shows TerminateSessionDialog
 * if the network is available, or a toast if it is not. The dialog's confirmation returns through
 * onActivityResult with the login, and that starts dataManager.terminateSession. On success the
 * list is reloaded and the AccountManager is asked to update that account's credentials. On
 * failure a toast separates an OptionalResult, shown as a timeout, from other errors.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.MailBaseFragment;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailapp.ChooseAccountActivity.VisibilityController;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "SecuritySettingsFragment")
public class SecuritySettingsFragment extends MailBaseFragment {

	private static final Log LOG = Log.forClass(AccountAvatarAndNameFragment.class);

	/**
	 * The application-wide data manager, fetched in onCreate. loadProfiles, in onCreateView, and
	 * terminateSession both rely on it.
	 */
	protected CommonDataManager dataManager;

	/**
	 * Request code that links the dialog's result back to this fragment.
	 */
	private static int REQUEST_CODE_TERMINATE = 432;

	private static String TERMINATE_SESSIONS_TAG = "TERMINATE_SESSIONS_TAG";

	private AccountSecurityAdapter sessionsAdapter;

	private VisibilityController visibilityController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
		// The SMS mode is passed to the adapter and also supplies the footer's header text.
		visibilityController = VisibilityController.SMS;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.security_settings_fragment, container, false);
		final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.security);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		final ListView listView = (ListView) view.findViewById(R.id.accounts_list);
		// The footer joins the tap hint and the controller's header text with a blank line between
		// them.
		final String footerText = getString(R.string.tap_to_terminate) + "\n\n" + visibilityController.getHeaderText(getActivity());
		final int margin = getResources().getDimensionPixelSize(R.dimen.account_security_footer_margin);
		final View footerView = ChooseAccountActivity.createFooterView(getActivity(), footerText, margin);
		setupAccountsList(listView, footerView);
		return view;
	}

	private List<MailboxProfile> loadProfiles() {
		final List<MailboxProfile> profiles = new ArrayList<MailboxProfile>();
		// Keeps only the profiles whose isValid check against the system AccountManager passes, so
		// the list can be empty.
		for (MailboxProfile profile : dataManager.getAccounts()) {
			if (profile.isValid(AccountManager.get(getActivity().getApplicationContext()))) {
				profiles.add(profile);
			}
		}
		return profiles;
	}

	private void setupAccountsList(ListView accountsList, View springFooterView) {
		// The adapter's change-phone callback is used here to start session termination.
		sessionsAdapter = new AccountSecurityAdapter(getActivity(), loadProfiles(), new AccountSecurityAdapter.OnChangePhoneListener() {
			@Override
			public void onChangePhoneClick(MailboxProfile profile) {
				if (NetworkUtils.isNetworkAvailable(getActivity())) {
					showTerminateDialog(profile.getLogin());
				} else {
					Toast.makeText(getActivity(), R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
				}
			}
		}, visibilityController);
		// The footer is added before setAdapter, which older ListView versions require.
		accountsList.addFooterView(springFooterView);
		accountsList.setAdapter(sessionsAdapter);
	}

	private void showTerminateDialog(String login) {
		TerminateSessionDialog dialog = TerminateSessionDialog.newInstance(login);
		// Setting the target fragment is what lets the dialog deliver its result to this
		// fragment's onActivityResult.
		dialog.setTargetFragment(this, REQUEST_CODE_TERMINATE);
		dialog.show(getFragmentManager(), TERMINATE_SESSIONS_TAG);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The dialog calls this directly with its login in EXTRA_PROFILE, after the plain OK
		// without data that its confirm sends first; other results pass straight to super.
		if (requestCode == REQUEST_CODE_TERMINATE && resultCode == Activity.RESULT_OK && data != null) {
			terminateSession(data.getStringExtra("EXTRA_PROFILE"));
		}
		// super still receives every result, including the terminate ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void terminateSession(final String login) {
		dataManager.terminateSession(login, new RequestArbitor.CompletionListener() {
			@Override
			public void onCommandComplete(AbstractCommand command) {
				// The login is captured so the result handler knows which account to update.
				onTerminateResult(login, (CommandResult<?>) command.getResult());
			}
		});
	}

	/**
	 * Reloads the profiles from the data manager and invalidates the list so that it is redrawn
	 * from scratch.
	 */
	public void reloadProfiles() {
		sessionsAdapter.setProfiles(loadProfiles());
		sessionsAdapter.notifyDataSetInvalidated();
	}

	private void onTerminateResult(String login, CommandResult<?> status) {
		// The result can arrive after the fragment is detached; isAdded guards the getActivity
		// calls below.
		if (isAdded()) {
			if (ServerCommandBase.statusOK(status)) {
				reloadProfiles();
				final Account account = new Account(login, "com.my.mail");
				// Asks the system AccountManager to update the credentials of that login's
				// account, using this activity.
				AccountManager.get(getActivity()).updateCredentials(account, "ru.pelraro", null, getActivity(), null, null);
				Toast.makeText(getActivity(), R.string.terminate_sessions_success, Toast.LENGTH_SHORT).show();
			} else {
				// An OptionalResult is reported as a network timeout, and every other failure as a
				// generic terminate error.
				if (status instanceof CommandResult.OptionalResult) {
					Toast.makeText(getActivity(), R.string.network_error_timeout, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getActivity(), R.string.terminate_sessions_error, Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

}
