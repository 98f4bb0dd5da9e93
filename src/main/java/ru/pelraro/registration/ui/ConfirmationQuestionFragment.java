/*
 * Loads a captcha picture as soon as the view is built and keeps its cookie in the shared account
 * data. confirm then validates the question, answer and captcha, writes them into that account
 * data and sends SecretRegistrationCmd. Both requests run in AsyncTaskCmd, and their callbacks act
 * only while the fragment is added. Success needs an OK status and a cookie in the response;
 * otherwise onServerErrors sends the errors back to the form screen or shows them here.
 */
package ru.pelraro.registration.ui;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.request.Request;
import ru.pelraro.registration.request.AsyncTaskCmd;
import ru.pelraro.registration.request.RegCapchaCmd;
import ru.pelraro.registration.request.SecretRegistrationCmd;
import ru.pelraro.registration.validator.AnswerValidator;
import ru.pelraro.registration.validator.CaptchaValidator;
import ru.pelraro.registration.validator.QuestionValidator;
import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

/**
 * Confirms the registration without a phone: the form is sent with a secret question and its
 * answer, then the code from the server's picture finishes the registration.
 */
@Log.LogConfig(level = Log.Level.V, tag = "ConfirmationQuestionFragment")
public class ConfirmationQuestionFragment extends ConfirmationBaseFragment {
    private static final Log LOG = Log.forClass(ConfirmationQuestionFragment.class);
    private static final String ACTION = "confirmation_question_action";

    private EditText mQuestion;
    private EditText mAnswer;
    private EditText mCaptcha;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirmation_question_fragment, container, false);
        mQuestion = (EditText) view.findViewById(R.id.confirmation_question);
        mAnswer = (EditText) view.findViewById(R.id.confirmation_answer);
        mCaptcha = (EditText) view.findViewById(R.id.confirmation_captcha);
        // Starting the request while the view is built means the picture and its cookie can arrive
        // before the user submits.
        loadCaptcha((ImageView) view.findViewById(R.id.confirmation_captcha_image));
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

    /**
     * The server's picture of a code; its cookie goes with the code typed from it.
     */
    private void loadCaptcha(final ImageView image) {
        final RegCapchaCmd cmd = new RegCapchaCmd(getActivity());
        new AsyncTaskCmd(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                // A failed or late load leaves the image empty and does not set the cookie.
                if (isAdded() && cmd.getPicture() != null) {
                    getAccountData().setCookie(cmd.getCookie());
                    // Decodes the whole byte array. BitmapFactory returns null for bytes that are
                    // not an image, and the view is then left with no picture.
                    image.setImageBitmap(BitmapFactory.decodeByteArray(cmd.getPicture(), 0, cmd.getPicture().length));
                }
            }
        }.execute();
    }

    private void confirm() {
        removeErrors();
        // Each field is checked, so every error shows at once.
        boolean valid = new UserDataCheck(new QuestionValidator(getActivity())).onCheck(mQuestion);
        valid &= new UserDataCheck(new AnswerValidator(getActivity())).onCheck(mAnswer);
        // Only a captcha failure is reported to the activity; question and answer failures are
        // just shown.
        if (!new UserDataCheck(new CaptchaValidator(getActivity())).onCheck(mCaptcha)) {
            getConfirmationActivity().onCaptchaValidatorFailed();
            valid = false;
        }
        if (!valid) {
            showErrors();
            return;
        }
        // The question and answer are trimmed, while the captcha code is sent exactly as typed.
        getAccountData().setSecret(mQuestion.getText().toString().trim(), mAnswer.getText().toString().trim());
        getAccountData().setCode(mCaptcha.getText().toString());
        startProgress();
        final SecretRegistrationCmd cmd = new SecretRegistrationCmd(getAccountData(), getActivity());
        new AsyncTaskCmd(cmd) {
            @Override
            protected void onAsyncCommandCompleted() {
                if (isAdded()) {
                    // Unlike the code confirmation, an OK status without a cookie counts as a
                    // failure here.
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
                // Hands on a copy, so the list held by the command is not the one passed back.
                moveInPreviousActivity(new ArrayList<ErrorValues>(errors));
                return;
            }
        }
        for (ErrorValues error : errors) {
            // Keys starting with reg_anketa or exactly capcha count as captcha errors: the
            // activity is notified and an INVALID status gets the captcha hint appended. Any other
            // error shows only its plain status text.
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
