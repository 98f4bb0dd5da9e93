/*
 * Sends two server requests in order. requestCode validates the number, stores it in the shared
 * account data and sends MobileSignUp, showing the code field only on success. confirmCode then
 * validates the typed code and sends SignUpWithCookie with the same account data. Each request
 * runs in an AsyncTaskCmd whose callback does nothing once the fragment is no longer added.
 * Failures go to the hosting activity's ConfirmationActivityInterface callbacks and are sorted by
 * onServerErrors.
 */
package ru.pelraro.registration.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.my.mail.R;

import java.util.ArrayList;

import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.request.AsyncTaskCmd;
import ru.pelraro.registration.request.MobileSignUp;
import ru.pelraro.registration.request.SignUpWithCookie;
import ru.pelraro.registration.validator.PhoneCodeValidator;
import ru.pelraro.registration.validator.PhoneNumberValidator;
import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;
import ru.pelraro.widget.PhoneEditor;

/**
 * Confirms the registration by a phone: the form is sent with the number and a code is asked for
 * it, then the code from the SMS finishes the registration.
 */
@Log.LogConfig(level = Log.Level.V, tag = "ConfirmationCodeFragment")
public class ConfirmationCodeFragment extends ConfirmationBaseFragment {
    private static final Log LOG = Log.forClass(ConfirmationCodeFragment.class);
    private static final String ACTION = "confirmation_code_action";

    private PhoneEditor mPhone;
    private EditText mCode;
    private View mCodeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirmation_code_fragment, container, false);
        mPhone = (PhoneEditor) view.findViewById(R.id.phone);
        mCode = (EditText) view.findViewById(R.id.confirmation_code);
        // This layout is made visible only in requestCode, after a successful code request.
        mCodeLayout = view.findViewById(R.id.confirmation_code_layout);
        view.findViewById(R.id.request_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });
        view.findViewById(AppResources.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmCode();
            }
        });
        view.findViewById(R.id.switch_confirmation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ConfirmSwitcherInterface) getActivity()).switchToQuestionFragment();
            }
        });
        return view;
    }

    @Override
    protected String getAction() {
        return ACTION;
    }

    private ConfirmationActivityInterface getConfirmationActivity() {
        return (ConfirmationActivityInterface) getActivity();
    }

    private void requestCode() {
        // Clears errors from any earlier attempt before new ones are collected.
        removeErrors();
        // An invalid number stops here and no request is sent. The activity is told, and whatever
        // the check collected is shown.
        if (!new UserDataCheck(new PhoneNumberValidator(getActivity())).onCheck(mPhone)) {
            getConfirmationActivity().onPhoneNumberValidatorFailed();
            showErrors();
            return;
        }
        // Stored before sending, because MobileSignUp takes the whole account data and confirmCode
        // later sends the same object.
        getAccountData().setPhone(mPhone.getNumber());
        startProgress();
        final MobileSignUp cmd = new MobileSignUp(getActivity(), getAccountData());
        new AsyncTaskCmd(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                // The callback may arrive after the fragment is detached. It then does nothing at
                // all, not even stop the progress indicator.
                if (isAdded()) {
                    stopProgress();
                    // Success needs both an OK status and a request code of 1. An OK response with
                    // request code 0, for example, takes the failure branch.
                    if (cmd.getStatus() == Request.ResponseStatus.OK && cmd.getmRequestCode() == 1) {
                        getConfirmationActivity().onSendPhoneCode();
                        mCodeLayout.setVisibility(View.VISIBLE);
                        mCode.requestFocus();
                    } else {
                        getConfirmationActivity().onRegistrationFailed();
                        onServerErrors(cmd.getErrorList());
                    }
                }
            }
        }.execute();
    }

    private void confirmCode() {
        removeErrors();
        // An invalid code stops here and no request is sent; the activity is told, and the
        // collected errors are shown.
        if (!new UserDataCheck(new PhoneCodeValidator(getActivity())).onCheck(mCode)) {
            getConfirmationActivity().onPhoneCodeValidatorFailed();
            showErrors();
            return;
        }
        startProgress();
        final SignUpWithCookie cmd = new SignUpWithCookie(getActivity(), getAccountData(), mCode.getText().toString());
        new AsyncTaskCmd(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                if (isAdded()) {
                    // The account exists once the code is taken, whether or not the response
                    // carries a cookie.
                    if (cmd.getStatus() == Request.ResponseStatus.OK) {
                        // Progress is left running on success, unlike the failure branch, and
                        // onAccountRegistered takes over from here.
                        onAccountRegistered(getAccountData().getRegistrationDomain(), getAccountData());
                    } else {
                        stopProgress();
                        getConfirmationActivity().onRegistrationFailed();
                        onServerErrors(cmd.getErrorList());
                    }
                }
            }
        }.execute();
    }

    /**
     * Errors of the registration form go back to it; errors of the number or the code are shown
     * here.
     */
    private void onServerErrors(ArrayList<ErrorValues> errors) {
        // With no error details from the server, one generic message is shown.
        if (errors == null || errors.isEmpty()) {
            addError(getString(AppResources.string.unknown_error));
            showErrors();
            return;
        }
        // If any single error belongs to the registration form, the whole list goes back to the
        // previous screen and nothing is shown here.
        for (ErrorValues error : errors) {
            if (AbstractRegistrationFragment.canProcessError(error)) {
                moveInPreviousActivity(errors);
                return;
            }
        }
        // Every remaining error adds its own message. Keys starting with reg_token mark the code,
        // and keys starting with phones or exactly auth_token mark the number. The activity is
        // notified once for each such error, so errors phones.0 and reg_token give both callbacks
        // and two messages.
        for (ErrorValues error : errors) {
            if (error.getKey().startsWith("reg_token")) {
                getConfirmationActivity().onPhoneCodeServerError();
                // A code error always shows the fixed invalid-code text, whatever its status.
                addError(getString(AppResources.string.phone_code_invalid));
            } else if (error.getKey().startsWith("phones") || error.getKey().equals("auth_token")) {
                getConfirmationActivity().onPhoneNumberServerError();
                addError(getErrorMessage(error));
            } else {
                addError(getErrorMessage(error));
            }
        }
        showErrors();
    }

    private String getErrorMessage(ErrorValues error) {
        String message = getString(error.getErr().getErrorMsg());
        // INVALID gets the phone field's hint and a closing text appended, so the message names
        // the field.
        if (error.getErr() == ErrorStatus.INVALID) {
            message += " " + mPhone.getHint() + " " + getString(ErrorStatus.INVALID_END.getErrorMsg());
        }
        return message;
    }
}
