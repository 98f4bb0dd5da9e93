/*
 * Drives the phone-based sign-up form. It reuses the shared registration form, sends the entered
 * data with a phone token taken from the host activity's intent, and reports the outcome to the
 * hosting RegistrationPhoneActivity. Alongside it runs an optional avatar flow: a choose-photo
 * dialog leads to a crop screen, the crop result is resized in the background for the preview, and
 * submitAvatarAndFinish later uploads the cropped file for the new account. Upload progress
 * reaches the activity through ProgressHandler and the result through AvatarUploadListener, both
 * of which hold the fragment weakly. A failed upload turns the Next button into a retry button,
 * and selectedPath, compressedPath and avatarAdded are kept in saved state so the preview and
 * retry layout come back after recreation.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.util.AuthUtils;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.fragments.settings.AttachmentListener;
import ru.pelraro.fragments.settings.ChoosePhotoActions;
import ru.pelraro.fragments.settings.ProfileActionsDialog;
import ru.pelraro.fragments.view.ViewHelper;
import ru.pelraro.mailapp.RegistrationPhoneActivity;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.request.AsyncTaskCmd;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.request.RegistrationByPhoneCmd;
import ru.pelraro.registration.ui.AbstractRegistrationFragment;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.BaseRegistrationConfirmActivity;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.bitmapfun.upgrade.BaseBitmapDownloadedCallback;
import ru.pelraro.util.log.Log;

/**
 * Must be hosted by a RegistrationPhoneActivity, since onAttach casts the host to it and most
 * callbacks report back to it.
 */
@Log.LogConfig(level = Log.Level.V, tag = "RegistrationMyComFragment")
public class RegistrationMyComFragment extends AbstractRegistrationFragment implements AttachmentListener {

    private static final Log log = Log.forClass(RegistrationMyComFragment.class);

