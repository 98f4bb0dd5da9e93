/*
 * Shows the account's header and its masked stored phone, and lets the user ask the server for a
 * confirmation code before changing the phone. A click checks connectivity, disables the button
 * and sends a CheckPhoneAccessEvent. The event's access step calls DataManager.checkPhone and
 * shows progress; its completion hides progress and hands the result back. A successful result
 * passes the registration token id, code length and wait time to the host's onCodeSent, and any
 * other result shows the shared error toast.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RemoveMobileCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.util.Flurry;

public class AccountPhoneFragment extends AccountPhoneBaseFragment {

    /**
     * Disabled while a code request is in flight and re-enabled when its result arrives.
     */
    private View changePhoneButton;
    private View.OnClickListener changePhoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Flurry.logPhoneConfirmOldRequestCode();
            requestPhoneCode();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_phone_settings, null);
        loadAvatar(view);
        bindAccountInfo(view);
        changePhoneButton = view.findViewById(R.id.change_phone_button);
        changePhoneButton.setOnClickListener(changePhoneClickListener);
        applyHeaderBackground(view, getActivity());
        return view;
    }

    protected void showPhoneNumber(View view) {
        TextView phone = (TextView) view.findViewById(R.id.phone);
        phone.setText(getMaskedPhone());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume rather than in onCreateView, so a phone stored while another
        // screen was in front shows on return.
        showPhoneNumber(getView());
    }

    @Override
    protected String getPhone() {
        // Replaces the argument-based phone, so getMaskedPhone masks the phone stored for this
        // account.
        return AccountPhoneSettingsActivity.getStoredPhone(getActivity(), getAccountLogin());
    }

    private void requestPhoneCode() {
        if (checkInternet(R.string.no_internet_request_code)) {
            changePhoneButton.setEnabled(false);
            CheckPhoneAccessEvent cmd = new CheckPhoneAccessEvent(this);
            sendEvent(cmd);
        }
    }

    /**
     * Results can arrive after the fragment has been removed; isAdded guards every view and host
     * access, since host is null after detach.
     */
    private void handleRequestResult(CommandResult<?> result) {
        if (isAdded()) {
            changePhoneButton.setEnabled(true);
            // Only an OptionalDataResult carries the RegTokenData; every other result type goes to
            // showRequestError.
            if (result instanceof CommandResult.OptionalDataResult) {
                RemoveMobileCommand.RegTokenData token = ((CommandResult<RemoveMobileCommand.RegTokenData>) result).getValue();
                String regToken = token.getId();
                int length = token.getLength();
                int wait = token.getWait();
                getHostCallbacks().onCodeSent(regToken, length, wait);
            } else {
                showRequestError(result);
            }
        }
    }


    /**
     * Static, so it holds no implicit reference to an AccountPhoneFragment instance. The fragment
     * is reached through getFragment or the one passed to onComplete, and is cast back because
     * both are typed as the base Fragment.
     */
    private static class CheckPhoneAccessEvent extends FragmentAccessEvent {
        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            handleResult((AccountPhoneFragment) fragment, cmd);
        }

        protected CheckPhoneAccessEvent(AccountPhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManager().checkPhone(holder, ((AccountPhoneFragment) getFragment()).getAccountLogin(), this);
            ((AccountPhoneFragment) getFragment()).showProgress();
        }

        public void handleResult(AccountPhoneFragment fragment, AbstractCommand cmd) {
            // Progress is hidden before the result is examined, so the dialog goes away on success
            // and failure alike.
            fragment.hideProgress();
            CommandResult<RemoveMobileCommand.RegTokenData> result = ((CommandResult<RemoveMobileCommand.RegTokenData>) cmd.getResult());
            fragment.handleRequestResult(result);
        }
    }
}
