/*
 * Lets the user enter a new phone for the account and asks the server to send a code to it, using
 * the registration token passed in the arguments. The submit button and the keyboard action become
 * live only while RegPhoneEditor reports the number as valid. Submitting rejects a number equal to
 * the stored one, then checks connectivity, disables the button and sends a
 * ChangePhoneAccessEvent, whose access step calls DataManager.changePhone and shows progress. On
 * success the host's onNewPhoneCodeSent receives the argument token, the new token id, code
 * length, wait time and the new number; otherwise the shared error toast is shown.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.fragments.view.RegPhoneEditor;
import ru.pelraro.fragments.view.ViewHelper;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.util.Flurry;

public class ChangePhoneFragment extends AccountPhoneBaseFragment {

    private View changeButton;
    private RegPhoneEditor phoneEditor;
    /**
     * Token read from the arguments in onCreate and sent with the change request.
     */
    private String regToken;
    private View.OnClickListener changeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            submitPhoneChange();
        }
    };

    /**
     * Keeps the button and the keyboard submit in step with validity; with an invalid number,
     * neither the button nor Done or Enter submits.
     */
    private PhoneTextLengthChanged phoneValidationListener = new PhoneTextLengthChanged() {
        @Override
        public void onPhoneValidationChanged(boolean isValid) {
            changeButton.setEnabled(isValid);
            phoneEditor.setOnEditorActionListener(isValid ? editorActionListener : null);
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A hardware Enter submits as well as Done and Next.
            if (ViewHelper.isSubmitAction(actionId, event)) {
                submitPhoneChange();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key leaves the token null.
        regToken = getArguments().getString("reg_token_check");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_phone_settings, null);
        loadAvatar(view);
        bindAccountInfo(view);
        changeButton = view.findViewById(R.id.change_phone_button);
        changeButton.setOnClickListener(changeClickListener);
        phoneEditor = (RegPhoneEditor) view.findViewById(R.id.phone);
        phoneEditor.setValidationListener(phoneValidationListener);
        // Focus goes to the phone field first so that onResume can open the keyboard on it.
        phoneEditor.requestFocus();

        applyHeaderBackground(view, getActivity());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard only as a hint, so the system may decline to show
        // it.
        inputManager.showSoftInput(phoneEditor, InputMethodManager.SHOW_IMPLICIT);
    }

    private void submitPhoneChange() {
        Flurry.logPhoneConfirmNewRequestCode();
        final String newNumber = getNewPhone();
        final String stored = AccountPhoneSettingsActivity.getStoredPhone(getActivity(), getAccountLogin());
        // Equal strings mean no change, so no request is sent; the comparison uses the editor's
        // phone text exactly as returned.
        if (newNumber.equals(stored)) {
            Toast.makeText(getActivity(), R.string.change_phone_phone_same, Toast.LENGTH_SHORT)
                    .show();
        } else if (checkInternet(R.string.no_internet_request_code)) {
            // Stays disabled until handleChangeResult runs.
            changeButton.setEnabled(false);
            sendEvent(new ChangePhoneAccessEvent(this));
        }
    }

    private String getNewPhone() {
        return phoneEditor.getPhone();
    }

    /**
     * isAdded guards against results arriving after the fragment has left its activity, when views
     * and host are gone.
     */
    private void handleChangeResult(CommandResult<?> result) {
        if (isAdded()) {
            changeButton.setEnabled(true);
            // Success is decided by ServerCommandBase.statusOK rather than by the result type.
            if (ServerCommandBase.statusOK(result)) {
                ChangePhoneCommand.RegTokenData tokenData = ((CommandResult<ChangePhoneCommand.RegTokenData>) result).getValue();
                String id = tokenData.getId();
                int length = tokenData.getLength();
                int wait = tokenData.getWait();
                // Both the token from the arguments and the new token id go to the host, along
                // with the number read again from the editor.
                getHostCallbacks().onNewPhoneCodeSent(regToken, id, length, wait, getNewPhone());
            } else {
                showRequestError(result);
            }
        }
    }

    public String getRegToken() {
        return regToken;
    }

    /**
     * Static event that reaches its fragment through getFragment and casts it, since the base type
     * only knows Fragment.
     */
    private static class ChangePhoneAccessEvent extends FragmentAccessEvent {

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            handleResult((ChangePhoneFragment) fragment, cmd);
        }

        protected ChangePhoneAccessEvent(ChangePhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The request takes the login, the argument token and the current editor text, all
            // read at the moment access runs.
            getDataManager().changePhone(holder, ((ChangePhoneFragment) getFragment()).getAccountLogin(),
                    ((ChangePhoneFragment) getFragment()).getRegToken(),
                    ((ChangePhoneFragment) getFragment()).getNewPhone(), this);
            ((ChangePhoneFragment) getFragment()).showProgress();
        }

        public void handleResult(ChangePhoneFragment fragment, AbstractCommand cmd) {
            ((ChangePhoneFragment) getFragment()).hideProgress();
            ((ChangePhoneFragment) getFragment()).handleChangeResult(((CommandResult<ChangePhoneCommand.RegTokenData>) cmd.getResult()));
        }
    }
}
