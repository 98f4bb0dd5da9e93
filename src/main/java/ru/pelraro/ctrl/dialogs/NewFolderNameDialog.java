/*
 * Dialog for entering the name of a new folder. It rejects empty, taken and whitespace-only names
 * with toasts. For a valid name it closes itself and starts CreateFolderDialog for a new folder of
 * the given account, aimed at the same target fragment with request code 31.
 */
package ru.pelraro.ctrl.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.EditFolderDialog;

public class NewFolderNameDialog extends EditFolderDialog {

    /**
     * The existing folders are copied into an ArrayList, so that a serializable list type is
     * stored in the arguments.
     */
    public static NewFolderNameDialog newInstance(String accountName, List<MailBoxFolder> existFolders) {
        NewFolderNameDialog dialog = new NewFolderNameDialog();
        Bundle bundle = createDialogArguments(R.string.add_folder, 0);
        bundle.putString("account_name", accountName);
        bundle.putSerializable("existFolders", new ArrayList<MailBoxFolder>(existFolders));
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * The checks run in this order. For example, "  " passes the empty check and is checked
     * against the taken names before being found blank, and only then is the field cleared.
     */
    @Override
    protected void onPositiveClick() {
        String name = getEditText().getText().toString();

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getActivity(), R.string.folder_need_input_name, Toast.LENGTH_LONG).show();
        } else if (isNameTaken(name)) {
            Toast.makeText(getActivity(), getString(R.string.folder_name_conflict, name), Toast.LENGTH_LONG).show();
        } else if (name.trim().isEmpty()) {
            getEditText().setText("");
            Toast.makeText(getActivity(), getString(R.string.folder_need_input_name), Toast.LENGTH_LONG).show();
        } else {
            // The name is read from the edit text again here, untrimmed, so the surrounding spaces
            // of a valid name are kept in the new folder.
            dismiss();
            MailBoxFolder newFolder =
                    new MailBoxFolder(getEditText().getText().toString(), -1L);
            newFolder.setAccountName(getArguments().getString("account_name"));
            BaseMailDialog progressDialog = CreateFolderDialog.newInstance(newFolder);
            progressDialog.setTargetFragment(getTargetFragment(), 31);
            getFragmentManager().beginTransaction()
                    .add(progressDialog, "create_folder_dialog").commitAllowingStateLoss();
        }
    }
}
