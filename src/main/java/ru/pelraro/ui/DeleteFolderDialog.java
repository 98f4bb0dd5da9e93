/*
 * Confirmation dialog for deleting a folder. The folder travels in the arguments, and its display
 * name is formatted into the confirmation message. Confirming hands the folder to the ctrl.dialogs
 * DeleteFolderDialog, which is added with this dialog's target fragment and request code so that
 * its result reaches the same receiver.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.ConfirmDialog;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class DeleteFolderDialog extends ConfirmDialog {

	private MailBoxFolder folder;

	public static DeleteFolderDialog newInstance(MailBoxFolder folder) {
		DeleteFolderDialog f = new DeleteFolderDialog();
		f.setArguments(createArguments(folder));
		return f;
	}

	protected static Bundle createArguments(MailBoxFolder folder) {
		Bundle args = createResArgs(R.string.delete_folder, R.string.delete_folder_confirmation);
		args.putSerializable("folder", folder);
		return args;
	}

	@Override
	protected String getMessage() {
		return String.format(super.getMessage(), folder.getName(getActivity()));
	}

	@Override
	protected void onConfirmed() {
		ru.pelraro.ctrl.dialogs.DeleteFolderDialog f = ru.pelraro.ctrl.dialogs.DeleteFolderDialog.newInstance(folder);
		f.setTargetFragment(getTargetFragment(), getTargetRequestCode());
		getFragmentManager().beginTransaction().add(f, "delete_folder_dialog").commitAllowingStateLoss();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// getMessage formats this folder, so it relies on this assignment having run first.
		folder = (MailBoxFolder) getArguments().getSerializable("folder");
	}
}