    /**
     * Path reported by onFilePathReady before an external pick returns. Request code 11 passes it
     * to the crop screen, and it is saved so it survives recreation while the other activity is
     * open.
     */
    private String selectedPath;
    /**
     * Cropped avatar file, set only once the background resize has completed. When empty,
     * submitAvatarAndFinish skips the upload. It is also the file re-sent on retry and the
     * avatar_path extra of the confirmation intent.
     */
    private String compressedPath;
    private ImageView avatarView;
    private ProgressDialog progressDialog;
    /**
     * Pixel size used both as the resize target and as the width and height when the preview is
     * reloaded.
     */
    private int avatarSize;
    /**
     * Set once submitAvatarAndFinish starts. After recreation it makes onViewStateRestored reload
     * the preview and lock the form for retry.
     */
    private boolean avatarAdded = false;
    /**
     * Recreated for every upload. onDetach tells it to drop its fragment reference.
     */
    protected ProgressHandler progressHandler;
    /**
     * Set in onAttach and cleared in onDetach. AvatarUploadListener checks it for null to tell
     * whether the fragment is still attached.
     */
    private RegistrationPhoneActivity phoneActivity;

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            // The hardware Enter key as well as the Done and Next actions submit the form.
            if (ViewHelper.isSubmitAction(actionId, keyEvent)) {
                onNextButtonClicked();
                handled = true;
            }
            // Returning true consumes the action, so the field does not also apply its default
            // handling.
            return handled;
        }
    };
    /**
     * Installed on the Next button by lockFormForRetry. After a failed upload, the button
     * re-uploads the same cropped file instead of registering again.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            uploadAvatar(compressedPath);
        }
    };
    private View.OnClickListener addAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showChoosePhotoDialog();
            Flurry.logRegistrationAddAvatar();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        phoneActivity = (RegistrationPhoneActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching the handler stops later progress updates from reaching a fragment that no
        // longer has an activity.
        if (progressHandler != null) {
            progressHandler.onDetach();
        }
        phoneActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        avatarSize = getResources().getDimensionPixelSize(R.dimen.registration_add_account_size);
        if (savedInstanceState != null) {
            selectedPath = savedInstanceState.getString("selected_path");
            compressedPath = savedInstanceState.getString("compressed_path");
            avatarAdded = savedInstanceState.getBoolean("added");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        View avatarContainer = result.findViewById(R.id.add_account_avatar);
        avatarContainer.setOnClickListener(addAvatarClickListener);
        avatarView = (ImageView) result.findViewById(R.id.account_avatar);
        EditText name = (EditText) result.findViewById(R.id.email_edit);
        name.setOnEditorActionListener(editorActionListener);
        // The phone registration sends no password, gender or birthday: their rows are not shown.
        for (int row : new int[] {R.id.reg_password, R.id.show_password, R.id.gender_radio_group, R.id.birth_field}) {
            result.findViewById(row).setVisibility(View.GONE);
        }
        return result;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The form is relocked whenever avatarAdded is set. The cropped preview is reloaded from
        // disk only when a path was saved.
        if (avatarAdded) {
            if (compressedPath != null) {
                MailApplication mailApplication = (MailApplication) getActivity().getApplicationContext();
                mailApplication.getImageLoader().loadDefaultImage(compressedPath, new BaseBitmapDownloadedCallback(avatarView), avatarSize, avatarSize, getActivity());
                updateEditAvatarButton();
            }
            lockFormForRetry();
        }
    }

    @Override
    protected void setEmailSuggestions(List<String> suggestions) {
        List<String> result = new ArrayList<String>();
        for (String origin : suggestions) {
            String trim = origin.replace(getString(R.string.registration_main_domain), "");
            result.add(trim);
        }
        super.setEmailSuggestions(result);
    }

    @Override
    protected String getDomain() {
        final String mainDomain = getString(R.string.registration_main_domain);
        // Returns the domain resource without its first character; with the same hypothetical
        // "@host.org" this gives "host.org".
        return mainDomain.substring(1, mainDomain.length());
    }

    private void showPreparingDialog() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.registration_avatar_prepare));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results other than RESULT_OK are ignored entirely. For RESULT_OK, a request code not
        // listed below throws.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 13 is the target code set on the choose-photo dialog in showChoosePhotoDialog.
                // The chosen action starts the actual pick, with this fragment as both host and
                // listener.
                case 13:
                    ChoosePhotoActions item = (ChoosePhotoActions) intent.getSerializableExtra("extra_item_click_action");
                    item.perform(this, this);
                    break;
                case 14:
                    AccountAvatarAndNameFragment.handleIncomingFiles(intent, getActivity(), this);
                    break;
                // 15 is the crop screen started by startCropAvatar. Its output path is resized
                // before it becomes the avatar.
                case 15:
                    compressAvatar(intent.getStringExtra("extra_file_path"));
                    break;
                case 36:
                    HashSet<String> filePaths = (HashSet<String>) intent.getSerializableExtra("EXT_FILE_SET");
                    // Only the first path the set's iterator yields is used. A missing or empty
                    // set is ignored.
                    if (filePaths != null && filePaths.size() > 0) {
                        String path = filePaths.iterator().next();
                        onFileSelected(path);
                    }
                    break;
                case 11:
                    // Uses the path stored earlier by onFilePathReady, since this branch reads
                    // nothing from the result intent.
                    onFileSelected(selectedPath);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown request code");
            }
        }
    }

    @Override
    protected void processNextButtonClicked() {
        // On success the progress stays on screen; only the failure branch dismisses it here.
        startProgress();
        final RegistrationByPhoneCmd registrationCmd = new RegistrationByPhoneCmd(getActivity(), getAccountData(), getPhoneToken());

        new AsyncTaskCmd(registrationCmd) {

            @Override
            protected void onAsyncCommandCompleted() {
                // A result that arrives after the fragment is detached is dropped, because
                // phoneActivity would then be null.
                if (isAdded()) {
                    if (registrationCmd.getStatus() == Request.ResponseStatus.OK) {
                        AccountData accountData = getAccountData();
                        // The returned cookie is stored as the account's password and also handed
                        // to the activity as the credential, together with the SMS authenticator
                        // type.
                        accountData.setPassword(registrationCmd.getCookie());
                        phoneActivity.onAccountRegistered(registrationCmd.getCookie(), accountData, Authenticator.Type.SMS.toString());
                    } else {
                        stopProgress();
                        phoneActivity.onRegistrationFailed();
                        // Server errors that come with a non-empty list are shown in the form. An
                        // ERROR without details, and any other non-OK status, fall back to a short
                        // toast.
                        if (registrationCmd.getStatus() == Request.ResponseStatus.ERROR) {
                            ArrayList<ErrorValues> errorList = registrationCmd.getErrorList();
                            if (errorList != null && !errorList.isEmpty()) {
                                showResErrors(errorList);
                            } else {
                                showUnknownError();
                            }
                        } else {
                            showUnknownError();
                        }
                    }
                }
            }
        }.execute();
    }

    @Override
    protected CheckEmailCmd getCheckEmailCmd() {
        // Email checks and alternative-name lookups are built with the phone token, like the
        // registration request itself.
        return new CheckEmailCmd(getAccountData(), getActivity(), getPhoneToken());
    }

    @Override
    protected GetAltEmailByNameCmd getGetAltEmailByNameCmd() {
        return new GetAltEmailByNameCmd(getAccountData(), getActivity(), getPhoneToken());
    }

    private void showUnknownError() {
        Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFileSelected(String path) {
        // A plain file path goes through a file-based wrapper, while onFileSelectedWithSize wraps
        // its path together with a known size. Both end at the same crop screen.
        InputStreamWrapper inputStreamWrapper = new FileInputStreamWrapper(path);
        startCropAvatar(inputStreamWrapper);
    }

    @Override
    public void onFileSelectedWithSize(String path, long size) {
        InputStreamWrapper wrapper = new UriInputStreamWrapper(path, size);
        startCropAvatar(wrapper);
    }

    private void startCropAvatar(InputStreamWrapper wrapper) {
        Intent initCameraIntent = new Intent(getActivity(), CropAvatarActivity.class);
        // The wrapper travels as an intent extra, so the crop screen opens the image itself.
        initCameraIntent.putExtra("extra_input_stream_wrapper", wrapper);
        startActivityForResult(initCameraIntent, 15);
    }

    private void compressAvatar(final String newPath) {
        showPreparingDialog();
        // Resizes to avatarSize in the background while the preparing dialog blocks the screen.
        final BitmapResizeCommand command = new BitmapResizeCommand(new BitmapResizeCommand.BitmapResizeParams(avatarSize, newPath));
        new AsyncTaskCommand(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                // If the view is gone, the result is dropped and compressedPath keeps its previous
                // value.
                if (!isAdded() || getView() == null) {
                    return;
                }
                progressDialog.dismiss();
                // The stored path is the crop screen's file itself. The resized bitmap only feeds
                // the preview, so the upload sends that file unchanged.
                compressedPath = newPath;
                avatarView.setImageBitmap(((BitmapResizeCommand.BitmapResizeResult) command.getResult()).getBitmap());
                updateEditAvatarButton();
            }
        }.execute();
    }

    private void updateEditAvatarButton() {
        // Requires a live view. It is reached only after the view check in compressAvatar or
        // during view restoration.
        Button editAvatar = (Button) getView().findViewById(R.id.account_avatar_text_button);
        editAvatar.setText(R.string.edit_avatar);
    }

    private void showChoosePhotoDialog() {
        ProfileActionsDialog dialog = ProfileActionsDialog.newInstance(
                R.string.mapp_choose_photo, null, ChoosePhotoActions.getAvailableActions(
                        AccountAvatarAndNameFragment.hasCamera(getActivity()),
                        AccountAvatarAndNameFragment.hasFrontCamera(getActivity())));
        // Target code 13 routes the dialog's choice back through onActivityResult.
        dialog.setTargetFragment(this, 13);
        // Allowing state loss lets the dialog open even after state was saved, though it may then
        // not be restored.
        getFragmentManager().beginTransaction().add(dialog, "TAG_SELECT_AVATAR_SOURCE").commitAllowingStateLoss();
    }

    @Override
    public void onFilePathReady(String path) {
        // Only stores the path. The matching result later arrives under request code 11.
        selectedPath = path;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_path", selectedPath);
        outState.putString("compressed_path", compressedPath);
        outState.putBoolean("added", avatarAdded);
    }

    @Override
    protected void putExtrasInConfirmationIntent(Intent intent) {
        super.putExtrasInConfirmationIntent(intent);
        // Adds the cropped file to the confirmation intent, or null when none was chosen.
        intent.putExtra("avatar_path", compressedPath);
    }

    public void submitAvatarAndFinish() {
        // Set first so that, whichever branch follows, a recreated fragment comes back in the
        // retry layout.
        avatarAdded = true;
        final Bundle bundle = getActivity().getIntent().getExtras();
        // The phone number comes from the host activity's intent and is saved as user data on the
        // account named by the registered email.
        String phoneNumber = bundle.getString("sms_phone");
        Account account = new Account(getAccountData().getEmail(), "com.my.mail");
        AccountManager.get(getActivity()).setUserData(account, "phone_number", phoneNumber);
        final AccountManager accountManager = AccountManager.get(phoneActivity);
        // peekAuthToken only reads a cached token and does not request one.
        String token = accountManager.peekAuthToken(account, "ru.pelraro");
        // Checks run in order. With no cropped file the flow goes straight to sharing. A missing
        // token or missing connectivity each shows a toast and skips the upload. Only when both
        // pass is the file sent.
        if (TextUtils.isEmpty(compressedPath)) {
            phoneActivity.openShareActivity();
        } else if (TextUtils.isEmpty(token)) {
            Toast.makeText(phoneActivity, R.string.registration_error_avatar, Toast.LENGTH_SHORT).show();
            phoneActivity.openShareActivity();
        } else if (AuthUtils.isNetworkConnected(phoneActivity)) {
            uploadAvatar(compressedPath);
        } else {
            Toast.makeText(phoneActivity, R.string.registration_error_avatar_no_connection, Toast.LENGTH_SHORT).show();
            phoneActivity.openShareActivity();
        }
    }

    private void showAvatarUploadProgress(final Cancelable command) {
        phoneActivity.showProgress(getString(R.string.registration_title), getString(R.string.mailbox_sending_avatar), getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling stops the upload but still moves on to sharing, so the avatar never
                // blocks finishing registration.
                command.cancel();
                phoneActivity.openShareActivity();
            }
        });

    }

    /**
     * Runs after a failed upload or on restore. It disables the name and email fields, turns Next
     * into an upload retry, and replaces any shown errors with a single hint. The view must exist.
     */
    private void lockFormForRetry() {
        View view = getView();
        view.findViewById(R.id.first_name_edit).setEnabled(false);
        view.findViewById(R.id.surname_edit).setEnabled(false);
        view.findViewById(R.id.email_edit).setEnabled(false);
        view.findViewById(R.id.email_layout).setEnabled(false);
        View errorContainer = view.findViewById(R.id.reg_erros);
        errorContainer.setEnabled(false);
        errorContainer.findViewById(R.id.linear_container).setBackgroundResource(R.drawable.login_error_bg);
        Button buttonNext = (Button) view.findViewById(R.id.next_button);
        buttonNext.setOnClickListener(retryClickListener);
        buttonNext.setText(R.string.retry);
        // Existing errors are cleared before the hint is added, so the form ends up showing only
        // that hint.
        hideErrorContainer();
        hideErrorViews();
        addError(getString(R.string.registration_error_avatar_hint));
        showErrors();
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        // The divider is shown here and hidden by showErrors, so the divider and the error
        // container never appear together.
        getView().findViewById(R.id.up_divider1).setVisibility(View.VISIBLE);
    }

    @Override
    protected void showErrors() {
        super.showErrors();
        getView().findViewById(R.id.up_divider1).setVisibility(View.GONE);
    }

    private void uploadAvatar(String avatarPath) {
        MailApplication mailApplication = (MailApplication) getActivity().getApplicationContext();
        final CommonDataManager dataManager = mailApplication.getDataManager();
        // The upload runs in the context of the account that the data manager holds for the
        // registered email.
        BaseMailboxContext context = new BaseMailboxContext(dataManager.getAccount(getAccountData().getEmail()));
        // A fresh handler for each upload replaces any earlier one, so a retry reports through the
        // new handler.
        progressHandler = new ProgressHandler(this);
        Cancelable uploadCommand = dataManager.addAvatar(context, avatarPath, progressHandler, new AvatarUploadListener(this));
        // The cancel button of the progress dialog acts on the command returned here.
        showAvatarUploadProgress(uploadCommand);
    }

    @Override
    protected void startProgress() {
        phoneActivity.showProgress(getString(R.string.reg_dialog_text));
    }

    @Override
    protected void stopProgress() {
        phoneActivity.dismissProgress();
    }

    private String getPhoneToken() {
        // Read from the activity intent on every call; the result is null when the extra is
        // absent.
        return getActivity().getIntent().getStringExtra("phone_token");
    }

    /**
     * Forwards upload progress to the activity while holding the fragment weakly, so a pending
     * upload does not keep a destroyed fragment alive. onAttach rebinds the reference and onDetach
     * drops it.
     */
    protected static class ProgressHandler extends ProgressDetachable {

        /**
         * Transient and weak: the reference is not serialized and may vanish, and it is set again
         * through onAttach.
         */
        private transient WeakReference<RegistrationMyComFragment> fragmentRef;

        public ProgressHandler(RegistrationMyComFragment fragment) {
            attachFragment(fragment);
        }

        protected void showUploadProgress(ChangeAvatarCommand.Progress progress) {
            // Updates are skipped once the reference is cleared. Otherwise the host activity must
            // be a BaseRegistrationConfirmActivity, because of the cast below.
            RegistrationMyComFragment fragment = fragmentRef.get();
            if (fragment != null) {
                ((BaseRegistrationConfirmActivity) fragment.getActivity()).updateProgress(progress.getCurrent(), progress.getTotal());
            }
        }

        @Override
        protected void handleProgress(Object progress) {
            // Progress values arrive untyped and are cast to ChangeAvatarCommand.Progress. Their
            // current and total values go to the activity's progress display.
            showUploadProgress((ChangeAvatarCommand.Progress) progress);
        }

        @Override
        public void onDetach() {
            fragmentRef.clear();
        }

        public void attachFragment(RegistrationMyComFragment fragment) {
            fragmentRef = new WeakReference<RegistrationMyComFragment>(fragment);
        }

        @Override
        public void onAttach(Object target) {
            attachFragment((RegistrationMyComFragment) target);
        }
    }

    /**
     * Receives the upload result. It dismisses the progress, then either moves on to sharing or
     * locks the form for retry.
     */
    private static class AvatarUploadListener implements RequestArbitor.CompletionListener {

        private final WeakReference<RegistrationMyComFragment> fragmentRef;

        public AvatarUploadListener(RegistrationMyComFragment fragment) {
            fragmentRef = new WeakReference<RegistrationMyComFragment>(fragment);
        }

        @Override
        public void onCommandComplete(AbstractCommand command) {
            RegistrationMyComFragment fragment = fragmentRef.get();
            // Acts only while the fragment exists and is attached; otherwise the result is
            // ignored.
            if (fragment != null && fragment.phoneActivity != null) {
                // The finished command is read as a CommandRequestFactory to learn whether the
                // server accepted the avatar.
                CommandRequestFactory factory = (CommandRequestFactory) command;
                fragment.phoneActivity.dismissProgress();
                if (factory.statusOK()) {
                    fragment.phoneActivity.openShareActivity();
                } else {
                    fragment.lockFormForRetry();
                }
            }
        }
    }

    /**
     * True from the first call of submitAvatarAndFinish onward, including after recreation.
     */
    public boolean isAvatarAdded() {
        return avatarAdded;
    }
}
