/*
 * Folder picker for moving mails. The list holds the account's real folders except All Mail, and
 * the current folder is disabled. Choosing Spam opens the spam-marking dialog instead of a move.
 * Any other folder starts MoveMailDialog and, when shown as a dialog, sends the chosen folder id
 * to the target fragment. Either way an optional analytics event records the destination. The
 * folder list is loaded through a data manager action when the dialog is created and again
 * whenever the adapter reports a change.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.FolderMoveAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.uikit.dialog.ErrorDialog;
import ru.pelraro.util.Flurry;

public class MoveMailsDialog extends DataManagerDialog  implements
        MailFoldersAdapter.FoldersChangeListener {

    /**
     * Created in onCreateDialog and filled by onFoldersChanged. It must exist before the
     * folder-loading action runs.
     */
    MailFoldersAdapter adapter;

    public static MoveMailsDialog newInstance(int title, long currentFolderId, String... mailIds) {
        MoveMailsDialog dialog = new MoveMailsDialog();
        dialog.setArguments(createArguments(title, currentFolderId, mailIds));
        return dialog;
    }

    /**
     * The event is given the source folder here and the destination in reportMoveEvent. A null
     * event is still stored, and later skipped.
     */
    public static MoveMailsDialog newInstanceWithEvent(Flurry.QuickActionMoveEvent flurryEvent, int title, long currentFolderId, String... mailIds) {
        MoveMailsDialog dialog = newInstance(title, currentFolderId, mailIds);
        Bundle arguments = dialog.getArguments();
        if (flurryEvent != null) {
            flurryEvent.setFromFolderId(currentFolderId);
        }
        arguments.putSerializable("flurry", flurryEvent);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * onFoldersChanged is called after the adapter is created and attached, so the asynchronous
     * load has a list to fill.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ErrorDialog.AlertDialogBuilder builder = new ErrorDialog.AlertDialogBuilder(getActivity());
        adapter = createAdapter(builder.getContext());
        builder.setTitle(getArguments().getInt("title")).setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onFolderSelected(adapter, which);
                    }
                });
        onFoldersChanged();
        return builder.create().getDialog();
    }

    protected MailFoldersAdapter createAdapter(Context context) {
        return new FolderMoveAdapter(context, getDisabledFolderIds(), this);
    }

    /**
     * Picking Spam sends the mails to MarkSpamDialog with request code 16323 and returns no folder
     * id. Any other folder starts MoveMailDialog with request code 16 and then returns the id. The
     * analytics event is reported in both cases.
     */
    protected void onFolderSelected(MailFoldersAdapter adapter, int which) {
        long selectedFolderId = adapter.getFolder(which).getId();
        if (selectedFolderId == MailBoxFolder.FOLDER_ID_SPAM) {
            MarkSpamDialog spamDialog = MarkSpamDialog.create(getArguments().getStringArray("mailIds"));
            spamDialog.setTargetFragment(getTargetFragment(), 16323);
            getFragmentManager().beginTransaction().add(spamDialog, "MarkSpam").commitAllowingStateLoss();
        } else {
            // This reads from the adapter field rather than the parameter. In this class both
            // refer to the same adapter.
            DialogFragment f = MoveMailDialog.newInstance(
                    this.adapter.getFolder(which).getId(),
                    getArguments().getStringArray("mailIds"));
            f.setTargetFragment(getTargetFragment(), 16);
            getFragmentManager()
                    .beginTransaction()
                    .add(f, "MoveCompleteDialog")
                    .commitAllowingStateLoss();
            returnFolderId(selectedFolderId);
        }
        reportMoveEvent(selectedFolderId);
    }

    /**
     * The current folder is always disabled. For example, if the current folder is Drafts or Sent,
     * the list becomes the current folder plus Spam, so Spam cannot be chosen. From any other
     * folder, only the current folder is disabled.
     */
    protected List<Long> getDisabledFolderIds() {
        List<Long> ids = new ArrayList<>();
        long folderId = getArguments().getLong("currentFolderId");
        ids.add(folderId);
        if (folderId == MailBoxFolder.FOLDER_ID_DRAFTS || folderId == MailBoxFolder.FOLDER_ID_SENT) {
            ids.add((long) MailBoxFolder.FOLDER_ID_SPAM);
        }
        return ids;
    }

    /**
     * The id is sent only when the fragment is shown as a dialog. When embedded, no result goes to
     * the target.
     */
    private void returnFolderId(long selectedFolderId) {
        if (getShowsDialog()) {
            Intent intent = new Intent();
            intent.putExtra("extra_folder_id", selectedFolderId);
            sendResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * Tracks nothing when no event was stored under "flurry".
     */
    private void reportMoveEvent(long toFolderId) {
        Flurry.QuickActionMoveEvent flurryEvent = (Flurry.QuickActionMoveEvent) getArguments().getSerializable("flurry");
        if (flurryEvent != null) {
            flurryEvent.setToFolderId(toFolderId);
            flurryEvent.track();
        }
    }

    /**
     * The key names here are read by onCreateDialog, getDisabledFolderIds, onFolderSelected and
     * the subclasses.
     */
    protected static Bundle createArguments(int title, long currentFolderId, String... mailIds) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putStringArray("mailIds", mailIds);
        args.putLong("currentFolderId", currentFolderId);
        return args;
    }

    /**
     * Also runs when the adapter signals a change, so the list is refreshed with the current real
     * folders.
     */
    @Override
    public void onFoldersChanged() {
        sendAction(new AccessibilityAction() {
            @Override
            public void access(AccessCallBackHolder callback) throws AccessibilityException {
                List<MailBoxFolder> realFolders = getDataManager().getRealFolders(callback);
                adapter.setFolders(excludeAllMail(realFolders));
            }
        });
    }

    /**
     * Builds a new list, leaving the input unchanged. An empty input gives an empty result.
     */
    private List<MailBoxFolder> excludeAllMail(List<MailBoxFolder> folders) {
        List<MailBoxFolder> result = new ArrayList<MailBoxFolder>();
        for (MailBoxFolder f : folders) {
            if (!MailBoxFolder.isAllMail(f)) {
                result.add(f);
            }
        }
        return result;
    }
}
