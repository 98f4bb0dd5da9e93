/*
 * Shared base for the account phone screens. It reads the account login from the hosting
 * activity's intent and the phone from the fragment's arguments. It fills the header with the
 * account's email, name, avatar and a thumbnail background. It gives subclasses helpers for the
 * connectivity check, a progress dialog and an error toast. Subclasses start a server request once
 * checkInternet passes, call showProgress while it runs and hideProgress when it ends, then either
 * report to the host activity through getHostCallbacks or call showRequestError. The host is
 * captured in onAttach and cleared in onDetach, so it is only available while the fragment is
 * attached.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.fragments.mailbox.FilterListener;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.TornadoResponseProcessor2;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.registration.ui.CountryCode;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.uikit.view.ThumbnailDrawable;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;
import ru.pelraro.widget.PhoneEditor;

public class AccountPhoneBaseFragment extends AbstractAccessFragment {
    private DataManager dataManager;
    /**
     * Dialog opened by showProgress; null whenever no dialog is showing, which lets hideProgress
     * skip a second dismiss.
     */
    protected ProgressDialog progressDialog;
    /**
     * Hosting activity seen as a FilterListener; set in onAttach, null after onDetach.
     */
    private FilterListener host;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context must be a MailApplication, or this cast throws
        // ClassCastException.
        dataManager = ((MailApplication) getActivity().getApplicationContext()).getDataManager();
    }

    /**
     * Builds a ThumbnailDrawable whose key carries only the header height from resources, and puts
     * it into the picture_background image. The view passed in must contain that id, or
     * findViewById returns null and setImageDrawable throws.
     */
    protected static void applyHeaderBackground(View view, Context context) {
        ThumbnailDrawable.ThumbnailKey key = new ThumbnailDrawable.ThumbnailKey();
        key.setHeight(context.getResources().getDimensionPixelSize(R.dimen.about_header_height));

        Drawable bg = ThumbnailDrawable.create(context, key);
        ImageView background = (ImageView) view.findViewById(R.id.picture_background);
        background.setImageDrawable(bg);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement FilterListener, or this cast throws
        // ClassCastException during attach.
        host = (FilterListener) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so a detached fragment holds no reference to its activity; the shown subclasses
        // reach it through getHostCallbacks only after checking isAdded.
        host = null;
    }

    /**
     * Read from the activity's intent on every call rather than cached; returns null if the extra
     * is absent.
     */
    protected String getAccountLogin() {
        return getActivity().getIntent().getStringExtra("account_login");
    }

    /**
     * Needs arguments to be set unless a subclass overrides it, as AccountPhoneFragment does with
     * the stored phone; getMaskedPhone calls the overriding version.
     */
    protected String getPhone() {
        return getArguments().getString("phone");
    }

    protected String getMaskedPhone() {
        String phone;
        // With no known phone, the number being typed in PhoneEditor is masked instead. The end
        // index covers country code plus number: a 2-digit code and a 10-digit number pass 12 to
        // maskPhone.
        if (TextUtils.isEmpty(getPhone())) {
            CountryCode code = PhoneEditor.getCountryCode(getActivity());
            String phoneNumber = PhoneEditor.getPhoneNumber(getActivity());
            int startHide = code.getPhoneCodeLength();
            int endHide = code.getPhoneNumberLength() + startHide;
            phone = PhoneEditor.maskPhone(phoneNumber, endHide, '*');
        } else {
            phone = PhoneEditor.maskPhone(getPhone(), 4, '*');
        }
        return phone;
    }

    protected void bindAccountInfo(View view) {
        TextView email = (TextView) view.findViewById(R.id.account_email);
        email.setText(getAccountLogin());
        TextView name = (TextView) view.findViewById(R.id.account_name);
        // The name row is optional in the layout; when present it is hidden rather than left blank
        // if the account has no first or last name.
        if (name != null) {
            final String displayName = getFullName(getAccountLogin());
            if(TextUtils.isEmpty(displayName)){
                name.setVisibility(View.GONE);
            }else{
                name.setText(displayName);
                name.setVisibility(View.VISIBLE);
            }
        }
    }

    private String getFullName(String login) {
        Account account = new Account(login, "com.my.mail");
        String firstName = AccountManager.get(getActivity()).getUserData(account, "account_key_first_name");
        String lastName = AccountManager.get(getActivity()).getUserData(account, "account_key_last_name");
        // missing names are left out so that the name row can be hidden
        StringBuilder nameBuilder = new StringBuilder()
                .append(firstName == null ? "" : firstName)
                .append(" ")
                .append(lastName == null ? "" : lastName);
        // trim removes the joining space when a name is missing: first "Ann" and no last name give
        // "Ann ", which trims to "Ann"; both missing give an empty string.
        return nameBuilder.toString().trim();
    }

    protected void loadAvatar(View view) {
        AccountManager am = AccountManager.get(getActivity());
        // Only the first name is handed to the image loader as the sender name, together with the
        // login and the avatar size truncated to whole pixels.
        String sender = am.getUserData(new Account(getAccountLogin(), "com.my.mail"),
                "account_key_first_name");

        MailImageLoader imageLoader = ((MailApplication) getActivity().getApplicationContext()).getImageLoader();
        int avatarSize = (int) getResources().getDimension(R.dimen.contact_info_avatar_size);
        ImageView avatarView = (ImageView) view.findViewById(R.id.account_avatar);
        imageLoader.displayAvatarForAccount(avatarView, getAccountLogin(), sender, avatarSize, getActivity());
    }

    protected boolean checkInternet(int reason) {
        // reason is a string resource id, shown as a long toast when offline; the returned boolean
        // lets callers skip the request in a single if.
        boolean isConnected = NetworkUtils.isNetworkAvailable(getActivity());
        if (!isConnected) {
            Toast.makeText(getActivity(), reason, Toast.LENGTH_LONG).show();
        }
        return isConnected;
    }

    protected void showRequestError(CommandResult<?> result) {
        int errorMessage;
        // A timed-out request arrives as an OptionalResult and is logged separately. Other
        // failures take their message from the result value: an Integer is used directly as a
        // string resource id, an ErrorInfo supplies its code and logs its message, and anything
        // else falls back to a generic message.
        if (result instanceof CommandResult.OptionalResult) {
            Flurry.logPhoneRequestTimedOut();
            errorMessage = R.string.request_timed_out;
        } else if (result.getValue() instanceof Integer) {
            Flurry.logDeleteAccountError("request_error");
            errorMessage = (Integer) result.getValue();
        } else if (result.getValue() instanceof TornadoResponseProcessor2.ErrorInfo) {
            TornadoResponseProcessor2.ErrorInfo errorInfo = (TornadoResponseProcessor2.ErrorInfo) result.getValue();
            Flurry.logDeleteAccountError(errorInfo.message);
            errorMessage = errorInfo.code;
        } else {
            Flurry.logDeleteAccountError("request_error");
            errorMessage = R.string.unable_to_complete_request;
        }
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

    protected void showProgress() {
        // Creates a fresh dialog on each call and keeps it in progressDialog for hideProgress to
        // dismiss.
        progressDialog = ProgressDialog.create(getActivity(), null, getString(R.string.loading));
        progressDialog.show();
    }

    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns null once the fragment is detached.
     */
    public FilterListener getHostCallbacks() {
        return host;
    }
}
