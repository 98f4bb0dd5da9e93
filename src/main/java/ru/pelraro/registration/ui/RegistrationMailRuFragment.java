/*
 * Drives a registration form with a domain spinner, birthday, gender and password, filling in the
 * domain, birthday, sex and password hooks of AbstractRegistrationFragment. onCreateView wires the
 * listeners: typing a first name can set the gender from name lists, the password field clears
 * errors on focus or edit, and an editor action on it submits. Submitting runs CheckEmailCmd in
 * the background. If the email is free, it opens a confirmation activity for a result and passes
 * mCurAction, which a cancelled confirmation can replace for the next attempt.
 */
package ru.pelraro.registration.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.pelraro.fragments.view.ViewHelper;
import ru.pelraro.resources.AppResources;
import ru.pelraro.registration.request.AsyncTaskCmd;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.validator.PasswordValidator;
import ru.pelraro.uikit.dialog.DateDialog;
import ru.pelraro.uikit.view.FontEditText;
import ru.pelraro.widget.DateEditor;
import ru.pelraro.widget.ErrorInputField;

public class RegistrationMailRuFragment extends AbstractRegistrationFragment {

	private Spinner mDomains;
	private DateEditor mBirthDay;
	private RadioGroup mGender;
	private EditText mPassword;
	/**
	 * Starts as the current moment; onCreateView rolls it back one year, after which it is both
	 * the initial birthday and the upper bound for picked dates.
	 */
	private GregorianCalendar mMaxDate = new GregorianCalendar();
	private ErrorInputField mViewPassword;
	/**
	 * Sent as the confirmation_action extra; it gets a fixed default in onCreateView and is
	 * replaced by the extra a cancelled confirmation returns.
	 */
	private String mCurAction;
	/**
	 * Items carry a leading '@', which getDomain strips and setDomain expects.
	 */
	private DomainsAdapter mDomainAdapter;

