/*
 * Provides the screen where the user types a confirmation code sent to the account's phone. A
 * countdown first unlocks a request-call button and, after a later countdown, a contact-support
 * link. The text watcher submits on its own once the typed length equals codeLength. requestCall
 * and submitCode queue FragmentAccessEvents whose completions return to onTokensSent and
 * onCheckPhoneResult. A ScreenState object decides which views and which countdown are shown: it
 * is applied in onCreateView, replaced by the countdown listeners and by showCodeEntry, and saved
 * together with the token, code length and wait time when the fragment is recreated. Subclasses
 * override the request, submit, tracking and result hooks to reuse this screen for other phone
 * flows.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;

import ru.pelraro.fragments.view.CounterTextView;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.CheckRegTokenCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.TornadoResponseProcessor2;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.ui.writemail.FeedbackActivity;
import ru.pelraro.util.Flurry;

public class PhoneConfirmFragment extends AccountPhoneBaseFragment {

	/**
	 * Asks the server, through callForCheckPhone, for a new code for the current registration
	 * token; the completion goes to onTokensSent.
	 */
	private static class RequestCheckPhoneEvent extends FragmentAccessEvent {

		protected RequestCheckPhoneEvent(PhoneConfirmFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder hodler) throws AccessibilityException {
			getDataManager().callForCheckPhone(hodler, ((PhoneConfirmFragment)getFragment()).getAccountLogin(), 
					((PhoneConfirmFragment)getFragment()).getRegToken(), this);
			((PhoneConfirmFragment)getFragment()).showProgress();
		}
		
		public void handleResult(PhoneConfirmFragment fragment, AbstractCommand command) {
			((PhoneConfirmFragment)getFragment()).hideProgress();
			fragment.onTokensSent(((CommandResult<?>)command.getResult()));
		}
		
		@Override
		public void onComplete(Fragment fragment, AbstractCommand command) {
			handleResult((PhoneConfirmFragment) fragment, command);
		}

	}

	/**
	 * Sends the typed code to checkPhoneConfirm; the completion goes to onCheckPhoneResult.
	 */
	private static class CheckPhoneEvent extends FragmentAccessEvent {

		protected CheckPhoneEvent(PhoneConfirmFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder hodler) throws AccessibilityException {
			// Token and code are read from the fragment when the event runs, not when it is
			// created.
			getDataManager().checkPhoneConfirm(hodler, ((PhoneConfirmFragment)getFragment()).getAccountLogin(), 
					((PhoneConfirmFragment)getFragment()).getRegToken(),
					((PhoneConfirmFragment)getFragment()).getEnteredCode(), this);
			((PhoneConfirmFragment)getFragment()).showProgress();
		}

		public void handleResult(PhoneConfirmFragment fragment, AbstractCommand command) {
			fragment.hideProgress();
			fragment.onCheckPhoneResult(((CommandResult<?>)command.getResult()));
		}
		
		@Override
		public void onComplete(Fragment fragment, AbstractCommand command) {
			handleResult((PhoneConfirmFragment) fragment, command);	
		}

	}

	private EditText codeInput;
	private View requestCallButton;
	private View contactSupportButton;
	private View requestCallView;
	private View contactSupportView;
	private CounterTextView counterLabel;
	/**
	 * Token, code length and wait time come from the arguments or the saved state, and each
	 * successful onTokensSent replaces them.
	 */
	private String registrationToken;
	private int codeLength;
	private int waitSeconds;
	/**
	 * The current screen mode. onCreate always sets it before onCreateView applies it.
	 */
	private ScreenState screenState;

	/**
	 * Serializable so the mode survives in the saved-instance bundle. Each state sets view
	 * visibility and counter text from the fragment's bound views, so apply must run after
	 * onCreateView has bound them.
	 */
	private static abstract class ScreenState implements Serializable {
		abstract void apply(PhoneConfirmFragment fragment);
	}

	/**
	 * Final mode: only the support view is shown, together with its info text, and no countdown is
	 * started.
	 */
	private static class SupportState extends ScreenState {
		@Override
		void apply(PhoneConfirmFragment fragment) {
			fragment.requestCallView.setVisibility(View.GONE);
			fragment.contactSupportView.setVisibility(View.VISIBLE);
			fragment.counterLabel.setText(R.string.contact_support_info);
		}
	}

	/**
	 * Initial mode: both action views are hidden while the counter runs for waitSeconds with the
	 * code_wait text. When it finishes, requestCallCounterListener switches to RequestCallState.
	 */
	private static class CodeWaitState extends ScreenState {
		@Override
		void apply(PhoneConfirmFragment fragment) {
			fragment.counterLabel.setVisibility(View.VISIBLE);
			fragment.requestCallView.setVisibility(View.GONE);
			fragment.contactSupportView.setVisibility(View.GONE);
			startWait(fragment, R.string.code_wait, fragment.requestCallCounterListener);
		}

		protected void startWait(PhoneConfirmFragment fragment, final int waitStateStringResId, CounterTextView.OnCountdownListener listener) {
			fragment.counterLabel.setText(fragment.getString(waitStateStringResId));
			fragment.counterLabel.setFinishListener(listener);
			// A countdown that is already running is not restarted, so applying a state again only
			// changes the text and the finish listener.
			if(fragment.counterLabel.getStatus() != CounterTextView.Status.RUNNING) {
				fragment.counterLabel.startCountdown(fragment.waitSeconds);
			}
		}

	}

	/**
	 * Mode after a new code request: the same kind of wait, but with the request_call_wait text,
	 * and when it finishes it moves on to SupportState instead of back to the call button.
	 */
	private static class RequestCallWaitState extends CodeWaitState {
		@Override
		void apply(PhoneConfirmFragment fragment) {
			fragment.counterLabel.setVisibility(View.VISIBLE);
			fragment.contactSupportView.setVisibility(View.GONE);
			fragment.requestCallView.setVisibility(View.GONE);
			startWait(fragment, R.string.request_call_wait, fragment.waitCounterListener);
		}
	}

	/**
	 * Shows the request-call button with its info text; this mode changes only when a tap leads to
	 * showCodeEntry.
	 */
	private static class RequestCallState extends ScreenState {
		@Override
		void apply(PhoneConfirmFragment fragment) {
			fragment.counterLabel.setVisibility(View.VISIBLE);
			fragment.contactSupportView.setVisibility(View.GONE);
			fragment.requestCallView.setVisibility(View.VISIBLE);
			fragment.counterLabel.setText(R.string.request_call_info);
		}
	}

	/**
	 * Finishing the first wait offers the call button.
	 */
	private CounterTextView.OnCountdownListener requestCallCounterListener = new CounterTextView.OnCountdownListener() {
		@Override
		public void onFinish() {
			screenState = new RequestCallState();
			screenState.apply(PhoneConfirmFragment.this);
		}
	};

	/**
	 * Finishing the wait after a request offers support instead.
	 */
	private CounterTextView.OnCountdownListener waitCounterListener = new CounterTextView.OnCountdownListener() {
		@Override
		public void onFinish() {
			screenState = new SupportState();
			screenState.apply(PhoneConfirmFragment.this);
		}
	};

	private TextWatcher codeTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Submits only when the length equals codeLength, which the LengthFilter also caps;
			// with codeLength 6 it fires on the sixth digit. Nothing is sent when checkInternet
			// returns false.
			if(s.length() == codeLength && checkInternet(R.string.no_internet_phone_confirm)) {
				submitCode(getEnteredCode(), getAccountLogin(), registrationToken);
			}
		}
	};

	protected String getEnteredCode() {
		return codeInput.getText().toString();
	}

	private View.OnClickListener requestCallClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			trackRequestCall();
			// The tap is tracked even when the network check then blocks the request.
			if(checkInternet(R.string.no_internet_request_call)) {
				requestCall(getAccountLogin(), registrationToken);
			}
		}
	};

	/**
	 * Flurry tracking hook; subclasses override it, and the one below, with their own events.
	 */
	protected void trackRequestCall() {
		Flurry.confirmPhoneRequestCall();		
	}

	protected void trackContactSupport() {
		Flurry.confirmPhoneContactSupport();
	}

	private View.OnClickListener contactSupportClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			trackContactSupport();
			startActivity(new Intent(getActivity(), FeedbackActivity.class));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A first creation reads from the arguments and a recreation restores from the saved
		// state; both paths use the same keys and leave screenState non-null.
		if(savedInstanceState == null) {
			screenState = new CodeWaitState();
			registrationToken = getArguments().getString("reg_token");
			codeLength = getArguments().getInt("code_length");
			waitSeconds = getArguments().getInt("wait_seconds");
		} else {
			screenState = (ScreenState) savedInstanceState.getSerializable("state_screen_state");
			registrationToken = savedInstanceState.getString("reg_token");
			codeLength = savedInstanceState.getInt("code_length");
			waitSeconds = savedInstanceState.getInt("wait_seconds");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		InputMethodManager inputMethodManager = 
				(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Asks for the keyboard on the code field that onCreateView focused.
		inputMethodManager.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.confirm_phone_fragment, null);
		loadAvatar(view);
		bindAccountInfo(view);
		((TextView)view.findViewById(R.id.phone)).setText(getMaskedPhone());
		counterLabel = (CounterTextView) view.findViewById(R.id.info_counter_label);
		codeInput = (EditText) view.findViewById(R.id.code_text);
		codeInput.requestFocus();
		requestCallView = view.findViewById(R.id.request_call_view);
		contactSupportView = view.findViewById(R.id.contact_support_view);
		// Typing is capped at codeLength characters.
		codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(codeLength)});
		codeInput.addTextChangedListener(codeTextWatcher);
		requestCallButton = view.findViewById(R.id.request_call_btn);
		contactSupportButton = view.findViewById(R.id.contact_support_btn);
		requestCallButton.setOnClickListener(requestCallClickListener);
		contactSupportButton.setOnClickListener(contactSupportClickListener);
		// The mode is applied only after every view it touches is bound.
		screenState.apply(PhoneConfirmFragment.this);
		applyHeaderBackground(view, getActivity());
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("state_screen_state", screenState);
		outState.putString("reg_token", registrationToken);
		outState.putInt("code_length", codeLength);
		outState.putInt("wait_seconds", waitSeconds);
	}

	protected void requestCall(String accountLogin, String regToken) {
		sendEvent(new RequestCheckPhoneEvent(this));
	}

	/**
	 * Only an OptionalDataResult carries RegTokenData. Any other result shows the error and keeps
	 * the old token, length and wait time.
	 */
	protected void onTokensSent(CommandResult<?> status) {
		if(isAdded()) {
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

	protected void showCodeEntry() {
		// Always moves to the post-request wait; its countdown uses the new waitSeconds unless a
		// countdown is still running.
		screenState = new RequestCallWaitState();
		screenState.apply(this);
	}

	protected void setRegToken(String token) {
		registrationToken = token;
	}

	protected void setCodeLength(int codeLength) {
		// Clears any partly typed code and caps the input at the new length, which the watcher now
		// compares against.
		this.codeLength = codeLength;
		codeInput.setText(null);
		codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.codeLength)});
	}

	protected void setWaitSeconds(int waitSeconds) {
		this.waitSeconds = waitSeconds;
	}

	/**
	 * The parameters are not used; the event reads login, token and typed code from the fragment.
	 */
	protected void submitCode(String code, String accountLogin, String regToken) {
		sendEvent(new CheckPhoneEvent(this));
	}

	/**
	 * Results that arrive after the fragment is detached are dropped. A ResourceIdResult failure
	 * also asks the host to restart the flow.
	 */
	private void onCheckPhoneResult(CommandResult<?> status) {
		if (isAdded()) {
			if(ServerCommandBase.statusOK(status)) {
				onCheckPhoneSuccess(status);
			} else {
				// Clearing the input lets the next complete entry trigger the watcher again.
				codeInput.setText(null);
				showRequestError(status);
				if(status instanceof TornadoResponseProcessor2.ResourceIdResult) {
					getHostCallbacks().onRestartRequested();
				}
			}
		}
	}

	/**
	 * A successful result carries a CheckRegTokenCommand.RegTokenResult, and its token goes to the
	 * host's onOldPhoneConfirmed.
	 */
	protected void onCheckPhoneSuccess(CommandResult<?> status) {
		CheckRegTokenCommand.RegTokenResult phoneResult = (CheckRegTokenCommand.RegTokenResult)status.getValue();
		getHostCallbacks().onOldPhoneConfirmed(phoneResult.getToken());
	}

	public String getRegToken() {
		return registrationToken;
	}

	public EditText getCodeInput() {
		return codeInput;
	}

}
