/*
 * Asks for confirmation before a folder is emptied. The confirm action reports RESULT_OK to the
 * caller and then opens a FolderCleanDialog for the same folder id, which does the cleaning while
 * showing progress.
 */
package ru.pelraro.ctrl.dialogs;

import com.my.mail.R;

public class CleanFolderDialog extends RepeatableDialogFragment {

    public static CleanFolderDialog newInstance(long folderId) {
        CleanFolderDialog dialog = new CleanFolderDialog();
        dialog.setArguments(createArguments("",
                folderId,
                R.string.mailbox_clean_dialog_text_part_1,
                R.string.mailbox_clean_dialog_text_part_2));
        return dialog;
    }

    @Override
    protected void onAction() {
        sendOkResult();
        final BaseMailDialog dialog = FolderCleanDialog.newInstance(getArguments().getLong("folderId"));
        dialog.show(getFragmentManager(), "clean_folder_dialog_tag");
    }

    @Override
    public boolean shouldShowCheckbox() {
        return false;
    }

    @Override
    boolean isDialogRequired() {
        return true;
    }
}
