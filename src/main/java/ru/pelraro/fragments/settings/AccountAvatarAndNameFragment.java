/*
 * Lists every mail account with its avatar and first and last name, and lets the user change
 * either. Taps go out as dialogs or activities, and each answer comes back to onActivityResult
 * under its own request code. For an avatar, a chosen photo action yields a file path or URI,
 * which is cropped and then uploaded through an AvatarUploadEvent with a progress dialog. For a
 * name, the new value is written to AccountManager user data at once and then sent in a
 * NameChangeEvent, and the old value is restored if the server fails. The event classes are static
 * and reach the fragment only through getFragment or a passed reference.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.my.mail.R;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.ChangeNameDialog;
import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.ChangeAvatarFlowCommand;
import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.IntentProcessor;
import ru.pelraro.share.attach.AttachmentsFromIntentReader;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;
import ru.pelraro.widget.FileSendingProgressDialog;

@Log.LogConfig(level = Log.Level.D, tag = "AccountAvatarAndNameFragment")
public class AccountAvatarAndNameFragment extends AbstractAccessFragment implements AttachmentListener {

    private static final Log LOG = Log.forClass(AccountAvatarAndNameFragment.class);

    /**
     * Request code for CropAvatarActivity; its result carries the path of the cropped image, which
     * is the file that gets uploaded.
     */
    private static final int REQUEST_CROP_AVATAR = 39;

    /**
     * The result for this code carries no path; the path comes from avatarPath, which
     * onFilePathReady set earlier.
     */
    private static final int REQUEST_CODE_CAMERA = 11;
    /**
     * Target request code of the photo-action dialog; its result names the chosen action and the
     * account it applies to.
     */
    private static final int CHOOSE_PICTURE = 13;
    /**
     * Its result intent is parsed by handleIncomingFiles into file paths or URIs.
     */
    private static final int REQUEST_CODE_DOCUMENT = 14;

    /**
     * Local store for each account's first and last name, kept as user data under the keys
     * account_key_first_name and account_key_last_name.
     */
    private AccountManager accountManager;

    private AvatarAccountsAdapter accountsAdapter;

    /**
     * Null whenever no dialog is showing; showProgress replaces it and dismissProgress clears it,
     * and updateProgress relies on that null check.
     */
    protected ProgressDialog progressDialog;

    /**
     * Account whose avatar is being changed, set when a photo action is chosen. It is saved in the
     * instance state, so the crop result still finds its login if the fragment is recreated while
     * the picker or cropper is open. sendAvatar needs it to be non-null.
     */
    private MailboxProfile profile;
    /**
     * Set by onFilePathReady and consumed only when the REQUEST_CODE_CAMERA result arrives. It
     * is not saved in the instance state.
     */
    private String avatarPath;
    protected CommonDataManager dataManager;

    @Override
    public void onFilePathReady(String path) {
        this.avatarPath = path;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
        accountManager = AccountManager.get(getActivity());
        // Refreshes every account's user data from the server. When that finishes, the list is
        // redrawn.
        loadAccounts();
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            profile = (MailboxProfile) savedInstanceState.getSerializable("state_profile");
        }
        Flurry.logNameAvatarView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_avatar_name_fragment, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.name_and_avatar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation closes the whole host activity rather than popping this
                // fragment.
                getActivity().finish();
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.accounts_list);
        View footer = ChooseAccountActivity.createFooterView(getActivity(), getString(R.string.change_avatar_label), 0);
        setupAccountsList(listView, footer);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("state_profile", profile);
    }

    private void setupAccountsList(ListView accountsList, View footerView) {
        // The adapter's listener routes the three kinds of tap: the avatar opens the photo picker,
        // and each name opens a name dialog with its own request code.
        accountsAdapter = new AvatarAccountsAdapter(getActivity(), dataManager.getAccounts());
        accountsAdapter.setListener(new AvatarAccountsAdapter.ProfileActionListener() {
            @Override
            public void onAvatarClick(MailboxProfile profile) {
                showAvatarPicker(profile);
            }

            @Override
            public void onFirstNameClick(MailboxProfile profile, String name) {
                // Request code 37 marks the first-name dialog and 38 the last-name dialog;
                // onNameDialogResult tells them apart by this code.
                showChangeNameDialog(R.string.first_name_title, profile, name, 37,
                        new NameValidator(getActivity()));
            }

            @Override
            public void onLastNameClick(MailboxProfile profile, String surname) {
                showChangeNameDialog(R.string.last_name_title, profile, surname, 38,
                        new SurnameValidator(getActivity()));
            }
        });
        accountsList.addFooterView(footerView);
        accountsList.setAdapter(accountsAdapter);
    }

    private void showChangeNameDialog(int titleResId, MailboxProfile profile, String name, final int requestCode,
                                      final UserDataValidator validator) {
        // A null name is passed as an empty string. With the target fragment set, the dialog's
        // result returns to onActivityResult under requestCode.
        ChangeNameDialog fragment = ChangeNameDialog.newInstance(titleResId, profile.getLogin(), name == null ? "" : name, validator);
        fragment.setTargetFragment(this, requestCode);
        fragment.show(getFragmentManager(), "tag_change_name_dialog");
    }

    private void refreshAccountsList() {
        // Event completions can arrive after the fragment has been detached; then there is no list
        // to redraw.
        if (isAdded()) {
            accountsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Together with hasFrontCamera, this decides which actions ChoosePhotoActions offers in the
     * picker.
     */
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasFrontCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    private void showAvatarPicker(MailboxProfile profile) {
        ProfileActionsDialog dialog = ProfileActionsDialog.newInstance(R.string.mapp_choose_photo, profile, ChoosePhotoActions.getAvailableActions(hasCamera(getActivity()), hasFrontCamera(getActivity())));
        dialog.setTargetFragment(this, CHOOSE_PICTURE);
        // commitAllowingStateLoss lets the picker be added even after the state has been saved, at
        // the cost of the dialog not being restored in that case.
        getFragmentManager().beginTransaction().add(dialog, "TAG_SELECT_AVATAR_COURCE").commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 11, 13, 14, 36, 37, 38 and 39 are all distinct, so at most one of these
        // branches runs for a given result.
        if (requestCode == CHOOSE_PICTURE && resultCode == Activity.RESULT_OK) {
            onPhotoActionChosen((ChoosePhotoActions) data.getSerializableExtra("extra_item_click_action"),
                    (MailboxProfile) data.getSerializableExtra("EXTRA_PROFILE"));
        }
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            // avatarPath is not saved in the instance state, so after recreation it may be null
            // here.
            onFileSelected(avatarPath);
        }
        if (requestCode == 36 && resultCode == Activity.RESULT_OK) {
            // Only the first path of the set is used. Because a HashSet has no order, with two
            // files either one may be picked.
            HashSet<String> files = (HashSet<String>) data.getSerializableExtra("EXT_FILE_SET");
            if (files != null && files.size() > 0) {
                onFileSelected(files.iterator().next());
            }
        }
        if (requestCode == REQUEST_CODE_DOCUMENT && resultCode == Activity.RESULT_OK) {
            // This fragment is the listener, so each readable attachment goes straight on to the
            // cropper.
            handleIncomingFiles(data, getActivity(), this);
        }
        if (requestCode == REQUEST_CROP_AVATAR && resultCode == Activity.RESULT_OK) {
            String resultPath = data.getStringExtra("extra_file_path");
            // A missing or empty path from the cropper counts as failure, and nothing is uploaded.
            if (!TextUtils.isEmpty(resultPath)) {
                sendAvatar(resultPath);
            } else {
                Toast.makeText(getActivity(), R.string.avatar_operation_fail, Toast.LENGTH_SHORT).show();
            }
        }
        if ((requestCode == 37 || requestCode == 38)
                && resultCode == Activity.RESULT_OK) {
            onNameDialogResult(requestCode, data);
        }
    }

    /**
     * Without a network nothing is stored. With one, the local value is written first so the list
     * shows it at once, and the server call follows; onNameChangeResult restores the previous
     * value if that call fails.
     */
    private void onNameDialogResult(int requestCode, Intent data) {
        String login = data.getStringExtra("arg_login");
        String name = data.getStringExtra("arg_name");
        String previousName = data.getStringExtra("arg_prev_name");
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getActivity());
        if (isNetworkAvailable) {
            if (requestCode == 37) {
                setAccountUserData(login, "account_key_first_name", name);
                saveNameChange(login, name, previousName);
            } else {
                setAccountUserData(login, "account_key_last_name", name);
                saveSurnameChange(login, name, previousName);
            }
            refreshAccountsList();
        } else {
            Toast.makeText(getActivity(), R.string.changing_name_operation_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, so other screens can reuse it with their own listener. An entry with a file path
     * goes to onFileSelected; otherwise an entry with a URI goes to onFileSelectedWithSize along
     * with its size. Entries with neither are skipped.
     */
    public static void handleIncomingFiles(Intent data, Context context, AttachmentListener listener) {
        IntentProcessor reader = AttachmentsFromIntentReader.createProcessor(context);
        Collection<MailAttacheEntry> attachments = reader.parseIntent(data).getAttachments();
        for (MailAttacheEntry entry : attachments) {
            if (!TextUtils.isEmpty(entry.getFilePath())) {
                listener.onFileSelected(entry.getFilePath());
            } else if (!TextUtils.isEmpty(entry.getUri())) {
                listener.onFileSelectedWithSize(entry.getUri(), entry.getFileSizeInBytes());
            }
        }
    }


    @Override
    public void onFileSelected(String path) {
        FileInputStreamWrapper streamWrapper = new FileInputStreamWrapper(path);
        startAvatarCrop(streamWrapper);
    }

    @Override
    public void onFileSelectedWithSize(String uri, long fileSizeInBytes) {
        UriInputStreamWrapper streamWrapper = new UriInputStreamWrapper(uri, fileSizeInBytes);
        startAvatarCrop(streamWrapper);
    }

    private void startAvatarCrop(InputStreamWrapper streamWrapper) {
        // Both kinds of source, a file path or a URI, are wrapped as InputStreamWrapper so the
        // cropper can read either one the same way.
        final Intent cropIntent = new Intent(getActivity(), CropAvatarActivity.class);
        cropIntent.putExtra("extra_input_stream_wrapper", streamWrapper);
        startActivityForResult(cropIntent, REQUEST_CROP_AVATAR);
    }

    /**
     * No network shows a toast and drops the upload. Otherwise the login comes from profile, which
     * must already be set.
     */
    void sendAvatar(String newAvatarPath) {
        boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(getActivity());
        if (!isNetworkAvailable) {
            Toast.makeText(getActivity(), R.string.send_avatar_restore_inet, Toast.LENGTH_SHORT).show();
        } else {
            sendEvent(new AvatarUploadEvent(this, profile.getLogin(), newAvatarPath));
        }
    }

    /**
     * The upload event, static so it holds the fragment only through its base class and
     * progressHandler. newName holds the cropped avatar's file path, not a name. Progress is
     * routed through the handler, which drops updates while no fragment is attached.
     */
    private static class AvatarUploadEvent extends FragmentAccessEvent {
        private final String login;
        private final String newName;
        private final AvatarProgressHandler progressHandler;

        protected AvatarUploadEvent(AccountAvatarAndNameFragment fragment, final String login, final String avatarPath) {
            super(fragment);
            progressHandler = new AvatarProgressHandler(fragment);
            this.login = login;
            newName = avatarPath;
        }

        @Override
        public void onAttach(Fragment fragment) {
            // Re-attaching the event also re-attaches the progress handler, so a recreated
            // fragment keeps receiving progress.
            attachProgress((AccountAvatarAndNameFragment) fragment);
        }

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            onAvatarSendComplete((AccountAvatarAndNameFragment) fragment, cmd);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The returned Cancelable is bound to the progress dialog's cancel button.
            Cancelable result = getDataManager().startSendingAvatarImage(login, holder, newName, progressHandler, this);
            Resources resources = getFragment().getResources();
            ((AccountAvatarAndNameFragment) getFragment()).showProgress(resources.getText(R.string.mailbox_sending_avatar), result);
        }

        /**
         * Reads the fragment from getFragment rather than the parameter, and casts cmd to
         * ChangeAvatarFlowCommand.
         */
        public void onAvatarSendComplete(AccountAvatarAndNameFragment fragment, AbstractCommand cmd) {
            ((AccountAvatarAndNameFragment) getFragment()).handleAvatarResult((ChangeAvatarFlowCommand) cmd);
        }

        public void attachProgress(AccountAvatarAndNameFragment fragment) {
            super.onAttach(fragment);
            progressHandler.attachFragment(fragment);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            progressHandler.onDetach();
        }
    }

    /**
     * Carries both names, new and previous, so the fragment can roll back the local copy if the
     * server rejects the change.
     */
    private static class NameChangeEvent extends FragmentAccessEvent {
        private final NameChangeData nameData;

        protected NameChangeEvent(AccountAvatarAndNameFragment fragment, NameChangeData data) {
            super(fragment);
            nameData = data;
        }

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            onNameChangeComplete((AccountAvatarAndNameFragment) fragment, cmd);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManager().changeName(nameData.getLogin(), holder, nameData.getFirstName(), nameData.getLastName(), this);
        }

        public void onNameChangeComplete(AccountAvatarAndNameFragment fragment, AbstractCommand cmd) {
            ((AccountAvatarAndNameFragment) getFragment()).onNameChangeResult(nameData, cmd);
        }
    }

    /**
     * Used as the callback for one refreshUserData request per account; each completion redraws
     * the list.
     */
    private static class AccountsRefreshEvent extends FragmentAccessEvent {

        protected AccountsRefreshEvent(AccountAvatarAndNameFragment fragment) {
            super(fragment);
        }

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            onRefreshComplete((AccountAvatarAndNameFragment) fragment, cmd);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            for (MailboxProfile profile : getDataManager().getAccounts()) {
                getDataManager().refreshUserData(new BaseMailboxContext(profile), this);
            }
        }

        public void onRefreshComplete(AccountAvatarAndNameFragment fragment, AbstractCommand cmd) {
            ((AccountAvatarAndNameFragment) getFragment()).refreshAccountsList();
        }
    }

    /**
     * The server call takes both names, so the unchanged last name is read from AccountManager and
     * passed as both the new and the previous value. For example, changing the first name from Ann
     * to Anna while the last name is Lee gives first=Anna, prevFirst=Ann, last=Lee, prevLast=Lee,
     * and a rollback restores Ann and Lee.
     */
    private void saveNameChange(String login, String firstName, String previousFirstName) {
        String lastName = getAccountUserData(login, "account_key_last_name");
        submitNameChange(login, firstName, previousFirstName, lastName, lastName);
    }

    /**
     * Mirror of saveNameChange: the stored first name is passed as both the new and the previous
     * first name.
     */
    private void saveSurnameChange(String login, String lastName, String previousLastName) {
        String firstName = getAccountUserData(login, "account_key_first_name");
        submitNameChange(login, firstName, firstName, lastName, previousLastName);
    }

    private void submitNameChange(String login, String firstName, String previousFirstName, String lastName, String previousLastName) {
        NameChangeData nameData = new NameChangeData();
        nameData.setLogin(login);
        nameData.setFirstName(firstName);
        nameData.setLastName(lastName);
        nameData.setPreviousFirstName(previousFirstName);
        nameData.setPreviousLastName(previousLastName);
        sendEvent(new NameChangeEvent(this, nameData));
    }

    private void onNameChangeResult(NameChangeData nameData, AbstractCommand command) {
        // On failure, each non-null new name has its previous value written back, an error toast
        // is shown if the fragment is still added, and the result is logged.
        if (!ServerCommandBase.statusOK(command.getResult())) {
            // roll back the locally stored names
            if (nameData.getFirstName() != null) {
                setAccountUserData(nameData.getLogin(), "account_key_first_name", nameData.getPreviousFirstName());
            }
            if (nameData.getLastName() != null) {
                setAccountUserData(nameData.getLogin(), "account_key_last_name", nameData.getPreviousLastName());
            }
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
            }
            Flurry.logNameSendNameError(String.valueOf(command.getResult()));
        } else {
            refreshAccountsList();
            // The first name is checked first, so whenever it is non-null the change is logged as
            // a first-name change.
            if (nameData.getFirstName() != null) {
                Flurry.logNameFirstNameChanged();
            } else if (nameData.getLastName() != null) {
                Flurry.logNameLastNameChanged();
            }
        }
    }

    private void setAccountUserData(String login, String key, String data) {
        // The Account is rebuilt from the login and the app's fixed account type, so it must match
        // how the accounts were registered.
        Account account = new Account(login, "com.my.mail");
        accountManager.setUserData(account, key, data);
    }

    private String getAccountUserData(String login, String key) {
        Account account = new Account(login, "com.my.mail");
        return accountManager.getUserData(account, key);
    }

    private void onPhotoActionChosen(ChoosePhotoActions itemClickAction, MailboxProfile accProfile) {
        // Stored before the action runs, so the later camera, document and crop results all upload
        // for this account.
        profile = accProfile;
        itemClickAction.perform(this, this);
    }

    private void loadAccounts() {
        sendEvent(new AccountsRefreshEvent(this));
    }


    /**
     * Holds the new names alongside the previous ones; the previous values are what a failed
     * change restores.
     */
    private static class NameChangeData implements Serializable {
        private String login;
        private String firstName;
        private String lastName;
        private String previousFirstName;
        private String previousLastName;

        public void setLogin(String login) {
            this.login = login;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getLogin() {
            return login;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getPreviousFirstName() {
            return previousFirstName;
        }

        public void setPreviousFirstName(String previousFirstName) {
            this.previousFirstName = previousFirstName;
        }

        public String getPreviousLastName() {
            return previousLastName;
        }

        public void setPreviousLastName(String previousLastName) {
            this.previousLastName = previousLastName;
        }
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Any dialog already showing is dismissed first, so only one progress dialog exists at a time.
     */
    private void showProgress(CharSequence message, final Cancelable command) {
        if (progressDialog != null) {
            dismissProgress();
        }
        progressDialog = new FileSendingProgressDialog(getActivity(), message.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                command.cancel();
            }
        });
        progressDialog.show();
    }

    private void updateProgress(long current, long total) {
        if (progressDialog != null) {
            // The byte counts are narrowed to int, so totals are expected to fit in int range.
            progressDialog.setMaxProgress((int) total);
            progressDialog.setCurrentProgress((int) current);
        }
    }

    private void onAvatarSent() {
        dismissProgress();
        refreshAccountsList();
        Flurry.logNameAvatarChanged();
    }

    /**
     * Three cases: a known error code shows that code's own message; an OptionalResult is treated
     * as a timeout; any other result shows the generic failure and logs its class name, or
     * "Undefined" when there is no result.
     */
    private void handleAvatarError(ChangeAvatarFlowCommand changeAvatarCmd) {
        dismissProgress();
        if (changeAvatarCmd.getErrorCode() != null) {
            int errorResId = changeAvatarCmd.getErrorCode().getErrorMessage();
            Toast.makeText(getActivity(), errorResId, Toast.LENGTH_SHORT).show();
            Flurry.logNameSendAvatarError(changeAvatarCmd.getErrorCode().name());
        } else {
            if (changeAvatarCmd.getResult() instanceof CommandResult.OptionalResult) {
                Toast.makeText(getActivity(), R.string.avatar_operation_timeout, Toast.LENGTH_SHORT).show();
                Flurry.logNameSendAvatarError("connection timeout");
            } else {
                Toast.makeText(getActivity(), R.string.avatar_operation_fail, Toast.LENGTH_SHORT).show();
                Flurry.logNameSendAvatarError(changeAvatarCmd.getResult() != null ? changeAvatarCmd.getResult().getClass().getSimpleName() : "Undefined");
            }
        }
    }

    private void handleAvatarResult(ChangeAvatarFlowCommand changeAvatarCmd) {
        if (changeAvatarCmd.statusOK()) {
            onAvatarSent();
        } else {
            handleAvatarError(changeAvatarCmd);
        }
    }

    /**
     * The fragment reference is transient, so it is left out when this handler is serialized. It
     * stays null between onDetach and the next onAttach, and progress that arrives meanwhile is
     * dropped.
     */
    protected static class AvatarProgressHandler extends ProgressDetachable {

        private transient AccountAvatarAndNameFragment fragment;

        public AvatarProgressHandler(AccountAvatarAndNameFragment fragment) {
            this.fragment = fragment;
        }

        protected void showAvatarProgress(ChangeAvatarCommand.Progress progress) {
            // The fragment can still be set after its activity is gone, so the activity is checked
            // as well.
            if (fragment != null && fragment.getActivity() != null) {
                fragment.updateProgress(progress.getCurrent(), progress.getTotal());
            }
        }

        @Override
        protected void handleProgress(Object progressObject) {
            // Expects only ChangeAvatarCommand.Progress objects; any other type would throw
            // ClassCastException.
            showAvatarProgress((ChangeAvatarCommand.Progress) progressObject);
        }

        @Override
        public void onDetach() {
            fragment = null;
        }

        public void attachFragment(AccountAvatarAndNameFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onAttach(Object object) {
            attachFragment((AccountAvatarAndNameFragment) object);
        }
    }
}
