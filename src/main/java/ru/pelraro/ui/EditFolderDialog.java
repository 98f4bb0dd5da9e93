/*
 * Rename dialog for a folder. It prefills the current name and checks the new one against the
 * other folders. On success it sets the name on the folder and opens RenameFolderDialog, with
 * request code 35, aimed at the target fragment. The positive button is rewired once the dialog is
 * shown, so each click on it runs onPositiveClick, which calls dismiss() only on the
 * unchanged-name and success paths.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ctrl.dialogs.InputDialog;
import ru.pelraro.ctrl.dialogs.RenameFolderDialog;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.uikit.dialog.ErrorDialog;

public class EditFolderDialog extends InputDialog {

	private MailBoxFolder folder;
	private ArrayList<MailBoxFolder> existingFolders;

	public static EditFolderDialog newInstance(MailBoxFolder folder, List<MailBoxFolder> existFolders) {
		EditFolderDialog f = new EditFolderDialog();
		f.setArguments(createArguments(folder, existFolders));
		return f;
	}

	protected static Bundle createArguments(MailBoxFolder folder, List<MailBoxFolder> existFolders) {
		Bundle args = createDialogArguments(R.string.edit_folder, 0);
		if (folder != null) {
			args.putSerializable("folder", folder);
			// Both keys are set only for a non-null folder. The list is copied into an ArrayList
			// so it can be stored as Serializable and read back as that type in onAttach.
			args.putSerializable("existFolders", new ArrayList<MailBoxFolder>(existFolders));
		}
		return args;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		folder = (MailBoxFolder) getArguments().getSerializable("folder");
		existingFolders = (ArrayList<MailBoxFolder>) getArguments().getSerializable("existFolders");
	}

	@Override
	protected View createContentView(LayoutInflater inflater) {
		View v = super.createContentView(inflater);
		getEditText().setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
		getEditText().setSingleLine(true);

		if (folder != null) {
			String text = folder.getName(getActivity());
			getEditText().setText(text);
			// The cursor goes to the end of the prefilled name, so typing appends to it.
			getEditText().setSelection(text.length());
		}
		return v;
	}

	@Override
	protected void onPositiveClick() {
		String newName = getEditText().getText().toString();
		// Checks run in this order: empty input, unchanged name (case-sensitive, closes without
		// renaming), taken name (case-insensitive), then whitespace only. A name of three spaces
		// reaches the trim check only if no folder already has exactly that name; the field is
		// then cleared and the need-name toast is shown.
		if (TextUtils.isEmpty(newName)) {
			Toast.makeText(getActivity(), R.string.folder_need_input_name, Toast.LENGTH_LONG).show();
		} else if (folder.getName().equals(newName)) {
			dismiss();
		} else if (isNameTaken(newName)) {
			Toast.makeText(getActivity(), getString(R.string.folder_name_conflict, newName), Toast.LENGTH_LONG).show();
		} else if (newName.trim().isEmpty()) {
		    getEditText().setText("");
		    Toast.makeText(getActivity(), getString(R.string.folder_need_input_name), Toast.LENGTH_LONG).show();
		} else {
			// The dialog is dismissed first, then the name is set on the folder read from the
			// arguments, and that folder is passed to RenameFolderDialog.
			dismiss();
			folder.setName(newName);
			RenameFolderDialog f = RenameFolderDialog.newInstance(folder);
			f.setTargetFragment(getTargetFragment(), 35);
			getFragmentManager().beginTransaction().add(f, "rename_folder_dialog").commitAllowingStateLoss();
		}
	}

	/**
	 * Names are matched ignoring case, so "Work" conflicts with "work". If the list holds this
	 * folder too, a case-only rename such as "Work" to "WORK" is reported as taken.
	 */
	protected boolean isNameTaken(String newName) {
		for (MailBoxFolder existingFolder : existingFolders) {
			if (existingFolder.getName().equalsIgnoreCase(newName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final FragmentActivity context = getActivity();
		ErrorDialog.AlertDialogBuilder builder = new ErrorDialog.AlertDialogBuilder(context);
		builder.setTitle(getTitle()).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onPositiveClick();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onNegativeClick();
			}
		}).setCancelable(true).setView(createContentView(LayoutInflater.from(builder.getContext())));
		ErrorDialog dialog = builder.create();
		return setupDialog(dialog);
	}

	private Dialog setupDialog(final ErrorDialog dialog) {
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The button's click listener is replaced after show, so clicks call
				// onPositiveClick directly and dismissal is left to it.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onPositiveClick();
					}
				});
			}
		});

		return dialog.getDialog();
	}
}
