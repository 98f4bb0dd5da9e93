package ru.pelraro.registration.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.request.AsyncTaskCmd;
import ru.pelraro.registration.request.SecretRegistrationCmd;
import ru.pelraro.registration.validator.CaptchaValidator;
import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

/**
 * Confirms the registration without a phone: the form is sent, then the code from the picture
 * finishes the registration.
 */
@Log.LogConfig(level = Log.Level.V, tag = "ConfirmationQuestionFragment")
public class ConfirmationQuestionFragment extends ConfirmationBaseFragment {
    private static final Log LOG = Log.forClass(ConfirmationQuestionFragment.class);
    private static final String ACTION = "confirmation_question_action";

    private EditText mCaptcha;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirmation_question_fragment, container, false);
        mCaptcha = (EditText) view.findViewById(R.id.confirmation_captcha);
        view.findViewById(AppResources.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        view.findViewById(R.id.switch_confirmation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ConfirmSwitcherInterface) getActivity()).switchToCodeFragment();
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

    private void confirm() {
        removeErrors();
        if (!new UserDataCheck(new CaptchaValidator(getActivity())).onCheck(mCaptcha)) {
            getConfirmationActivity().onCaptchaValidatorFailed();
            showErrors();
            return;
        }
        getAccountData().setCode(mCaptcha.getText().toString());
        startProgress();
        final SecretRegistrationCmd cmd = new SecretRegistrationCmd(getAccountData(), getActivity());
        new AsyncTaskCmd(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                if (isAdded()) {
                    if (cmd.getStatus() == Request.ResponseStatus.OK && cmd.getCookie() != null) {
                        onAccountRegistered(getAccountData().getRegistrationDomain(), getAccountData());
                    } else {
                        stopProgress();
                        getConfirmationActivity().onRegistrationFailed();
                        onServerErrors(cmd.getErrList());
                    }
                }
            }
        }.execute();
    }

    /**
     * Errors of the registration form go back to it; an error of the code is shown here.
     */
    private void onServerErrors(List<ErrorValues> errors) {
        if (errors == null || errors.isEmpty()) {
            addError(getString(AppResources.string.unknown_error));
            showErrors();
            return;
        }
        for (ErrorValues error : errors) {
            if (AbstractRegistrationFragment.canProcessError(error)) {
                moveInPreviousActivity(new ArrayList<ErrorValues>(errors));
                return;
            }
        }
        for (ErrorValues error : errors) {
            if (error.getKey().startsWith("reg_anketa") || error.getKey().equals("capcha")) {
                getConfirmationActivity().onCaptchaServerError();
                addError(getErrorMessage(error));
            } else {
                addError(getString(error.getErr().getErrorMsg()));
            }
        }
        showErrors();
    }

    private String getErrorMessage(ErrorValues error) {
        String message = getString(error.getErr().getErrorMsg());
        if (error.getErr() == ErrorStatus.INVALID) {
            message += " " + mCaptcha.getHint() + " " + getString(ErrorStatus.INVALID_END.getErrorMsg());
        }
        return message;
    }
}
