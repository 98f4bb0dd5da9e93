/*
 * Builds and submits a new mail filter from sender addresses, a target folder and two options.
 * Addresses enter the fromView bubble field from the arguments, from typing or from the address
 * book (request 101). The folder comes from FolderSelectionDialog, which reports back through
 * onActivityResult under request 100. Typing, bubble changes and folder picks re-run
 * updateSaveButton; saving must pass canSave, which validates every address and snapshots them
 * into selectedEmails before buildParameters feeds a CreateFilterDialog. That dialog's OK result
 * under request 103 finishes the activity, and folderId plus the address list survive recreation
 * through the saved-instance Bundle.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ctrl.dialogs.BaseMailDialog;
import ru.pelraro.ctrl.dialogs.CreateFilterDialog;
import ru.pelraro.ctrl.dialogs.MoveMailsDialog;
import ru.pelraro.fragments.adapter.FolderMoveLoaderAdapter;
import ru.pelraro.fragments.adapter.MailFoldersAdapter;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.StringPair;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.view.letterview.EditableLetterView;

public class NewFilterFragment extends AbstractAccessFragment {

    /**
     * FOLDER_NULL means no folder has been chosen yet; canSave refuses to save while it holds.
     */
    private long folderId = MailBoxFolder.FOLDER_NULL;

    private CompoundLetterView fromView;

    private CheckBox markAsReadBox;
    private CheckBox applyToInboxBox;
    private TextView folderView;
    private Toolbar toolbar;
    /**
     * Addresses handed to buildParameters; filled by addFromEmails and replaced by validateEmails
     * on each save attempt that reaches it, so saving uses the addresses shown at that moment.
     */
    private List<String> selectedEmails;

    protected Toolbar getToolbar() {
        return toolbar;
    }

    private final CompoundLetterView.Listener addressPickListener = new CompoundLetterView.Listener() {
        @Override
        public void onAddClick() {
            // Request code 101 is handled in onActivityResult, which adds the returned
            // contact_email as a bubble.
            Intent intent = new Intent(getActivity(), AddressBookActivity.class);
            // 101: contact picked from the address book
            startActivityForResult(intent, 101);
        }
    };

    private final View.OnClickListener moveToClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogFragment dialog = FolderSelectionDialog.newInstance(getArguments().getString("account_name"));
            // 100: target folder picked
            dialog.setTargetFragment(NewFilterFragment.this, 100);
            // commitAllowingStateLoss lets the dialog be added even after the fragment's state was
            // saved, at the cost of the dialog possibly not being restored.
            getFragmentManager().beginTransaction().add(dialog, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
        }
    };

    /**
     * Clicking anywhere on the row container flips the checkbox, so the whole row works as its
     * toggle.
     */
    private final View.OnClickListener markAsReadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            markAsReadBox.setChecked(!markAsReadBox.isChecked());
        }
    };

    private final View.OnClickListener applyToMessagesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            applyToInboxBox.setChecked(!applyToInboxBox.isChecked());
        }
    };

    private final EditableLetterView.ResetListener letterClearListener = new EditableLetterView.ResetListener() {
        @Override
        public void onTextReset() {
            updateFromField();
        }
    };

    /**
     * Before Jelly Bean, the hint is set by hand and shown only while there are no bubbles. On
     * later versions, an empty field with no bubbles is reset to "" with the compound view's own
     * watcher detached, so only fromTextWatcher sees the change and re-runs updateSaveButton.
     */
    private void updateFromField() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            if (fromView.getBubbleCount() == 0) {
                fromView.getEditText().setHint(getString(R.string.filter_from_hint));
            } else {
                fromView.getEditText().setHint(null);
            }
        } else if (fromView.getBubbleCount() == 0 && TextUtils.isEmpty(fromView.getEditText().getText())) {
            fromView.getEditText().removeTextChangedListener(fromView.getTextWatcher());
            fromView.getEditText().setText("");
            fromView.getEditText().addTextChangedListener(fromView.getTextWatcher());
        }
    }

    private TextWatcher fromTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every edit re-checks whether the save item should be enabled.
            updateSaveButton();
        }
    };

    private EditableLetterView.ChangedListener letterChangeListener = new EditableLetterView.ChangedListener() {
        @Override
        public void onChanged() {
            // The save state is refreshed before the hint logic, since a bubble change can both
            // enable saving and empty the field.
            updateSaveButton();
            updateFromField();
        }
    };

    /**
     * fromEmails may be null or hold invalid addresses; addFromEmails drops the invalid ones.
     */
    public static Fragment newInstance(String accountName, String[] fromEmails) {
        Fragment fragment = new NewFilterFragment();
        Bundle args = new Bundle();
        args.putString("account_name", accountName);
        args.putStringArray("from_emails", fromEmails);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reuses the MoveMailsDialog folder list, but instead of moving mails it returns the picked
     * folder id and name to the target fragment by calling its onActivityResult directly with
     * RESULT_OK.
     */
    public static class FolderSelectionDialog extends MoveMailsDialog {

        public static MoveMailsDialog newInstance(String accountName) {
            MoveMailsDialog dialog = new FolderSelectionDialog();
            Bundle args = createArguments(R.string.action_move_to_folder, 0L, "");
            args.putString("extra_account_name", accountName);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        protected MailFoldersAdapter createAdapter(Context context) {
            return new FolderMoveLoaderAdapter(context, getDisabledFolderIds(), getArguments().getString("extra_account_name"), this);
        }

        @Override
        protected void onFolderSelected(MailFoldersAdapter adapter, int position) {
            // With no target fragment set, the selection is ignored.
            if (getTargetFragment() != null) {
                Intent data = new Intent();
                data.putExtra("folderId", adapter.getFolder(position).getId());
                data.putExtra("folderName", adapter.getFolder(position).getName(getActivity()));
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_filter, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // The toolbar menu must exist before updateSaveButton runs, which first happens in
        // onViewCreated.
        setupToolbar();

        fromView = (CompoundLetterView) view.findViewById(R.id.from);
        fromView.setAddressAdapter(new AddressbookAutoCompleteAdapter(getActivity()));
        fromView.setChangedListener(addressPickListener);
        fromView.setChangedListener(letterChangeListener);
        fromView.getEditText().addTextChangedListener(fromTextWatcher);
        fromView.setResetListener(letterClearListener);

        view.findViewById(R.id.moveTo).setOnClickListener(moveToClickListener);
        folderView = (TextView) view.findViewById(R.id.folder);
        markAsReadBox = (CheckBox) view.findViewById(R.id.mark_as_read);
        applyToInboxBox = (CheckBox) view.findViewById(R.id.apply_to_inbox);
        view.findViewById(R.id.mark_as_read_container).setOnClickListener(markAsReadClickListener);
        view.findViewById(R.id.apply_to_messages_container).setOnClickListener(applyToMessagesClickListener);

        // Arguments are read on every view creation, including recreation; restoreState then adds
        // the saved addresses and folder on top.
        String[] fromEmails = getArguments().getStringArray("from_emails");
        if (fromEmails != null && fromEmails.length > 0) {
            addFromEmails(fromEmails);
        }
        restoreState(savedInstanceState);
        return view;
    }

    protected void setupToolbar() {
        toolbar.setTitle(R.string.add_filter);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Clearing the menu first keeps repeated setupToolbar calls from stacking duplicate items.
        toolbar.getMenu().clear();
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean result = false;
                if (menuItem.getItemId() == R.id.toolbar_action_save_filter) {
                    saveFilter();
                    result = true;
                }
                return result;
            }
        });
        toolbar.inflateMenu(R.menu.filter_new);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first save-state check runs after preselected and restored values are in place.
        updateSaveButton();
    }

    /**
     * Stricter than isFormValid: it also needs a real folderId and well-formed addresses.
     * validateEmails runs last, so its toast and the selectedEmails refresh happen only when the
     * other two checks pass.
     */
    private boolean canSave() {
        return !fromView.isEmpty() && folderId != MailBoxFolder.FOLDER_NULL && validateEmails();
    }

    private boolean validateEmails() {
        List<String> emails = fromView.getEmails();
        for (String email : emails) {
            if (!NetworkUtils.isValidEmail(email)) {
                Toast.makeText(getActivity(),
                        getString(R.string.invalid_email, email),
                        Toast.LENGTH_SHORT
                ).show();
                return false;
            }
        }
        selectedEmails = new ArrayList<String>();
        selectedEmails.addAll(emails);
        return true;
    }

    private void addFromEmails(String[] preselectedEmails) {
        // Replaces any earlier list; invalid preselected addresses are skipped without a message.
        selectedEmails = new ArrayList<String>();
        for (String email : preselectedEmails) {
            if (NetworkUtils.isValidEmail(email)) {
                selectedEmails.add(email);
                fromView.addItem(new StringPair(email));
            }
        }
    }

    protected void restoreState(Bundle savedInstanceState) {
        // A null bundle means a fresh start, so nothing is restored.
        if (savedInstanceState != null) {
            restoreFolder(savedInstanceState);
            restoreFromEmails(savedInstanceState);
        }
    }

    private void restoreFolder(Bundle savedInstanceState) {
        // The name is looked up by id first; the saved display text is used only when that lookup
        // returns null.
        folderId = savedInstanceState.getLong("folder_id");
        String folderName = MailBoxFolder.getName(getActivity(), folderId);
        folderView.setText(folderName != null ? folderName : savedInstanceState.getString("folder_name"));
    }

    private void restoreFromEmails(Bundle savedInstanceState) {
        ArrayList<String> fromEmails = savedInstanceState.getStringArrayList("from_emails");
        for (String fromEmail : fromEmails) {
            fromView.addItem(new StringPair(fromEmail));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("folder_id", folderId);
        outState.putString("folder_name", folderView.getText().toString());
        // The same key is read back by restoreFromEmails.
        outState.putStringArrayList("from_emails", fromView.getEmails());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == 100) {
                    // A missing extra resets folderId to FOLDER_NULL, which blocks saving.
                    folderId = data.getLongExtra("folderId", MailBoxFolder.FOLDER_NULL);
                    folderView.setText(data.getStringExtra("folderName"));
                    updateSaveButton();
                } else if (requestCode == 101) {
                    String email = data.getStringExtra("contact_email");
                    if (!TextUtils.isEmpty(email)) {
                        fromView.addItem(new StringPair(email));
                    }
                }
            }
            // 103: the save progress dialog has finished
            if (requestCode == 103) {
                getActivity().finish();
            }
        }
    }

    protected void updateSaveButton() {
        // Relies on the menu inflated in setupToolbar; findItem would return null before that.
        getToolbar().getMenu().findItem(R.id.toolbar_action_save_filter).setEnabled(isFormValid());
    }

    protected boolean isFormValid() {
        // Checks only that a folder name is shown and that at least one address exists, so the
        // save item can be enabled while canSave still rejects a malformed address.
        return !TextUtils.isEmpty(folderView.getText()) && fromView.getEmails().size() != 0;
    }

    protected void showProgressDialog() {
        String accountName = getArguments().getString("account_name");
        BaseMailDialog dialog = CreateFilterDialog.newInstance(buildParameters(), accountName);
        // Request code 103 routes the dialog's result to onActivityResult, which closes the
        // activity.
        dialog.setTargetFragment(this, 103);
        dialog.show(getFragmentManager(), "progress_dialog");
    }

    protected void saveFilter() {
        if (canSave()) {
            // Analytics are logged before the dialog runs, whatever the save's outcome.
            reportSave();
            showProgressDialog();
        }
    }

    private void reportSave() {
        logFilterCreated();
        if (markAsReadBox.isChecked()) {
            Flurry.logFiltersMarkAsRead();
        }
        if (applyToInboxBox.isChecked()) {
            Flurry.logFiltersApplyToAll();
        }
    }

    /**
     * Subclasses can override this to log a different event; the option events in reportSave stay
     * the same.
     */
    protected void logFilterCreated() {
        Flurry.logFiltersAdd();
    }

    /**
     * Uses selectedEmails as left by validateEmails, so it should only be called after canSave has
     * returned true, as saveFilter ensures.
     */
    protected FilterParameters buildParameters() {
        FilterParameters.Builder paramsBuilder = new FilterParameters.Builder();
        paramsBuilder.withNames(selectedEmails)
                .withFolderId(folderId)
                .withMarkAsRead(markAsReadBox.isChecked());
        if (applyToInboxBox.isChecked()) {
            // When apply-to-inbox is unchecked, withIds is not called at all.
            paramsBuilder.withIds(new Long[]{0L});
        }
        return paramsBuilder.build();
    }

    protected CompoundLetterView getFromView() {
        return fromView;
    }

    protected CheckBox getMarkAsReadBox() {
        return markAsReadBox;
    }

    protected TextView getFolderView() {
        return folderView;
    }

    /**
     * Sets only the field; folderView and the save item are not updated.
     */
    protected void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    protected boolean isApplyToInbox() {
        return applyToInboxBox.isChecked();
    }
}
