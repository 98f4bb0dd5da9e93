/*
 * Shows progress while a folder password is checked on the server, then turns the result into a UI
 * outcome. The host activity must implement AccessibilityErrorDelegate and FolderAccessListener,
 * because onAttach casts it to both. onConfirm sends a FolderLoginEvent. The event's access step
 * calls loginInFolder for the folder and password held in the arguments. Its onComplete then
 * branches on the command result to report access, denial or cancellation, and closes this dialog
 * together with the host's progress.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.BaseMailDialog;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "FolderLoginProgressDialog")
public class FolderLoginProgressDialog extends BaseMailDialog {

	private final static Log LOG = Log.forClass(FolderLoginProgressDialog.class);
	private AccessibilityErrorDelegate accessErrorDelegate;
	private FolderAccessListener folderListener;
	private AccessCallBack accessCallBack;
	private MailBoxFolder folder;

    public static FolderLoginProgressDialog newInstance(MailBoxFolder folder, String pass) {
        FolderLoginProgressDialog f = new FolderLoginProgressDialog();
        f.setArguments(createArguments(folder, pass));
        return f;
    }

    protected static Bundle createArguments(MailBoxFolder folder, String pass) {
        Bundle args = createDialogArguments(0, R.string.operation_is_in_progress);
        args.putSerializable("folder", folder);
        args.putString("folderPassword", pass);
        return args;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		accessErrorDelegate = (AccessibilityErrorDelegate) activity;
		folderListener = (FolderAccessListener) activity;
		accessCallBack = folderListener.getAccessCallBack();
		folder = (MailBoxFolder) getArguments().getSerializable("folder");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// A dialog recreated from saved state closes at once instead of staying on screen.
			dismissAllowingStateLoss();
		}
	}

	@Override
	protected void onConfirm() {
		// The event carries this dialog; its access step runs the folder login and its onComplete
		// handles the result.
		sendEvent(new FolderLoginEvent(this));
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * This reads from the arguments on each call rather than from the field, and FolderLoginEvent
	 * uses it through getFragment().
	 */
	public MailBoxFolder getFolder() {
		return (MailBoxFolder) getArguments().getSerializable("folder");
	}

	public String getFolderPassword() {
		return getArguments().getString("folderPassword");
	}

	@Log.LogConfig(level = Log.Level.D, tag = "FolderLoginEvent")
	private static class FolderLoginEvent extends DialogFragmentAccessEvent {
		private final static Log LOG = Log.forClass(FolderLoginEvent.class);

		@Override
		public void onComplete(Fragment fragment, AbstractCommand command) {
			handleResult((FolderLoginProgressDialog) fragment, command);
		}

		protected FolderLoginEvent(FolderLoginProgressDialog fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder cb) throws AccessibilityException {
            BaseMailboxContext context = (BaseMailboxContext) getDataManager().getMailboxContext();
            // The mailbox context is pointed at the folder before loginInFolder is called with it
            // and the FolderLogin.
            context.setFolder(((FolderLoginProgressDialog) getFragment()).getFolder().getId());

            FolderLogin login = new FolderLogin(((FolderLoginProgressDialog) getFragment()).getFolder().getId(),
                    ((FolderLoginProgressDialog) getFragment()).getFolderPassword());

			getDataManager().loginInFolder(cb, context, login, this);
		}

		public void handleResult(FolderLoginProgressDialog fragment, AbstractCommand command) {
			// super.onComplete runs first, and fragment is then re-read from getFragment(), so the
			// handling below works on the event's current fragment rather than on the argument.
			super.onComplete(fragment, command);
			fragment = (FolderLoginProgressDialog) getFragment();
			if (!command.isCancelled()) {
				// A not-authorized result goes to onAuthAccessDenied for the profile login and
				// leaves the dialog open. LongResult is treated as a wrong password. An OK status
				// reports access before closing. Anything else shows a generic error and reports
				// denial through the host delegate.
				if (command.getResult() instanceof CommandResult.NotAuthorizedResult) {
					onAuthAccessDenied(((CommandRequestFactory) command).getMailboxContext().getProfile().getLogin(),
							this);
				} else if (command.getResult() instanceof CommandResult.LongResult) {
					dismissAndNotify(fragment);
					Toast.makeText(fragment.getActivity(), R.string.folder_login_invalid_password, Toast.LENGTH_SHORT)
							.show();

					onFolderAccessDenied(fragment.folder, fragment.accessCallBack);
				} else if (ServerCommandBase.statusOK(command.getResult())) {
					if (fragment.accessCallBack != null) {
						fragment.accessCallBack.onAccessed();
					}
					dismissAndNotify(fragment);
				} else {
					Toast.makeText(fragment.getActivity(), R.string.folder_login_error, Toast.LENGTH_SHORT).show();
					fragment.accessErrorDelegate.onFolderAccessDenied(fragment.folder, fragment.accessCallBack);
					dismissAndNotify(fragment);
				}
			} else { // Command cancelled
				// On cancellation the callback decides first. The host hears of it only when the
				// callback exists and onCancelled returns false, and nothing is dismissed here.
				if (fragment.accessCallBack != null && !fragment.accessCallBack.onCancelled()) {
					fragment.folderListener.onFolderAccessCancelled(fragment.folder);
				}
			}
		}

		private void dismissAndNotify(FolderLoginProgressDialog fragment) {
			// Closes this dialog and asks the host to close its own progress indicator too.
			fragment.dismissAllowingStateLoss();
			fragment.folderListener.dismissProgress();
		}
	}
}
