/*
 * A registration form collects a first name, surname and email login, checks each field locally,
 * and shows problems both in one shared error container (mErrors) and on the matching
 * ErrorInputField. When the email field gains focus, server commands run in the background and
 * their suggested addresses appear in the field's dropdown. Pressing next requires the agreement
 * box, passing local checks and a network connection before control passes to the subclass's
 * processNextButtonClicked. The result of the confirmation screen either finishes the host
 * activity or restores the account data and displays the server's field errors. The host activity
 * must implement RegistrationActivityInterface, and subclasses supply the domain and may add
 * password, sex and birthday data.
 */
package ru.pelraro.registration.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.pelraro.resources.AppResources;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.util.AuthUtils;
import ru.pelraro.registration.request.AsyncTaskCmd;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.validator.AbstractUserDataCheck;
import ru.pelraro.registration.validator.EmailValidator;
import ru.pelraro.registration.validator.NameValidator;
import ru.pelraro.registration.validator.SurnameValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.uikit.view.ThumbnailDrawable;
import ru.pelraro.util.log.Log;
import ru.pelraro.widget.ErrorInputField;
import ru.pelraro.widget.ProgressListener;

public abstract class AbstractRegistrationFragment extends Fragment {
    /**
     * Request code that onActivityResult matches; results arriving with any other code are ignored
     * there.
     */
    protected static final int REQUEST_CONFIRM = 1;

    /**
     * Upper limit of suggestions shown at once; with 5 suggestions, showAltEmails shows the first
     * 3 plus a "show more" row, 4 rows in all.
     */
    private final static int SHOW_EMAILS = 3;

    /**
     * Intent extra key for the serialized AccountData, written by putExtrasInConfirmationIntent
     * and read back in onActivityResult.
     */
    public static final String ACCOUNT_DATA = "account_data";
    public static final String CONFIRMATION_ACTION = "confirmation_action";
    /**
     * Extra key whose value onActivityResult casts to an ArrayList of ErrorValues.
     */
    public static final String ERRORS_LIST = "errors_list";
    /**
     * Used both as the field name in email error messages and as the error key that
     * showErrorExistEmail matches.
     */
    public static final String E_MAIL = "e-mail";
    private static final Log LOG = Log.forClass(AbstractRegistrationFragment.class);

    /**
     * Set in onAttach and cleared in onDetach, so getActivityInterface returns null outside that
     * window.
     */
    private RegistrationActivityInterface activityInterface;
    private CheckEditTextInterface mFirstNameCheck;
    private CheckEditTextInterface mSecondNameCheck;
    private CheckEditTextInterface mEmailCheck;
    private EditText mFirstNameEditText;
    private EditText mSecondNameEditText;
    private AutoCompleteTextView mEmailTextView;
    private ErrorInputField mFirstNameRegView;
    private ErrorInputField mSecondNameRegView;
    private ErrorInputField mEmailRegView;

    private ScrollView mScrollView;
    private CheckBox mUserAgreementCheckBox;
    private Button mNextButton;
    private ProgressListener mErrors;

    private ProgressDialog mRequestDialog;
    private AccountData mAccountData;
    /**
     * True once the server reports the entered address as taken; isAccountDataValid then fails
     * even when the format is valid.
     */
    private boolean mIsEmailExist = false;