	private OnClickListener mOnBirthdayClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Opens the picker at the birthday currently shown.
			Calendar c = mBirthDay.getDate();
			showDatePickerDialog(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Reset on every view creation, so an action returned by an earlier cancelled confirmation
		// does not outlive the view.
		mCurAction = "confirmation_code_action";

		this.mDomains = (Spinner) view.findViewById(AppResources.id.domains);
		final String[] domains = this.getResources().getStringArray(
				AppResources.array.domains);
		this.mDomainAdapter = new DomainsAdapter(getActivity(),
				android.R.layout.simple_spinner_item, android.R.id.text1,
				domains);
		mDomainAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.mDomains.setAdapter(mDomainAdapter);
		this.mDomains.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Keeps the adapter's record of the selected position in step with the spinner.
				mDomainAdapter.setSelectedItemPosition(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		mBirthDay = (DateEditor) view.findViewById(AppResources.id.birth);
		// roll changes only the year, giving the same day and time one year back.
		mMaxDate.roll(Calendar.YEAR, -1);
		if (mBirthDay != null) {
			mBirthDay.setOnClickListener(mOnBirthdayClick);
			mBirthDay.setDate(mMaxDate);
		}

		CheckBox showPassword = (CheckBox) view
				.findViewById(AppResources.id.show_password);
		if (showPassword != null) {
			showPassword.setOnCheckedChangeListener(showPasswordListener);
		}

		mViewPassword = (ErrorInputField) view
				.findViewById(AppResources.id.reg_password);
		mPassword = (EditText) view.findViewById(AppResources.id.password);
		mPassword.setOnFocusChangeListener(mPasswordFocusListener);
		mPassword.addTextChangedListener(mPasswordWatcher);
		mPassword.setOnEditorActionListener(mOnEditorActionListener);
		final PasswordValidator v = new PasswordValidator(getActivity());
		v.setLogin(getLogin());
		((CheckEditTextInterface) mPassword).setOnCheck(new UserDataCheck(v));

		// Enter on this view moves focus to its nextFocusDown target through mOnNextKeyListener.
		view.findViewById(AppResources.id.next_field).setOnKeyListener(mOnNextKeyListener);

		final EditText et = (EditText) view
				.findViewById(AppResources.id.first_name);
		// Each edit of the first name may change the gender radio buttons.
		et.addTextChangedListener(mNameWatcher);

		mGender = (RadioGroup) view.findViewById(AppResources.id.gender_radio_group);

		return view;
	}

	@Override
	protected void hideErrorContainer() {
		super.hideErrorContainer();
	}

	@Override
	protected void hideErrorViews() {
		super.hideErrorViews();
		// Adds the password field's own error flag to the base reset.
		mViewPassword.setErrorShown(false);
	}

	protected void showDatePickerDialog(int year, int monthOfYear,
			int dayOfMonth) {
		DateDialog dialog = new DateDialog(getActivity(), mDialogListener, year,
				monthOfYear, dayOfMonth);
		// The picker cannot pass mMaxDate, and onDateSet checks the result again.
		dialog.getPicker().setMaxDate(mMaxDate.getTimeInMillis());
		// The dialog is its own click handler for both buttons.
		dialog.addButton(DialogInterface.BUTTON_POSITIVE,
				getActivity().getString(android.R.string.ok), dialog);
		dialog.addButton(DialogInterface.BUTTON_NEGATIVE,
				getActivity().getString(android.R.string.cancel), dialog);
		dialog.show();
	}

	DateDialog.DateSetListener mDialogListener = new DateDialog.DateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// This is midnight of the chosen day, and before() compares it with mMaxDate including
			// its time of day, so picking that same day still passes.
			GregorianCalendar date = new GregorianCalendar(year, monthOfYear,
					dayOfMonth);
			if (date.before(mMaxDate)) {
				mBirthDay.setDate(date);
			} else {
				// A rejected date leaves the shown birthday unchanged.
				Toast.makeText(getActivity(), AppResources.string.birth_date_error, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	@Override
	protected String getDomain() {
		// For example, an item '@example.org' yields 'example.org'.
		final String domain = mDomainAdapter.getItem(mDomains.getSelectedItemPosition());
		// drop the leading '@'
		return domain.substring(1, domain.length());
	}

	@Override
	protected void onEmailSuggestClicked(String suggestion) {
		super.onEmailSuggestClicked(suggestion);

		final String[] emailPart = suggestion.split("@");
		setDomain("@" + emailPart[1]);

		// The base class handles the suggestion first. Focusing the password then also runs
		// mPasswordFocusListener.
		if (mPassword != null) mPassword.requestFocus();
	}

	protected void setDomain(String value) {
		// An unmatched value leaves the selection as it was. With duplicate items, the last match
		// wins because the loop does not stop.
		for (int i = 0; i < mDomainAdapter.getCount(); i++) {
			if (value.equals(mDomainAdapter.getItem(i))) {
				mDomains.setSelection(i);
			}
		}
	}

	@Override
	protected boolean isAccountDataValid() {
		// Base checks run first. A failed password check forces false even when they passed, and
		// the password field's error flag is updated either way.
		boolean result = super.isAccountDataValid();
		if (((CheckEditTextInterface) mPassword).isCheck()) {
			mViewPassword.setErrorShown(false);
		} else {
			getActivityInterface().onPasswordValidatorFailed();
			mViewPassword.setErrorShown(true);
			result = false;
		}
		return result;
	}

	@Override
	protected Calendar getBirthday() {
		return mBirthDay.getDate();
	}

	@Override
	protected String getPassword() {
		return this.mPassword.getText().toString();
	}

	@Override
	protected AccountData.Sex getSex() {
		// Any state but male checked, including nothing checked, counts as WOMAN.
		return mGender.getCheckedRadioButtonId() == AppResources.id.gender_male ? AccountData.Sex.MAN : AccountData.Sex.WOMAN;
	}

	private OnCheckedChangeListener showPasswordListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Looks the field up again instead of using mPassword because applyFont needs the
			// FontEditText type.
			final View rootView = getView();
			final FontEditText passwordView = (FontEditText) rootView
					.findViewById(AppResources.id.password);
			// The cursor position is saved before the transformation swap and restored after it; a
			// null transformation shows plain text.
			int selectionStart = passwordView.getSelectionStart();
			passwordView.setTransformationMethod(isChecked ? null
					: new PasswordTransformationMethod());
			passwordView.setSelection(selectionStart);
			passwordView.applyFont();
		}
	};

	private void setSexByName(String str) {
		// Texts shorter than two characters are ignored. The men list is tried first, and if
		// neither list matches, the current choice stays.
		if (str.length() >= 2) {
			final String[] menNames = getResources().getStringArray(AppResources.array.men);
			final String[] womenNames = getResources().getStringArray(
					AppResources.array.women);
			if (containsName(menNames, str)) {
				((RadioButton) mGender.findViewById(AppResources.id.gender_male))
						.setChecked(true);
			} else if (containsName(womenNames, str)) {
				((RadioButton) mGender.findViewById(AppResources.id.gender_female))
						.setChecked(true);
			}
		}
	}

	private boolean containsName(String[] names, String str) {
		boolean result = false;
		// The whole text must equal a name ignoring case, so 'ANNA' matches 'Anna', but a prefix
		// such as 'Ann' does not.
		str = str.toLowerCase();
		for (String name : names) {
			if (name.toLowerCase().equals(str)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	protected void processPasswordError(ErrorValues value) {
		// Server rejection of the password: the message joins the error list, the host is told,
		// and the field is marked.
		addError(getErrorMessage(mViewPassword.getFieldName(), value));
		getActivityInterface().onPasswordServerError();
		mViewPassword.setErrorShown(true);
	}

	private OnFocusChangeListener mPasswordFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// Entering the password requests email suggestions and clears both the error
				// container and the field's own error flag.
				getEmailSuggests();
				hideErrorContainer();
				mViewPassword.setErrorShown(false);
			}
		}
	};

	private TextWatcher mPasswordWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Any edit hides the shared error container but not the field's error flag.
			hideErrorContainer();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextWatcher mNameWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			setSexByName(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	OnKeyListener mOnNextKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			// Only key-down Enter is handled. It is consumed even when there is no next view to
			// focus.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					final int nextFocusId = v.getNextFocusDownId();
					if (nextFocusId != View.NO_ID) {
						final View next = getView().findViewById(nextFocusId);
						if (next != null) {
							// Focus is requested in a posted Runnable, after the current key event
							// is processed.
							next.post(new Runnable() {
								public void run() {
									next.requestFocus();
								}
							});
						}
					}
					result = true;
				}
			}
			return result;
		}
	};

	private TextView.OnEditorActionListener mOnEditorActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done, Next and a hardware Enter submit; any other action is passed on to the default
			// handling.
			if (!ViewHelper.isSubmitAction(actionId, event)) {
				return false;
			}
			onNextButtonClicked();
			return true;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a cancelled confirmation that returned data changes mCurAction; without the extra,
		// it becomes null.
		if (requestCode == REQUEST_CONFIRM
				&& resultCode == Activity.RESULT_CANCELED && data != null) {
			mCurAction = data.getStringExtra("confirmation_action");
		}
	}

	@Override
	protected void processNextButtonClicked() {
		startProgress();
		final CheckEmailCmd cmd = new CheckEmailCmd(getAccountData(),
				getActivity());
		new AsyncTaskCmd(cmd) {
			@Override
			protected void onAsyncCommandCompleted() {
				// The task can finish after the fragment is detached, so stopping progress,
				// reading strings and starting the activity are skipped then.
				if (isAdded()) {
					stopProgress();

					//check the email only
					if (cmd.isEmailExist()) {
						// The email is already taken, so its error is shown and no confirmation
						// starts.
						setEmailExistsError(getString(AppResources.string.email_exists_error));
					} else {
						startConfirmationActivity();
					}
				}
			}
		}.execute();
	}

	private void startConfirmationActivity() {
		Intent intent = new Intent(getString(AppResources.string.confirmation_action));
		// Restricts the action intent to this app's package.
		intent.setPackage(getActivity().getPackageName());
		intent.putExtra("confirmation_action", mCurAction);
		// Forwards the authenticator response from the host activity's intent unchanged.
		intent.putExtra(
				AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				(Parcelable) getActivity().getIntent().getParcelableExtra(
						AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
		putExtrasInConfirmationIntent(intent);
		// The host is notified before the activity starts. The result comes back to
		// onActivityResult under REQUEST_CONFIRM.
		getActivityInterface().onConfirmationShow();
		startActivityForResult(intent, REQUEST_CONFIRM);
	}
}
