/*
 * Headless dialog that moves mails into a folder. newInstance stores the target folder id and the
 * mail ids as arguments, and onConfirm sends a MoveMailEvent. That event reads the arguments back
 * and asks the data manager to move the mails. When the command completes or is cancelled, the
 * event dismisses the dialog with dismissAllowingStateLoss; on completion it also sets RESULT_OK.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;

public class MoveMailDialog extends HeadlessDialogFragment {

	private static class MoveMailEvent extends DialogFragmentAccessEvent {
		protected MoveMailEvent(MoveMailDialog f) {
			super(f);
		}

		@Override
		public void onComplete(Fragment f, AbstractCommand command) {
			dismissAndSetResult((MoveMailDialog) f, command);
		}

		@Override
		public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
			// The keys read here must match the ones written by newInstance, or the move gets a
			// zero folder id and null mail ids.
			Bundle data = ((MoveMailDialog) getFragment()).getArguments();
            long folderIdTo = data.getLong("folderId");
            String[] mailIds = data.getStringArray("mailIds");
            getDataManager().moveMail(accessCallBackHolder, folderIdTo, this, mailIds);
		}

		@Override
		public boolean onCancelled() {
			((MoveMailDialog) getFragment()).dismissAllowingStateLoss();
			return true;
		}
		
		public void dismissAndSetResult(MoveMailDialog dialog, AbstractCommand command) {
			((MoveMailDialog) getFragment()).dismissAllowingStateLoss();
			((MoveMailDialog) getFragment()).setResult(Activity.RESULT_OK);
		}
	}

	@Override
	protected void onConfirm() {
		sendEvent(new MoveMailEvent(this));
	}

	/**
	 * Declared to return BaseMailDialog, which callers such as MoveToBinDialog hold as a
	 * DialogFragment.
	 */
	public static BaseMailDialog newInstance(long folderId, String... mailIds) {
		BaseMailDialog dialog = new MoveMailDialog();
		Bundle args = new Bundle();
		args.putStringArray("mailIds", mailIds);
		args.putLong("folderId", folderId);
		dialog.setArguments(args);
		return dialog;
	}
}
