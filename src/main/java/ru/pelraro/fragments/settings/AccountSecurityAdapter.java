/*
 * List adapter that shows one row per MailboxProfile: login, display name from AccountManager user
 * data, avatar, and a change-phone button. The button is enabled, with a click listener that
 * reports the row's profile to OnChangePhoneListener, only for accounts the given
 * VisibilityController accepts. Rows are recycled through a ViewHolder kept in the view's tag, and
 * the profile list is swapped with setProfiles.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

public class AccountSecurityAdapter extends BaseAdapter {
    /**
     * The adapter keeps the list reference it was given and reads it on each getCount and getView.
     */
    private List<MailboxProfile> profiles;
    private final LayoutInflater inflater;
    private final Context context;
    private final MailImageLoader imageLoader;
    private final int avatarSize;
    private OnChangePhoneListener listener;
    /**
     * Decides, per login, whether the change-phone button is active.
     */
    private ChooseAccountActivity.VisibilityController visibilityController;
    private final AccountManager accountManager;

    public AccountSecurityAdapter(Context context, List<MailboxProfile> profiles,
                                  OnChangePhoneListener listener, ChooseAccountActivity.VisibilityController visibilityController) {
        this.context = context;
        this.profiles = profiles;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
        this.listener = listener;
        this.visibilityController = visibilityController;
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        avatarSize = (int) context.getResources().getDimension(R.dimen.account_security_avatar_size);
        accountManager = AccountManager.get(this.context);
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    public MailboxProfile getProfile(int i) {
        return profiles.get(i);
    }

    @Override
    public Object getItem(int position) {
        return getProfile(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder is built only for freshly inflated rows; recycled rows already carry one in
        // their tag, which the cast below relies on.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.account_security_item, null);

            ViewHolder holder = new ViewHolder();
            holder.emailView = (TextView) convertView.findViewById(R.id.account_email);
            holder.nameView = (TextView) convertView.findViewById(R.id.account_name);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            holder.changePhoneButton = convertView.findViewById(R.id.change_phone_button);

            convertView.setTag(holder);
        }

        MailboxProfile profile = profiles.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        bindHolder(holder, profile);
        return convertView;
    }

    /**
     * Same join as in AccountPhoneBaseFragment: a missing first or last name leaves a space that
     * trim removes, so only a last name "Lee" gives "Lee".
     */
    private String getDisplayName(String login) {
        Account account = new Account(login, "com.my.mail");
        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");
        // missing names are left out so that the name row can be hidden
        StringBuilder nameBuilder = new StringBuilder()
                .append(firstName == null ? "" : firstName)
                .append(" ")
                .append(lastName == null ? "" : lastName);
        return nameBuilder.toString().trim();
    }

    private void bindHolder(ViewHolder holder, MailboxProfile profile) {
        holder.emailView.setText(profile.getLogin());

        final String name = getDisplayName(profile.getLogin());
        if(TextUtils.isEmpty(name)){
            holder.nameView.setVisibility(View.GONE);
        }else{
            holder.nameView.setText(name);
            holder.nameView.setVisibility(View.VISIBLE);
        }
        // The click handler reads the profile from this tag, so it always reports the profile the
        // row was last bound to.
        holder.changePhoneButton.setTag(profile);

        // The login is passed both as the account key and as the name the loader receives.
        imageLoader.displayAvatar(holder.avatarView, profile.getLogin(), profile.getLogin(), avatarSize, context);

        if (visibilityController.checkAccount(AccountManager.get(context), profile.getLogin())) {
            holder.changePhoneButton.setEnabled(true);
            holder.changePhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onChangePhoneClick((MailboxProfile) view.getTag());
                }
            });
        } else {
            holder.changePhoneButton.setEnabled(false);
        }
    }

    /**
     * Only replaces the reference; the list view shows the new profiles once it next asks for
     * rows, for example after notifyDataSetChanged.
     */
    public void setProfiles(List<MailboxProfile> profiles) {
        this.profiles = profiles;
    }

    /**
     * Receives the profile of the row whose enabled change-phone button was clicked.
     */
    public interface OnChangePhoneListener {
        void onChangePhoneClick(MailboxProfile profile);
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row.
     */
    private static class ViewHolder {
        private TextView emailView;
        private TextView nameView;
        private ImageView avatarView;
        private View changePhoneButton;
    }
}
