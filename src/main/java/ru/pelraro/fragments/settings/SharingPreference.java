/*
 * Settings row that replaces the standard preference view with a layout of three share buttons.
 * The email and SMS buttons each log an event through Flurry.logBundleValue with this preference's
 * extras bundle. They then open RegShareEmailActivity with a chooser layout id, a message template
 * and a fixed set of label and title extras. The app button logs its own event and sends a
 * plain-text ACTION_SEND intent carrying the sharing text. All texts, and even the extra keys,
 * come from string resources.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.mailapp.RegShareEmailActivity;
import ru.pelraro.util.Flurry;

public class SharingPreference extends Preference {

    public SharingPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SharingPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SharingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharingPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The parent is passed only for layout parameters; false leaves attaching to the
        // framework, which receives the returned view.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.share_preference, parent, false);

        // The listener fields are declared further down, but they are set during construction,
        // before the framework can call onCreateView, so they are non-null here.
        root.findViewById(R.id.share_app).setOnClickListener(shareAppListener);
        root.findViewById(R.id.share_email).setOnClickListener(shareEmailListener);
        root.findViewById(R.id.share_sms).setOnClickListener(shareSmsListener);

        return root;
    }

    private final View.OnClickListener shareEmailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Flurry.logBundleValue(getExtras(),
                    getContext().getString(R.string.flurry_tell_email_view_key),
                    getContext().getString(R.string.flurry_reg_share_email_view));
            // The email template string travels as "msg_type", and the layout id tells
            // RegShareEmailActivity which chooser content view to show; the SMS listener does the
            // same with its own layout and template.
            startRegShareActivity(R.layout.reg_share_email_chooser_activity,
                    getEmailSharingTemplate());
        }
    };

    private final View.OnClickListener shareSmsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Flurry.logBundleValue(getExtras(),
                    getContext().getString(R.string.flurry_tell_view_key),
                    getContext().getString(R.string.flurry_reg_share_sms_view));
            startRegShareActivity(R.layout.reg_share_sms_chooser_activity,
                    getSmsSharingTemplate());
        }
    };


    private final View.OnClickListener shareAppListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            shareViaSocial();
        }
    };

    private void startRegShareActivity(int layoutId, String msgType) {
        final Intent intent = new Intent(getContext(), RegShareEmailActivity.class);
        intent.putExtra("extra_content_view", layoutId);
        intent.putExtra("msg_type", msgType);
        // Both the email path and the SMS path add the same five extras, so the opened activity
        // gets both fragment labels whichever button was pressed.
        putShareExtras(intent);
        getContext().startActivity(intent);
    }

    private void shareViaSocial() {
        Flurry.logBundleValue(getExtras(),
                getContext().getString(R.string.flurry_tell_social_view_key),
                getContext().getString(R.string.flurry_reg_share_social_view));
        // The intent is started directly rather than wrapped in a chooser, so the platform's
        // normal intent resolution picks the receiving app.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                getShareText());
        shareIntent.setType("text/plain");
        getContext().startActivity(shareIntent);
    }


    private String getSmsSharingTemplate() {
        return getContext().getString(R.string.extra_sms_sharing_template);
    }

    private String getEmailSharingTemplate() {
        return getContext().getString(R.string.extra_email_sharing_template);
    }

    private String getEmailShareTitle() {
        return getContext().getString(R.string.setting_share_via_email);
    }

    private String getSmsShareTitle() {
        return getContext().getString(R.string.setting_share_via_sms);
    }

    private String getEmailSendText() {
        return getContext().getString(R.string.flurry_tell_email_send);
    }

    private String getSmsSendText() {
        return getContext().getString(R.string.flurry_tell_sms_send);
    }

    private void putShareExtras(Intent intent) {
        // Each extra key is itself read from a string resource, so the receiving side must look
        // the values up with the same resource strings.
        intent.putExtra(getContext().getString(R.string.extra_email_fragment_label_key), getEmailShareTitle());
        intent.putExtra(getContext().getString(R.string.extra_sms_fragment_label_key), getSmsShareTitle());
        intent.putExtra(getContext().getString(R.string.extra_title_key), getTellFriendsTitle());
        intent.putExtra(getContext().getString(R.string.flurry_tell_email_send_key), getEmailSendText());
        intent.putExtra(getContext().getString(R.string.flurry_tell_sms_send_key), getSmsSendText());
    }

    public CharSequence getTellFriendsTitle() {
        return getContext().getString(R.string.tell_friends);
    }

    private String getShareText() {
        return getContext().getString(R.string.sharing_via_apps_text_info);
    }

}
