/*
 * Runs the account-deletion flow: confirm in a dialog, request a code, enter it, then fall back to
 * requesting a call and finally to contacting support. Serializable ScreenState objects set which
 * views are visible. The current state, regToken, codeLength and codeWait are saved to the bundle
 * and restored, so the flow resumes after recreation. Each server request is a FragmentAccessEvent
 * given to sendEvent: its access method calls DataManager and shows a loading dialog, and its
 * handleResult hides the dialog and passes the CommandResult to the matching on...Result method.
 * Those methods store the new token and values and move to the next state. The end of a countdown
 * moves CodeWait to RequestCall and RequestCallWait to ContactSupport.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.io.Serializable;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.ConfirmDialog;
import ru.pelraro.ctrl.dialogs.ProgressDialog;
import ru.pelraro.ctrl.dialogs.ProgressDialogFragment;
import ru.pelraro.fragments.view.CounterTextView;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RemoveMobileCommand;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.cmd.server.TornadoResponseProcessor2;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.ui.writemail.FeedbackActivity;
import ru.pelraro.uikit.view.ThumbnailDrawable;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;

public class DeleteAccountFragment extends AbstractAccessFragment {

    /**
     * Request code the confirm dialog returns with, checked in onActivityResult.
     */
    private static final int DELETE_ACCOUNT_REQUEST_ID = 1;

    private View deleteAccountLayout;
    private CounterTextView counterLabel;
    private View codeLayout;
    private EditText codeText;
    private View requestCallView;
    private View contactSupportView;
    private View deleteButton;
    private View requestCallButton;
    private View contactSupportButton;

    private AccountManager accountManager;
    private String accountLogin;

    /**
     * Current screen state; replaced and reapplied on each step of the flow.
     */
    private ScreenState screenState;
    /**
     * Token id from the last code or call response; it is sent with the call and confirm requests.
     */
    private String regToken;
    /**
     * Expected code length from the server; while it is 0 the code field never submits on its own.
     */
    private int codeLength;
    /**
     * Value passed to startCountdown when a wait state starts its counter.
     */
    private int codeWait;
    private DataManager dataManager;

    private TextWatcher codeWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable text) {
            // Submits as soon as the input reaches codeLength; with codeLength 6, typing the sixth
            // digit sends the code. clear() then fires this method again with empty text, which
            // fails the length check, so it does not loop.
            if (codeLength > 0 && text.length() >= codeLength) {
                startConfirmDelete(text.toString());
                text.clear();
            }
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showDeleteDialog();
        }
    };

    private View.OnClickListener requestCallClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Flurry.logDeleteAccountRequestCall();
            startRequestCall();
        }
    };

    private View.OnClickListener contactSupportClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Flurry.logDeleteAccountContactSupport();

            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
            startActivity(intent);
        }
    };

    private CounterTextView.OnCountdownListener onCodeWaitFinished = new CounterTextView.OnCountdownListener() {

        @Override
        public void onFinish() {
            // The code countdown ended without a confirmation, so the user is offered a call
            // instead.
            screenState = new RequestCallState();
            screenState.applyState(DeleteAccountFragment.this);
        }
    };

    private CounterTextView.OnCountdownListener onCallWaitFinished = new CounterTextView.OnCountdownListener() {

        @Override
        public void onFinish() {
            // The call countdown ended as well, so only contacting support is left.
            screenState = new ContactSupportState();
            screenState.applyState(DeleteAccountFragment.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
        Flurry.logDeleteAccountView();
        accountManager = AccountManager.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the fragment container supplies the layout parameters.
        View view = inflater.inflate(R.layout.delete_account_fragment, null);
        deleteAccountLayout = view.findViewById(R.id.delete_account_view);
        counterLabel = (CounterTextView) view.findViewById(R.id.info_counter_label);
        codeLayout = view.findViewById(R.id.code_layout);
        codeText = (EditText) view.findViewById(R.id.code_text);
        requestCallView = view.findViewById(R.id.request_call_view);
        contactSupportView = view.findViewById(R.id.contact_support_view);
        deleteButton = view.findViewById(R.id.delete_account_btn);
        requestCallButton = view.findViewById(R.id.request_call_button);
        contactSupportButton = view.findViewById(R.id.contact_support_button);
        setupToolbar(view);
        bindAccountInfo(view);
        setupListeners();
        applyHeaderBackground(view, getActivity());
        return view;
    }

    private static void applyHeaderBackground(View v, Context context) {
        // Only the height is set on the key, taken from the header height dimension; other key
        // fields keep their defaults.
        ThumbnailDrawable.ThumbnailKey thumbnailKey = new ThumbnailDrawable.ThumbnailKey();
        thumbnailKey.setHeight(context.getResources().getDimensionPixelSize(R.dimen.about_header_height));
        Drawable background = ThumbnailDrawable.create(context, thumbnailKey);
        ImageView backgroundView = (ImageView) v.findViewById(R.id.picture_background);
        backgroundView.setImageDrawable(background);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);


        // On first creation the flow starts at DeleteAccountState; after recreation the saved
        // state is applied to the new views.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            screenState = new DeleteAccountState();
        }
        screenState.applyState(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything the states and events read, so a restored fragment can continue the
        // countdown and send the stored token.
        outState.putSerializable("state_screen_state", screenState);
        outState.putString("state_reg_token_id", regToken);
        outState.putInt("state_code_length", codeLength);
        outState.putInt("state_code_wait", codeWait);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a positive answer from the confirm dialog starts the request; a cancel does
        // nothing.
        if (requestCode == DELETE_ACCOUNT_REQUEST_ID && resultCode == Activity.RESULT_OK) {
            startDeleteAccount();
            Flurry.logDeleteAccountDelete();
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        screenState = (ScreenState) savedInstanceState.getSerializable("state_screen_state");
        regToken = savedInstanceState.getString("state_reg_token_id");
        codeLength = savedInstanceState.getInt("state_code_length");
        codeWait = savedInstanceState.getInt("state_code_wait");
    }

    private void setupToolbar(View view) {
        Toolbar tb = (Toolbar) view.findViewById(R.id.toolbar);
        tb.setTitle(R.string.delete_account);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private String getUserName(String accountLogin) {
        // The account is built from the login and the app's account type so that the
        // AccountManager user data can be read.
        Account account = new Account(accountLogin, "com.my.mail");
        StringBuilder nameBuilder = new StringBuilder();
        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");
        // missing names are left out so that the name row can be hidden
        nameBuilder.append(firstName == null ? "" : firstName).append(" ").append(lastName == null ? "" : lastName);
        // Trimming drops the joining space, so "Ann" with no last name gives "Ann", and two
        // missing names give "", which hides the name row.
        return nameBuilder.toString().trim();
    }

    private void bindAccountInfo(View view) {
        ImageView avatar = (ImageView) view.findViewById(R.id.account_avatar);
        TextView emailText = (TextView) view.findViewById(R.id.account_email);
        Intent intent = getActivity().getIntent();
        // The login from the intent names the account for the name lookup, the avatar and every
        // server request.
        accountLogin = intent.getStringExtra("account_login");
        emailText.setText(accountLogin);

        TextView nameText = (TextView) view.findViewById(R.id.account_name);
        String userName = getUserName(accountLogin);
        if (TextUtils.isEmpty(userName)) {
            nameText.setVisibility(View.GONE);
        } else {
            nameText.setText(userName);
            nameText.setVisibility(View.VISIBLE);
        }

        Account account = new Account(accountLogin, "com.my.mail");
        int avatarSize = (int) getResources().getDimension(R.dimen.delete_account_avatar_size);
        // The first name is passed to the image loader together with the login for the avatar.
        String firstName = accountManager.getUserData(account, "account_key_first_name");

        MailApplication application = (MailApplication) getActivity().getApplicationContext();
        application.getImageLoader().displayAvatar(avatar, accountLogin, firstName, avatarSize, getActivity());
    }

    private void setupListeners() {
        codeText.addTextChangedListener(codeWatcher);
        deleteButton.setOnClickListener(deleteClickListener);
        requestCallButton.setOnClickListener(requestCallClickListener);
        contactSupportButton.setOnClickListener(contactSupportClickListener);
    }

    private void startDeleteAccount() {
        // checkNetwork shows the given toast and returns false when offline, so no event is sent.
        if (checkNetwork(R.string.no_internet_delete_account)) {
            sendEvent(new DeleteAccountEvent(this));
        }
    }

    private void startRequestCall() {
        if (checkNetwork(R.string.no_internet_request_call)) {
            sendEvent(new RequestCallEvent(this));
        }
    }

    @SuppressWarnings("unchecked")
    private void onTokensSendResult(CommandResult<?> result) {
        // Only an OptionalDataResult counts as success; any other result shows an error toast and
        // leaves the state as it was.
        if (result instanceof CommandResult.OptionalDataResult) {
            TokensSendCommand.RegTokenData sendResult =
                    ((CommandResult.OptionalDataResult<TokensSendCommand.RegTokenData>) result).getValue();
            regToken = sendResult.getId();
            codeLength = sendResult.getLength();
            codeWait = sendResult.getWait();
            // The call response replaces the token and wait values, and the new countdown leads to
            // contact support.
            screenState = new RequestCallWaitState();
            screenState.applyState(this);
            focusCodeInput();
        } else {
            showErrorToast(result);
        }
    }

    @SuppressWarnings("unchecked")
    private void onCodeSentResult(CommandResult<?> result) {
        if (result instanceof CommandResult.OptionalDataResult) {
            RemoveMobileCommand.RegTokenData data = ((CommandResult.OptionalDataResult<RemoveMobileCommand.RegTokenData>) result).getValue();
            regToken = data.getId();
            codeLength = data.getLength();
            codeWait = data.getWait();
            // The first delete request sends a code, so success moves to code entry with a
            // countdown.
            screenState = new CodeWaitState();
            screenState.applyState(this);
            focusCodeInput();
        } else {
            showErrorToast(result);
        }
    }

    private void startConfirmDelete(String text) {
        if (checkNetwork(R.string.no_internet_delete_account_confirm)) {
            sendEvent(new ConfirmDeleteEvent(this, text));
        }
    }

    @SuppressWarnings("unchecked")
    private void onDeleteAccountResult(CommandResult<?> result) {
        // After a failure the code field is cleared; a ResourceIdResult also sends the user back
        // to the start, while other errors keep code entry open.
        if (result instanceof CommandResult.OptionalDataResult) {
            onAccountDeleted();
        } else {
            codeText.setText(null);
            showErrorToast(result);
            if (result instanceof TornadoResponseProcessor2.ResourceIdResult) {
                screenState = new DeleteAccountState();
                screenState.applyState(this);
            }
        }
    }

    private void onAccountDeleted() {
        Flurry.logDeleteAccountConfirmSuccess();
        Toast.makeText(getActivity(), R.string.account_deleted, Toast.LENGTH_LONG).show();

        // The profile is deleted with a listener that opens the splash screen on logout, and the
        // activity is finished without waiting.
        MailboxProfile profile = dataManager.getAccount(accountLogin);
        dataManager.deleteProfile(profile, new DataManager.LogoutLastAccountListener() {
            @Override
            public void onLogout(MailboxProfile profile) {
                openSplashScreen();
            }
        });
        getActivity().finish();
    }

    private void showErrorToast(CommandResult<?> result) {
        int messageId;
        // The checks run in order: an OptionalResult is reported as a timeout, an Integer value
        // and ErrorInfo.code are used as string resource ids, and anything else gets a generic
        // message.
        if (result instanceof CommandResult.OptionalResult) {
            messageId = R.string.request_timed_out;
            Flurry.logRequestTimedOut();
        } else if (result.getValue() instanceof Integer) {
            messageId = (Integer) result.getValue();
            Flurry.logDeleteAccountError("request_error");
        } else if (result.getValue() instanceof TornadoResponseProcessor2.ErrorInfo) {
            TornadoResponseProcessor2.ErrorInfo errorInfo = (TornadoResponseProcessor2.ErrorInfo) result.getValue();
            messageId = errorInfo.code;
            Flurry.logDeleteAccountError(errorInfo.message);
        } else {
            messageId = R.string.unable_to_complete_request;
            Flurry.logDeleteAccountError("request_error");
        }
        Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true when a network is available; otherwise it logs, shows messageId and returns
     * false.
     */
    private boolean checkNetwork(int messageId) {
        boolean result = true;
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Flurry.logNoInternetConnection();
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    private void openSplashScreen() {
        Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
        intent.putExtra("account_login", accountLogin);
        intent.setAction("ru.pelraro.mailapp.ACTION_LOGOUT");
        // NEW_TASK together with CLEAR_TASK empties the existing task, so the splash screen
        // becomes its only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void focusCodeInput() {
        codeText.requestFocus();
        // Showing the keyboard is posted to the view's queue, so it runs after the focus request
        // is handled.
        codeText.post(new Runnable() {
            public void run() {
                InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.showSoftInput(codeText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(codeText.getWindowToken(), 0);
    }

    private void showDeleteDialog() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.delete_account),
                getString(R.string.delete_account_message, accountLogin));
        // Setting this fragment as the target with the request id sends the dialog's answer back
        // to onActivityResult.
        dialog.setTargetFragment(this, DELETE_ACCOUNT_REQUEST_ID);
        dialog.show(getFragmentManager(), "delete_dialog");
    }

    private void showLoadingDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ProgressDialog dialog = new ProgressDialog();
        dialog.show(fm, "loading_progress_dialog");
        // Runs the pending show now, so the dialog can already be found by its tag if a result
        // arrives at once.
        getFragmentManager().executePendingTransactions();
    }

    private void hideLoadingDialog() {
        // Looks the dialog up by the tag used in showLoadingDialog; nothing happens if it is
        // missing or not showing.
        ProgressDialogFragment loadingFragment = (ProgressDialogFragment) getFragmentManager()
                .findFragmentByTag("loading_progress_dialog");
        if (loadingFragment != null && loadingFragment.isShowing()) {
            loadingFragment.dismiss();
        }
    }

    private String getAccountLogin() {
        return accountLogin;
    }

    private String getRegToken() {
        return regToken;
    }

    /**
     * Serializable so it can be stored in the bundle; the subclasses are static and hold no
     * fragment, and act only on the fragment passed to applyState.
     */
    private static abstract class ScreenState implements Serializable {

        /**
         * showDeleteLayout shows either the initial delete layout or the code entry layout. The call and
         * support views are always hidden here, and the states that need them show them
         * afterwards.
         */
        void setViewsVisible(DeleteAccountFragment fragment, boolean showDeleteLayout) {
            fragment.deleteAccountLayout.setVisibility(showDeleteLayout ? View.VISIBLE : View.GONE);
            fragment.codeLayout.setVisibility(showDeleteLayout ? View.GONE : View.VISIBLE);
            fragment.requestCallView.setVisibility(View.GONE);
            fragment.contactSupportView.setVisibility(View.GONE);
        }

        abstract void applyState(DeleteAccountFragment fragment);
    }

    private static class DeleteAccountState extends ScreenState {

        @Override
        public void applyState(DeleteAccountFragment fragment) {
            setViewsVisible(fragment, true);
            // Showing plain text and stopping the counter ends any countdown left from an earlier
            // state.
            fragment.counterLabel.setText(R.string.delete_account_info);
            fragment.counterLabel.stop();
            fragment.hideKeyboard();
        }
    }

    private static class RequestCallState extends ScreenState {

        @Override
        public void applyState(DeleteAccountFragment fragment) {
            setViewsVisible(fragment, false);
            fragment.requestCallView.setVisibility(View.VISIBLE);
            // This state has no countdown; it waits for the call button.
            fragment.counterLabel.setText(R.string.request_call_info);
        }

    }

    private static class CodeWaitState extends ScreenState {

        @Override
        public void applyState(DeleteAccountFragment fragment) {
            setViewsVisible(fragment, false);
            showCountdown(fragment, R.string.code_wait, fragment.onCodeWaitFinished);
        }

        protected void showCountdown(DeleteAccountFragment fragment, int stringId, CounterTextView.OnCountdownListener onCountdownFinished) {
            fragment.counterLabel.setCounterFormat(fragment.getString(stringId));
            fragment.counterLabel.setFinishListener(onCountdownFinished);
            // If the counter is already running, reapplying the state keeps its countdown instead
            // of starting it again.
            if (!(fragment.counterLabel.getStatus() == CounterTextView.Status.RUNNING)) {
                fragment.counterLabel.startCountdown(fragment.codeWait);
            }
        }
    }

    /**
     * Reuses showCountdown with call text and a listener that leads to contact support.
     */
    private static class RequestCallWaitState extends CodeWaitState {

        @Override
        public void applyState(DeleteAccountFragment fragment) {
            setViewsVisible(fragment, false);
            showCountdown(fragment, R.string.request_call_wait, fragment.onCallWaitFinished);
        }
    }

    private static class ContactSupportState extends ScreenState {

        @Override
        public void applyState(DeleteAccountFragment fragment) {
            setViewsVisible(fragment, false);
            fragment.contactSupportView.setVisibility(View.VISIBLE);
            fragment.counterLabel.setText(R.string.contact_support_info);
        }
    }

    /**
     * The first delete request; its result goes to onCodeSentResult, because the server answers it
     * by sending a code.
     */
    private static class DeleteAccountEvent extends FragmentAccessEvent {

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            handleResult((DeleteAccountFragment) fragment, cmd);
        }

        protected DeleteAccountEvent(DeleteAccountFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The loading dialog is shown after the request is handed to DataManager; handleResult
            // hides it again.
            getDataManager().deleteAccount(holder, ((DeleteAccountFragment) getFragment()).getAccountLogin(), this);
            ((DeleteAccountFragment) getFragment()).showLoadingDialog();
        }

        public void handleResult(DeleteAccountFragment fragment, AbstractCommand cmd) {
            ((DeleteAccountFragment) getFragment()).hideLoadingDialog();
            ((DeleteAccountFragment) getFragment()).onCodeSentResult((CommandResult<?>) cmd.getResult());
        }
    }

    private static class RequestCallEvent extends FragmentAccessEvent {

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            handleResult((DeleteAccountFragment) fragment, cmd);
        }

        protected RequestCallEvent(DeleteAccountFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The stored token from the code request goes with the call request.
            getDataManager().callForDeleteAccount(holder, ((DeleteAccountFragment) getFragment()).getAccountLogin(), ((DeleteAccountFragment) getFragment()).getRegToken(), this);
            ((DeleteAccountFragment) getFragment()).showLoadingDialog();
        }

        public void handleResult(DeleteAccountFragment fragment, AbstractCommand cmd) {
            ((DeleteAccountFragment) getFragment()).hideLoadingDialog();
            ((DeleteAccountFragment) getFragment()).onTokensSendResult((CommandResult<?>) cmd.getResult());
        }
    }

    private static class ConfirmDeleteEvent extends FragmentAccessEvent {

        /**
         * The code the user typed; it is sent with the login and the token.
         */
        private final String confirmText;

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            handleResult((DeleteAccountFragment) fragment, cmd);
        }

        protected ConfirmDeleteEvent(DeleteAccountFragment fragment, String confirmText) {
            super(fragment);
            this.confirmText = confirmText;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManager().deleteAccountConfirm(holder, ((DeleteAccountFragment) getFragment()).getAccountLogin(),
                    ((DeleteAccountFragment) getFragment()).getRegToken(), confirmText, this);
            ((DeleteAccountFragment) getFragment()).showLoadingDialog();
        }

        public void handleResult(DeleteAccountFragment fragment, AbstractCommand cmd) {
            ((DeleteAccountFragment) getFragment()).hideLoadingDialog();
            ((DeleteAccountFragment) getFragment()).onDeleteAccountResult((CommandResult<?>) cmd.getResult());
        }
    }

}
