/*
 * Sets up a feedback composer with the recipient, copy and subject rows hidden and a body
 * pre-filled with diagnostics: OS, device, app version, account logins and count, network state,
 * locale and time zone, after three blank lines. Before sending, it checks the connection and
 * checks the body against the generated text through FeedbackBodyValidator. The send builder then
 * gets the feedback address from resources, a subject built from platform, model and app version,
 * and the body text. isEmptyDraft looks for the three-newline prefix, and closing shows a cancel
 * dialog instead of offering to save a draft.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.TimeZone;

import ru.pelraro.ctrl.dialogs.CancelNewMailboxDialog;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.util.Flurry;

public class FeedbackMailFragment extends NewMailFragment {

    /**
     * The generated body, kept so that validateBody compares the edited text against the same
     * value that was shown.
     */
    private String initialBody;

    public static FeedbackMailFragment create() {
        return new FeedbackMailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizes the window above the soft keyboard so the long body stays reachable.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // Hides every recipient row and its divider, because the address is fixed in
        // fillSendParameters.
        fragmentView.findViewById(R.id.to).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.copy).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.blind_copy).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.copy_blind_copy).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.gray_line_divider_1).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.gray_line_divider3).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.gray_line_divider_4).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.gray_line_divider_5).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.attachments_top_line).setVisibility(View.GONE);

        fragmentView.findViewById(R.id.theme_layout).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.subject).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.subject_label).setVisibility(View.GONE);


        EditText bodyField = (EditText) fragmentView.findViewById(R.id.mailbox_create_new_body);

        // Generated once per view creation, which replaces whatever the body held before.
        initialBody =  buildInitialBody();
        bodyField.setText(initialBody);
        ActionBarActivity attachedActivity = (ActionBarActivity) getActivity();
        attachedActivity.getSupportActionBar().setTitle(getString(R.string.mapp_mailedit_feedback));
        Flurry.logFeedbackView();
        return fragmentView;
    }

    /**
     * Left empty because opening this screen is logged in onCreateView through
     * Flurry.logFeedbackView.
     */
    @Override
    protected void trackScreenOpen() {
    }

    private UserDataValidator.Result validateBody() {
        FeedbackBodyValidator validator = new FeedbackBodyValidator(initialBody);
        return validator.validateText(bodyField.getText().toString());
    }


    @Override
    protected List<UserDataValidator.Result> collectSendValidations() {
        List<UserDataValidator.Result> results = new ArrayList<>();
        // Results are collected in order, with the connection check first and the body check
        // second.
        results.add(validateInternetConnection());
        results.add(validateBody());
        return results;
    }

    @Override
    protected void trackSend() {
        Flurry.logFeedbackSend();
    }

    @Override
    protected void fillSendParameters(SendMailParameters.SendMailBuilder sendMailBuilder) {
        // The subject comes from buildSubject, which builds a platform, model and version line,
        // not from the action bar.
        sendMailBuilder.setAttachmentsEditor(attachmentsEditor).setTo(getString(R.string.feedback_email)).setSubject(buildSubject())
                .setMessageBody(bodyField.getText().toString()).setCaptcha(sendAccount);
    }

    private String buildSubject() {
        // Produces "App|Android <release>|<model>|<app name> <version>, google|" followed by the
        // subject field's text, which is hidden here.
        return  new StringBuilder("App|Android ").append(Build.VERSION.RELEASE).append("|").append(Build.MODEL).append("|").
                append(getActivity().getResources().getString(R.string.about_dialog_app_name)). append(" ").
                append(getActivity().getResources().getString(R.string.app_version)).append(", google|").
                append( subjectField.getText().toString()).toString();
    }

    private String buildInitialBody() {
        // The block starts with a ===== header around the request text, and each line after it is
        // a label from resources followed by a value and "\n".
        String header = "=====\n" + getString(R.string.feedback_please_text) + "=====\n";
        String os = getString(R.string.feedback_os) + Build.VERSION.RELEASE + ", " + Build.DISPLAY + "\n";
        String device = getString(R.string.feedback_device) + getDeviceName() + "\n";
        String app = getString(R.string.feedback_app) + getActivity().getResources().getString(R.string.app_version) + ", google\n";
        String user = getString(R.string.feedback_user) + joinAccountLogins() + "\n";
        String accounts = getString(R.string.feedback_accounts_count) + dataManager.getAccounts().size() + "\n";
        String net = getString(R.string.feedback_net_status) + getNetworkStatus(getActivity().getApplicationContext()) + "\n";
        String langAll = getString(R.string.feedback_language);
        String countryAll =  getString(R.string.feedback_country);
        // getISO3Language and getISO3Country throw MissingResourceException when no three-letter
        // code exists; the fallback appends the locale's own string form.
        try {
            langAll =  langAll+ getResources().getConfiguration().locale.getISO3Language() + "\n";
            countryAll = countryAll + getResources().getConfiguration().locale.getISO3Country() + "\n";
        } catch (MissingResourceException e) {
            langAll = langAll + getResources().getConfiguration().locale + "\n";
            countryAll = countryAll + getResources().getConfiguration().locale + "\n";
        }
        // Gives the short standard-time name of the default zone, followed by its id.
        String timeZone = getString(R.string.time_zone) + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) +
                " " + TimeZone.getDefault().getID() + "\n";
        // isEmptyDraft relies on this leading "\n\n\n" to tell that the body is untouched.
        return "\n\n\n" + header + os + device + app + user + accounts + net + langAll + countryAll + timeZone;
    }

    private String joinAccountLogins() {
        StringBuilder builder = new StringBuilder();
        for (MailboxProfile mailboxProfile : getProfiles()) {
            builder.append(mailboxProfile.getLogin()).append(", ");
        }
        return FeedbackMailFragment.trimTrailingSeparator(builder).toString();
    }

    private static StringBuilder trimTrailingSeparator(StringBuilder builder) {
        // Example: "a@x, b@x, " has its last ", " at index 8, so replacing 8..10 gives "a@x, b@x".
        return builder.replace(builder.lastIndexOf(", "), builder.length(), "");
    }

    private List<MailboxProfile> getProfiles() {
        return dataManager.getAccounts();
    }

    /**
     * Returns "WIFI" for Wi-Fi, the mobile subtype name for mobile data, and "UNKNOWN" with no
     * active connection or for any other type.
     */
    public static String getNetworkStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if( activeNetworkInfo != null &&  activeNetworkInfo.isConnectedOrConnecting() ){
            if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                return "WIFI";
            } else if( activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).
                        getActiveNetworkInfo().getSubtypeName();
            }
        }
        return "UNKNOWN";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String device = Build.MODEL;
        // Avoids repeating the maker when the model already starts with it, with case-sensitive
        // matching. Example: maker "Maker" and model "X1" give "Maker X1", while model "Maker X1"
        // stays as is.
        if(!device.startsWith(manufacturer)) {
            return manufacturer + " " + device;
        } else {
            return device;
        }
    }

    @Override
    public boolean isEmptyDraft() {
        // Only the leading three newlines are checked, so edits further down the body still count
        // as empty; the subject must be blank and the attachments unedited.
        return !attachmentsEditor.isEdit() && bodyField.getText().toString().startsWith("\n\n\n")
                    && subjectField.getText().toString().length() == 0;
    }

    @Override
    public void showSaveDraftDialog() {
        // Closing shows CancelNewMailboxDialog rather than the save-draft dialog from the
        // superclass.
        CancelNewMailboxDialog dialog = new CancelNewMailboxDialog();
        dialog.show(getFragmentManager(), "feedback_closing_dialog");
    }
}