    /**
     * Any edit to the email text clears the taken flag and the container, so a server answer about
     * an older address cannot block the new one.
     */
    private TextWatcher mEmailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            setEmailExists(false);
            hideErrorContainer();
        }

        @Override
        public void afterTextChanged(final Editable editable) {
        }
    };

    /**
     * Shared by both name fields; any edit hides the error container.
     */
    private TextWatcher mNamesWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            hideErrorContainer();
        }

        @Override
        public void afterTextChanged(final Editable editable) {
        }

    };

    private View.OnClickListener mOnClickNext = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            onNextButtonClicked();
        }
    };

    /**
     * The next button is enabled only through mCheckListener, but its starting state comes from
     * the layout, so an unchecked box is handled here by scrolling to the bottom of the form
     * instead of proceeding.
     */
    protected void onNextButtonClicked() {
        if (mUserAgreementCheckBox.isChecked()) {
            startRegConfirmActivity();
        } else {
            mScrollView.scrollTo(0, mScrollView.getBottom());
        }
    }

    private CheckBox.OnCheckedChangeListener mCheckListener = new CheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            mNextButton.setEnabled(isChecked);
        }
    };

    /**
     * Suggestions are requested only when the field gains focus while enabled, but gaining focus
     * always clears the email error and the container.
     */
    private View.OnFocusChangeListener mFocusEmailChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            if (hasFocus && v.isEnabled()) {
                getEmailSuggests();
            }

            if (hasFocus) {
                mEmailRegView.setErrorShown(false);
                hideErrorContainer();
            }
        }
    };

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // RegistrationActivityInterface.
        activityInterface = (RegistrationActivityInterface) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activityInterface = null;
    }

    protected void setEmailExists(final boolean isExists) {
        mIsEmailExist = isExists;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the container.
        final View view = inflater.inflate(AppResources.layout.registration_fragment, null);

        setBackground(view);

        mFirstNameRegView = getFirstNameRegView(view);
        mFirstNameEditText = (EditText) view.findViewById(AppResources.id.first_name_edit);
        // The same view is cast to EditText and CheckEditTextInterface, so the layout's view must
        // be both, or this line throws ClassCastException.
        mFirstNameCheck = (CheckEditTextInterface) view.findViewById(AppResources.id.first_name_edit);

        mSecondNameRegView = getSurNameRegView(view);
        mSecondNameEditText = (EditText) view.findViewById(AppResources.id.surname_edit);
        mSecondNameCheck = (CheckEditTextInterface) view.findViewById(AppResources.id.surname_edit);

        // The email view must be an AutoCompleteTextView, an ErrorInputField and a
        // CheckEditTextInterface at once, since it is cast to all three.
        mEmailTextView = (AutoCompleteTextView) view.findViewById(AppResources.id.email_edit);
        mEmailRegView = (ErrorInputField) view.findViewById(AppResources.id.email_edit);
        mEmailCheck = (CheckEditTextInterface) view.findViewById(AppResources.id.email_edit);

        mErrors = (ProgressListener) view.findViewById(AppResources.id.errors_container);
        mScrollView = (ScrollView) view.findViewById(AppResources.id.scroll_view);
        mUserAgreementCheckBox = (CheckBox) view.findViewById(AppResources.id.user_agreement_checkbox);

        final TextView userAgreement = (TextView) view.findViewById(AppResources.id.user_agreement_text);
        // LinkMovementMethod makes the links in the HTML agreement text clickable; without it they
        // would render but not respond.
        userAgreement.setMovementMethod(LinkMovementMethod.getInstance());
        userAgreement.setText(Html.fromHtml(getResources().getString(AppResources.string.user_agreement)));

        mNextButton = (Button) view.findViewById(AppResources.id.next_button);

        // Must run after every view above is found, because the listeners it installs use those
        // fields.
        initUIListeners();

        return view;
    }

    private void setBackground(final View view) {
        ImageView icon = (ImageView) view.findViewById(AppResources.id.background_image);
        ThumbnailDrawable defaultBackground = ThumbnailDrawable.getDefault(getActivity());
        icon.setImageDrawable(defaultBackground);
    }

    protected ErrorInputField getSurNameRegView(final View view) {
        return (ErrorInputField) view.findViewById(AppResources.id.surname_field);
    }

    protected ErrorInputField getFirstNameRegView(final View view) {
        return (ErrorInputField) view.findViewById(AppResources.id.first_name_field);
    }

    /**
     * Each field gets a watcher that clears errors on edit and a UserDataCheck wrapping its
     * validator, whose reports go through addError into mErrors.
     */
    private void initUIListeners() {
        mFirstNameEditText.addTextChangedListener(mNamesWatcher);
        mFirstNameCheck.setOnCheck(new UserDataCheck(new NameValidator(getActivity())));
        mSecondNameEditText.addTextChangedListener(mNamesWatcher);
        mSecondNameCheck.setOnCheck(new UserDataCheck(new SurnameValidator(getActivity())));

        mEmailTextView.addTextChangedListener(mEmailWatcher);
        mEmailTextView.setOnFocusChangeListener(mFocusEmailChange);
        mEmailCheck.setOnCheck(new UserDataCheck(new EmailValidator(getActivity())));

        mUserAgreementCheckBox.setOnCheckedChangeListener(mCheckListener);
        mNextButton.setOnClickListener(mOnClickNext);

        initFocusListeners();
    }

    /**
     * Protected so subclasses can install listeners for their own fields; setting one here
     * replaces any focus listener set earlier on the name fields.
     */
    protected void initFocusListeners() {
        ErrorViewHolder firstNameViewHolder = new ErrorViewHolder(mFirstNameRegView);
        ErrorViewHolder surNameViewHolder = new ErrorViewHolder(mSecondNameRegView);

        mFirstNameEditText.setOnFocusChangeListener(firstNameViewHolder);
        mSecondNameEditText.setOnFocusChangeListener(surNameViewHolder);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CONFIRM) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    mAccountData = (AccountData) data.getSerializableExtra(ACCOUNT_DATA);
                    // The extra is taken as a raw ArrayList, so it must hold only ErrorValues or
                    // later reads will fail.
                    @SuppressWarnings("unchecked")
                    ArrayList<ErrorValues> list = (ArrayList) data.getSerializableExtra(ERRORS_LIST);
                    if (list != null) {
                        showResErrors(list);
                    }
                }
            }
        }
    }

    /**
     * Clears all earlier errors first, then handles each entry in order; an empty list leaves
     * everything hidden and showErrors is skipped.
     */
    public void showResErrors(final ArrayList<ErrorValues> errorList) {
        hideErrorContainer();
        hideErrorViews();
        for (int i = 0; i < errorList.size(); i++) {
            processError(errorList.get(i));
        }

        if (!errorList.isEmpty()) {
            showErrors();
        }
    }

    /**
     * The REACHED_ACCOUNTS and auth_token pair is tested first. A "domain" error marks the email
     * field without adding a message, and keys matching no branch are ignored.
     */
    protected void processError(final ErrorValues value) {
        if (value.getErr().equals(ErrorStatus.REACHED_ACCOUNTS) && value.getKey().equals("auth_token")) {
            addError(getString(AppResources.string.accounts_limit_reached));
        } else if (value.getKey().equals("login") || value.getKey().equals("email")) {
            addError(getErrorMessage(E_MAIL, value));
            getActivityInterface().onEmailServerError();
            mEmailRegView.setErrorShown(true);
        } else if (value.getKey().equals("domain")) {
            getActivityInterface().onDomainServerError();
            mEmailRegView.setErrorShown(true);
        } else if (value.getKey().equals("name.first")) {
            addError(getErrorMessage(mFirstNameRegView.getFieldName(), value));
            getActivityInterface().onFirstNameServerError();
            mFirstNameRegView.setErrorShown(true);
        } else if (value.getKey().equals("name.last")) {
            addError(getErrorMessage(mSecondNameRegView.getFieldName(), value));
            getActivityInterface().onSecondNameNameServerError();
            mSecondNameRegView.setErrorShown(true);
        } else if (value.getKey().equals("password")) {
            processPasswordError(value);
        }
    }

    /**
     * Static so callers can filter errors before they reach the fragment; it does not include the
     * auth_token case that processError handles.
     */
    public static boolean canProcessError(final ErrorValues value) {
        return value.getKey().equals("login") || value.getKey().equals("email") || value.getKey().equals("domain")
                || value.getKey().equals("name.first") || value.getKey().equals("name.last")
                || value.getKey().equals("password");
    }

    /**
     * No-op in the base form, which has no password field; subclasses override it.
     */
    protected void processPasswordError(final ErrorValues value) {
    }

    protected void hideErrorContainer() {
        mErrors.reset();
    }

    protected void hideErrorViews() {
        mFirstNameRegView.setErrorShown(false);
        mSecondNameRegView.setErrorShown(false);
        mEmailRegView.setErrorShown(false);
    }

    /**
     * For INVALID the message becomes status text, field name and INVALID_END text joined by
     * spaces, e.g. "<invalid> first name <end>". For every other status only the status text is
     * used and fieldName is ignored.
     */
    protected String getErrorMessage(final String fieldName, final ErrorValues item) {
        StringBuffer sb = new StringBuffer();
        sb.append(getString(item.getErr().getErrorMsg()));
        if (item.getErr() == ErrorStatus.INVALID) {
            sb.append(" ");
            sb.append(fieldName);
            sb.append(" ").append(getString(ErrorStatus.INVALID_END.getErrorMsg()));
        }

        return sb.toString();
    }

    /**
     * Each check runs without short-circuiting, so every failing field is highlighted and reported
     * to the activity interface in one pass.
     */
    protected boolean isAccountDataValid() {
        boolean isValid = true;

        hideErrorContainer();
        hideErrorViews();

        if (mFirstNameCheck.isCheck()) {
            mFirstNameRegView.setErrorShown(false);
        } else {
            isValid = false;
            getActivityInterface().onFirstNameValidatorFailed();
            mFirstNameRegView.setErrorShown(true);
        }

        if (mSecondNameCheck.isCheck()) {
            mSecondNameRegView.setErrorShown(false);
        } else {
            isValid = false;
            getActivityInterface().onSecondNameValidatorFailed();
            mSecondNameRegView.setErrorShown(true);
        }

        if (mEmailCheck.isCheck()) {
            mEmailRegView.setErrorShown(false);
        } else {
            isValid = false;
            getActivityInterface().onEmailValidatorFailed();
            mEmailRegView.setErrorShown(true);
        }

        if (mIsEmailExist) {
            isValid = false;
            getActivityInterface().onEmailValidatorFailed();
            mEmailRegView.setErrorShown(true);
            // Only fills the container; startRegConfirmActivity makes it visible through
            // showErrors when this method returns false.
            mErrors.setMessage(getString(AppResources.string.email_already_exists));
        }

        return isValid;
    }

    protected RegistrationActivityInterface getActivityInterface() {
        return activityInterface;
    }

    /**
     * Lets the shared validator base report into this fragment's error container and use the host
     * activity as its Context.
     */
    protected class UserDataCheck extends AbstractUserDataCheck {
        private final Log LOG = Log.forClass(UserDataCheck.class);

        public UserDataCheck(final UserDataValidator validator) {
            super(validator);
        }

        @Override
        protected void addError(final String error) {
            AbstractRegistrationFragment.this.addError(error);
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }
    }

    protected void addError(final String string) {
        mErrors.setMessage(string);
    }

    /**
     * An empty Rect is in mErrors' own coordinates, so the request scrolls the container's
     * top-left corner into view; false asks for a smooth scroll rather than a jump.
     */
    protected void showErrors() {
        mErrors.dismiss();
        final Rect imaginaryRect = new Rect();
        mScrollView.requestChildRectangleOnScreen((View) mErrors, imaginaryRect, false);
    }

    protected ProgressListener getErrors() {
        return mErrors;
    }

    /**
     * Order matters: local validation first, then clearing old errors, then the network check, and
     * only then the subclass step. Invalid data shows errors and goes no further.
     */
    private void startRegConfirmActivity() {
        if (isAccountDataValid()) {
            hideErrorContainer();

            if (AuthUtils.isNetworkConnected(getActivity())) {
                processNextButtonClicked();
            } else {
                Toast.makeText(getActivity(), AppResources.string.no_network_connection, Toast.LENGTH_SHORT).show();
            }
        } else {
            showErrors();
        }
    }

    protected abstract void processNextButtonClicked();

    /**
     * Creates the data object once and afterwards updates it in place, so every caller, including
     * data restored in onActivityResult, shares one instance filled from the current fields.
     */
    public AccountData getAccountData() {
        if (mAccountData == null) {
            mAccountData = new AccountData(getUserName(), getSurName(), getBirthday(), getSex(), getLogin(), getDomain(),
                    getPassword());
        } else {
            mAccountData.setAccountData(getUserName(), getSurName(), getBirthday(), getSex(), getLogin(), getDomain(),
                    getPassword());
        }

        return mAccountData;
    }

    /**
     * Calls getAccountData, so the extra reflects the field contents at the moment the intent is
     * built.
     */
    protected void putExtrasInConfirmationIntent(final Intent intent) {
        intent.putExtra(AbstractRegistrationFragment.ACCOUNT_DATA, getAccountData());
    }

    private String getUserName() {
        return mFirstNameEditText.getText().toString();
    }

    /**
     * Runs only when the email passes its local check and both names are non-empty; otherwise it
     * just clears the container and returns.
     */
    private void requestAlternativeEmails() {
        hideErrorContainer();

        if (!mEmailCheck.isCheck() || mFirstNameEditText.getText().toString().equals("")
                || mSecondNameEditText.getText().toString().equals("")) {
            return;
        }

        // A fresh instance replaces any data restored from the confirmation screen.
        mAccountData = new AccountData(getUserName(), getSurName(), getBirthday(), getSex(), getLogin(), getDomain(),
                getPassword());

        final CheckEmailCmd cmd = getCheckEmailCmd();

        new AsyncTaskCmd(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                // The command completes later, possibly after the fragment is detached; without
                // this check getString and the view calls would act on a fragment with no
                // activity.
                if (isAdded()) {
                    if (cmd.getStatus() == Request.ResponseStatus.OK) {
                        if (cmd.isEmailExist()) {
                            // The taken error is raised only if the server's login and domain
                            // equal what is in the field now; the alternatives are shown either
                            // way.
                            if (cmd.getEmail().equals(getLogin()) && getDomain().equals(cmd.getDomain())) {
                                setEmailExistsError(getString(AppResources.string.email_already_exists));
                            }

                            setEmailSuggestions(cmd.getAlternatives());
                        }
                    } else if (cmd.getStatus() == Request.ResponseStatus.ERROR) {
                        if (cmd.getErrList() != null) {
                            showErrorExistEmail(cmd.getErrList());
                        }
                    }
                }
            }
        }.execute();
    }

    protected CheckEmailCmd getCheckEmailCmd() {
        return new CheckEmailCmd(getAccountData(), getActivity());
    }

    /**
     * Sets the message and taken flag, then calls dismiss() on the container as showErrors does,
     * and marks the email field.
     */
    protected void setEmailExistsError(final String error) {
        mErrors.setMessage(error);
        setEmailExists(true);
        mErrors.dismiss();
        mEmailRegView.setErrorShown(true);
    }

    /**
     * The answer arrives asynchronously, so suggestions appear only if the email field still has
     * focus.
     */
    protected void setEmailSuggestions(final List<String> suggestions) {
        if (mEmailTextView.isFocused()) {
            showAltEmails(suggestions);
        }
    }

    /**
     * The click listener is swapped to match the list's shape. With 5 suggestions the adapter gets
     * 3 plus the "show more" string, and the listener keeps all 5 for expansion.
     */
    private void showAltEmails(List<String> suggestions) {
        if (suggestions.size() > SHOW_EMAILS) {
            final List<String> newItems = new ArrayList<>(suggestions.subList(0, SHOW_EMAILS));
            newItems.add(getActivity().getString(AppResources.string.show_more_emails));
            mEmailTextView.setOnItemClickListener(new EmailsSuggestShowMoreListener(suggestions));
            suggestions = newItems;
        } else {
            mEmailTextView.setOnItemClickListener(new EmailsSuggestClickListener());
        }

        ArrayAdapter<String> listAdapter = createSuggestsAdapter(suggestions);
        mEmailTextView.setAdapter(listAdapter);
        mEmailTextView.showDropDown();
    }

    private class EmailsSuggestClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            onEmailSuggestClicked(parent.getAdapter().getItem(position).toString());
        }
    }

    /**
     * Used only with a shortened list whose last row is "show more": with 4 rows, position 3
     * expands and positions 0 to 2 pick an address.
     */
    private class EmailsSuggestShowMoreListener implements AdapterView.OnItemClickListener {
        private final List<String> mAllEmails;

        private EmailsSuggestShowMoreListener(final List<String> allEmails) {
            mAllEmails = allEmails;
        }

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            boolean isShowMoreClicked = position == parent.getAdapter().getCount() - 1;
            if (isShowMoreClicked) {
                onShowMoreClicked(mAllEmails);
            } else {
                onEmailSuggestClicked(parent.getAdapter().getItem(position).toString());
            }
        }
    }

    /**
     * Keeps the text before the first '@', e.g. "ivan.petrov@host" gives "ivan.petrov", since
     * getDomain supplies the domain. A string with no '@' is kept whole, and setText also fires
     * mEmailWatcher, clearing the taken flag.
     */
    protected void onEmailSuggestClicked(final String email) {
        final String[] splitEmail = email.split("@");
        mEmailTextView.setText(splitEmail[0]);
        mEmailTextView.setSelection(splitEmail[0].length());
    }

    /**
     * Clearing the text also fires mEmailWatcher. The dropdown is posted to the view's handler so
     * it opens on a later pass of the UI message queue, after the current item click has finished.
     */
    private void onShowMoreClicked(List<String> suggestions) {
        final ArrayAdapter<String> listAdapter = createSuggestsAdapter(suggestions);
        mEmailTextView.setText("");
        mEmailTextView.setAdapter(listAdapter);
        mEmailTextView.setOnItemClickListener(new EmailsSuggestClickListener());
        mEmailTextView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mEmailTextView.showDropDown();
            }
        });
    }

    /**
     * Rows use the platform spinner dropdown layout, with each string bound to its text1 view.
     */
    private ArrayAdapter<String> createSuggestsAdapter(List<String> suggestions) {
        return new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, android.R.id.text1,
                suggestions);
    }

    /**
     * Needs both names non-empty. Errors from the server are shown only when a login has been
     * typed, because with an empty login there is no address for them to refer to.
     */
    private void requestEmailSuggestsByName() {
        hideErrorContainer();

        final String firstName = mFirstNameEditText.getText().toString();
        final String surName = mSecondNameEditText.getText().toString();

        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(surName)) {
            return;
        }

        mAccountData = new AccountData(getUserName(), getSurName(), getBirthday(), getSex(), getLogin(), getDomain(),
                getPassword());

        final GetAltEmailByNameCmd cmd = getGetAltEmailByNameCmd();

        new AsyncTaskCmd(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                if (isAdded()) {
                    if (cmd.getStatus() == Request.ResponseStatus.OK) {
                        setEmailSuggestions(cmd.getAlternatives());
                    } else if (cmd.getStatus() == Request.ResponseStatus.ERROR) {
                        List<ErrorValues> list = cmd.getErrList();
                        if (!getLogin().equals("") && list != null) {
                            showErrorExistEmail(list);
                        }
                    }
                }
            }
        }.execute();
    }

    protected GetAltEmailByNameCmd getGetAltEmailByNameCmd() {
        return new GetAltEmailByNameCmd(getAccountData(), getActivity());
    }

    /**
     * The base form has no sex, birthday or password fields, so these three getters return null
     * and AccountData is built with nulls unless a subclass overrides them.
     */
    protected AccountData.Sex getSex() {
        return null;
    }

    protected String getPassword() {
        return null;
    }

    private String getSurName() {
        return mSecondNameEditText.getText().toString();
    }

    protected Calendar getBirthday() {
        return null;
    }

    /**
     * Only items whose key equals E_MAIL ("e-mail") raise the taken error; other keys are ignored,
     * and several matches just set the same error again.
     */
    private void showErrorExistEmail(final List<ErrorValues> errList) {
        for (final ErrorValues item : errList) {
            if (item.getKey().equals(E_MAIL)) {
                setEmailExistsError(getString(AppResources.string.email_exists_error));
            }
        }
    }

    /**
     * A locally valid, non-empty login asks the server about that address and its alternatives;
     * otherwise suggestions are built from the names alone.
     */
    protected void getEmailSuggests() {
        if (mEmailCheck.isCheck() && !getLogin().equals("")) {
            requestAlternativeEmails();
        } else {
            requestEmailSuggestsByName();
        }
    }

    protected abstract String getDomain();

    /**
     * Lowercased with the default locale and final, so every comparison with server results in
     * this class uses the same normalised form.
     */
    protected final String getLogin() {
        return mEmailTextView.getText().toString().toLowerCase();
    }

    /**
     * The dialog is created once and reused; it is cancelable, so the user can dismiss it while a
     * request runs.
     */
    protected void startProgress() {
        if (mRequestDialog == null) {
            mRequestDialog = new ProgressDialog(getActivity());
        }
        mRequestDialog.setMessage(getResources().getString(AppResources.string.request_in_progress));
        mRequestDialog.setCancelable(true);
        mRequestDialog.show();
    }

    /**
     * Does nothing if startProgress was never called.
     */
    protected void stopProgress() {
        if (mRequestDialog != null) {
            mRequestDialog.dismiss();
        }
    }

    /**
     * Focus listener for one name field: gaining focus clears that field's error mark and the
     * shared container.
     */
    private class ErrorViewHolder implements View.OnFocusChangeListener {
        private final ErrorInputField mErrorView;

        public ErrorViewHolder(final ErrorInputField errorView) {
            mErrorView = errorView;
        }

        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            if (hasFocus) {
                getErrorView().setErrorShown(false);
                hideErrorContainer();
            }
        }

        protected ErrorInputField getErrorView() {
            return mErrorView;
        }
    }
}
