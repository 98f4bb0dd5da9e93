/*
 * Shows the invite screen and sends the user to one of three sharing paths: the system share
 * sheet, an email contact chooser or an SMS contact chooser. Almost every visible piece comes from
 * the launching activity's intent extras: title, speech text, image, templates and labels, each
 * with a fallback. Both chooser paths start RegShareEmailActivity with a layout id, a message type
 * and a set of forwarded extras. Analytics events use the launching intent's extras as parameters,
 * and request code 108 links the share sheet launch to the send event in onActivityResult.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.RegShareEmailActivity;
import ru.pelraro.util.Flurry;

public class RegShareFragment extends Fragment {

    /**
     * Kept as a field although it is only filled once in setupSpeechText.
     */
    private TextView speechText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment never gets onCreateOptionsMenu or onOptionsItemSelected.
        setHasOptionsMenu(true);
        Flurry.logBundleValue(getFlurryParams(), getString(R.string.flurry_tell_view_key), null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the done and home items; other items take the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            // The done action and the home arrow both finish the host activity.
            case R.id.toolbar_action_done:
            case android.R.id.home:
                closeScreen();
            break;
            default:
                result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The extra defaults to true, so the reg_share menu replaces the existing items unless the
        // caller turns it off; when off, the menu is left unchanged.
        if (isRightActionEnabled()) {
            menu.clear();
            inflater.inflate(R.menu.reg_share, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setupToolbar casts the host to ActionBarActivity, so this fragment needs such an
        // activity or the cast throws ClassCastException.
        View view = inflater.inflate(R.layout.reg_share_fragment, container, false);
        setupToolbar(view);
        setupSpeechText(view);
        setupRocketImage(view);
        setupShareButtons(view);
        return view;
    }

    private void closeScreen() {
        getActivity().finish();
    }

    private void setupToolbar(View root) {
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        // The title is set before setSupportActionBar, so the action bar picks it up when it takes
        // over the toolbar.
        toolbar.setTitle(getScreenTitle());
        ((ActionBarActivity) getActivity()).setSupportActionBar(toolbar);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_up_normal);
    }

    private void setupSpeechText(View root) {
        speechText = (TextView) root.findViewById(R.id.speech_text);
        speechText.setText(getSpeechText());
    }

    private void setupRocketImage(View root) {
        ImageView rocketImage = (ImageView) root.findViewById(R.id.rocket_image);
        rocketImage.setImageResource(getRocketImageRes());
    }

    private void setupShareButtons(View root) {
        root.findViewById(R.id.share_apps_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareViaApps();
            }
        });
        root.findViewById(R.id.share_mail_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Flurry.logBundleValue(getFlurryParams(), getString(R.string.flurry_tell_email_view_key), getString(R.string.flurry_reg_share_email_view));
                startShareActivity(R.layout.reg_share_email_chooser_activity, getEmailTemplate());
            }
        });
        root.findViewById(R.id.share_sms_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged under the same key as the screen view in onCreate; the value argument
                // tells the two apart.
                Flurry.logBundleValue(getFlurryParams(), getString(R.string.flurry_tell_view_key), getString(R.string.flurry_reg_share_sms_view));
                startShareActivity(R.layout.reg_share_sms_chooser_activity, getSmsTemplate());
            }
        });
    }

    private void startShareActivity(int contentView, String msgType) {
        // The email and SMS paths start the same activity; only the layout id and the message type
        // differ between them.
        Intent intent = new Intent(getActivity(), RegShareEmailActivity.class);
        intent.putExtra("extra_content_view", contentView);
        intent.putExtra("msg_type", msgType);
        // Forwards the labels, title and analytics event names so the chooser fragments can read
        // them from their own intent.
        putShareExtras(intent);
        startActivity(intent);
    }

    private Spannable buildSpeechText() {
        String userLogin = getUserLogin();
        SpannableString spannableString = new SpannableString(getString(R.string.ref_share_speech_shown, userLogin));
        // Colors characters 0 to login length red, for example 0 to 4 for the login "ivan".
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red_light)), 0, userLogin.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private String getUserLogin() {
        // Reads the login of the current mailbox profile through the MailApplication instance.
        MailApplication mailApplication = (MailApplication) getActivity().getApplicationContext();
        return mailApplication.getMailboxContext().getProfile().getLogin();
    }

    private void shareViaApps() {
        Flurry.logBundleValue(getFlurryParams(), getString(R.string.flurry_tell_social_view_key), getString(R.string.flurry_reg_share_social_view));
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getSharingText());
        sendIntent.setType("text/plain");
        // Request code 108 is the one onActivityResult checks to log a completed share.
        startActivityForResult(sendIntent, 108);
    }

    private String getSharingText() {
        String extraText = getActivity().getIntent().getStringExtra(getString(R.string.extra_sharing_via_apps_info_key));
        // A custom text gets the store link appended after one space, so "Join me" becomes "Join
        // me " followed by the link; without the extra, the default text is used.
        return extraText == null ? getDefaultShareText() : String.format("%s %s", extraText, getString(R.string.play_reg_share_link));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The send event is logged only for this request code and only when the result is
        // RESULT_OK.
        if (requestCode == 108 && resultCode == Activity.RESULT_OK) {
            Flurry.logBundleValue(getFlurryParams(), getString(R.string.flurry_tell_social_send_key), null);
        }
    }

    private String getScreenTitle() {
        String title = getActivity().getIntent().getStringExtra(getString(R.string.extra_title_key));
        // Also used by putShareExtras, so the chooser screen shows the same title.
        return title == null ?  getString(R.string.reg_share_title) : title;
    }

    private boolean isRightActionEnabled() {
        return getActivity().getIntent().getBooleanExtra(getString(R.string.extra_has_right_action_key), true);
    }

    private Spannable getSpeechText() {
        final String speechText = getActivity().getIntent().getStringExtra(getString(R.string.extra_speech_text_key));
        // A caller-supplied text is shown verbatim, without the red login highlight.
        return speechText == null ? buildSpeechText() : new SpannableString(speechText);
    }

    private String getSmsTemplate() {
        String template = getActivity().getIntent().getStringExtra(getString(R.string.extra_sms_sharing_template_key));
        // The template string travels to the chooser as "msg_type"; "share_my_address" is the SMS
        // default and "invite" the email default.
        return template == null ? "share_my_address" : template;
    }

    private String getEmailTemplate() {
        String template = getActivity().getIntent().getStringExtra(getString(R.string.extra_email_sharing_template_key));
        return template == null ? "invite" : template;
    }

    private int getRocketImageRes() {
        boolean shouldShowGears = getActivity().getIntent().getBooleanExtra(getString(R.string.extra_image_key), false);
        // The image extra defaults to false, which selects the rocket image; true selects the
        // settings image.
        return shouldShowGears ? R.drawable.img_settings_share : R.drawable.img_signup_share_rocket;
    }

    private String getEmailFragmentLabel() {
        return getActivity().getIntent().getStringExtra(getString(R.string.extra_email_fragment_label_key));
    }

    private String getSmsFragmentLabel() {
        return getActivity().getIntent().getStringExtra(getString(R.string.extra_sms_fragment_label_key));
    }

    private String getEmailSendEvent() {
        // Event names are stored under the analytics key strings themselves and are forwarded as
        // they are, null included.
        return getActivity().getIntent().getStringExtra(getString(R.string.flurry_tell_email_send_key));
    }

    private String getSmsSendEvent() {
        return getActivity().getIntent().getStringExtra(getString(R.string.flurry_tell_sms_send_key));
    }

    private void putShareExtras(Intent intent) {
        intent.putExtra(getString(R.string.extra_email_fragment_label_key), getEmailFragmentLabel());
        intent.putExtra(getString(R.string.extra_sms_fragment_label_key), getSmsFragmentLabel());
        intent.putExtra(getString(R.string.extra_title_key), getScreenTitle());
        intent.putExtra(getString(R.string.flurry_tell_email_send_key), getEmailSendEvent());
        intent.putExtra(getString(R.string.flurry_tell_sms_send_key), getSmsSendEvent());
    }

    private String getDefaultShareText() {
        return getString(R.string.ref_share_text, getUserLogin()).replace("@", " @ ").replace("y.com", "y. com")
                + "\n" + getString(R.string.play_reg_share_link);
    }

    private Bundle getFlurryParams() {
        // The launching intent's extras serve as the analytics parameters; the Bundle is null if
        // that intent had no extras.
        return getActivity().getIntent().getExtras();
    }

}
