/*
 * Runs the code-entry step for a phone-number change on top of PhoneConfirmFragment's screen,
 * countdowns and text watcher, but sends its requests to the change-phone server commands. The
 * base class's call button calls requestCall and its watcher calls submitCode. Each of these
 * queues a FragmentAccessEvent whose access runs a data-manager command with the login, the
 * current registration token and either the new phone or the typed code, and then shows progress.
 * When the command completes, onComplete hides progress and hands the CommandResult to
 * onTokensSent or onCheckPhoneResult. Those methods refresh the shared token, code length and wait
 * time, or report the outcome to the host callbacks.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.TornadoResponseProcessor2;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.util.Flurry;
import ru.pelraro.widget.PhoneEditor;
import ru.pelraro.widget.RegView;

public class ChangePhoneFragment2 extends PhoneConfirmFragment {

	/**
	 * Sends the typed code through changePhoneConfirm; the result goes to onCheckPhoneResult.
	 */
	private static class ConfirmPhoneChangeEvent extends FragmentAccessEvent {

		protected ConfirmPhoneChangeEvent(ChangePhoneFragment2 fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder hodler) throws AccessibilityException {
			// Login, token and code are read from the fragment when the event runs, so it uses the
			// token from the latest onTokensSent and whatever is in the input at that moment.
			getDataManager().changePhoneConfirm(hodler, ((ChangePhoneFragment2)getFragment()).getAccountLogin(), ((ChangePhoneFragment2)getFragment()).getRegToken(),
					((ChangePhoneFragment2)getFragment()).getEnteredCode(), this);
			((ChangePhoneFragment2)getFragment()).showProgress();
		}

		public void handleResult(ChangePhoneFragment2 fragment, AbstractCommand command) {
			((ChangePhoneFragment2)getFragment()).hideProgress();
			((ChangePhoneFragment2)getFragment()).onCheckPhoneResult(((CommandResult<?>)command.getResult()));
		}
		
		@Override
		public void onComplete(Fragment fragment, AbstractCommand command) {
			handleResult((ChangePhoneFragment2) fragment, command);
		}

	}

	/**
	 * Asks the server, through callForChangePhone, to send a code for the new phone; the result
	 * goes to onTokensSent.
	 */
	private static class ChangePhoneEvent extends FragmentAccessEvent {

		protected ChangePhoneEvent(ChangePhoneFragment2 fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder hodler) throws AccessibilityException {
			getDataManager().callForChangePhone(hodler, ((ChangePhoneFragment2)getFragment()).getAccountLogin(), ((ChangePhoneFragment2)getFragment()).getRegToken(), 
					((ChangePhoneFragment2)getFragment()).getPhone(), this);
			((ChangePhoneFragment2)getFragment()).showProgress();
		}
		
		public void handleResult(ChangePhoneFragment2 fragment, AbstractCommand command) {
			fragment.hideProgress();
			fragment.onTokensSent(((CommandResult<?>)command.getResult()));
		}

		
		@Override
		public void onComplete(Fragment fragment, AbstractCommand command) {
			handleResult((ChangePhoneFragment2) fragment, command);		
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// After the base layout is built, the phone row is relabelled as the new number and shows
		// that number masked with '*' by PhoneEditor.maskPhone.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		((RegView)view.findViewById(R.id.phone_layout)).setText(getString(R.string.account_settings_new_phone));
		((TextView)view.findViewById(R.id.phone)).setText(PhoneEditor.maskPhone(getPhone(), 0, '*'));


		return view;
	}

	@Override
	protected void trackRequestCall() {
		Flurry.changePhoneRequestCall();	
	}

	@Override
	protected void trackContactSupport() {
		Flurry.changePhoneContactSupport();	
	}

	@Override
	protected void requestCall(String accountLogin, String regToken) {
		// The parameters are not used here, because the event reads login, token and phone from
		// the fragment itself.
		sendEvent(new ChangePhoneEvent(this));        
	}

	@Override
	protected void submitCode(String code, String accountLogin, String regToken) {
		sendEvent(new ConfirmPhoneChangeEvent(this));
	}

	/**
	 * Results that arrive after the fragment is detached are dropped. On failure the code field is
	 * cleared so that the next complete entry triggers the watcher again. A ResourceIdResult also
	 * asks the host to restart the flow.
	 */
	private void onCheckPhoneResult(CommandResult<?> status) {
		if (isAdded()) {
			if(ServerCommandBase.statusOK(status)) {
				onCheckPhoneSuccess(status);
			} else {
				getCodeInput().setText(null);
				showRequestError(status);
				if(status instanceof TornadoResponseProcessor2.ResourceIdResult) {
					getHostCallbacks().onRestartRequested();
				}
			}
		}
	}

	@Override
	protected void onCheckPhoneSuccess(CommandResult<?> status) {
		// A successful result carries a ChangePhoneConfirmCommand.Result, and its value is handed
		// to the host's onPhoneChanged.
		ChangePhoneConfirmCommand.Result phoneResult = (ChangePhoneConfirmCommand.Result)status.getValue();
		getHostCallbacks().onPhoneChanged(phoneResult.getValue());
	}

	@Override
	protected void onTokensSent(CommandResult<?> status) {
		if(isAdded()) {
			// Only an OptionalDataResult carries RegTokenData. Its id, length and wait replace the
			// token, code length and countdown before the post-request wait starts; any other
			// result just shows the error and keeps the old token.
			if(status instanceof CommandResult.OptionalDataResult) {
				final TokensSendCommand.RegTokenData result = (TokensSendCommand.RegTokenData)(status.getValue());
				setRegToken(result.getId());
				setCodeLength(result.getLength());
				setWaitSeconds(result.getWait());
				showCodeEntry();
			} else {
				showRequestError(status);
			}
		}
	}

}
