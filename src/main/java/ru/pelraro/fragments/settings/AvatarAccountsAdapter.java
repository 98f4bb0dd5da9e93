/*
 * List adapter that shows each MailboxProfile as a row with login, separate first and last name
 * fields, edit icons beside each name and an avatar. Whether an account counts as visible is
 * decided by VisibilityController.ALL. A visible account gets a white background, enabled names
 * and avatar and shown edit icons; a hidden one gets a light grey background, disabled views and
 * no icons. Clicks on the avatar or an edit icon go to the ProfileActionListener with the row's
 * profile, and the name icons also pass the name read at bind time.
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

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

class AvatarAccountsAdapter extends BaseAdapter {
    private List<MailboxProfile> profiles;
    private final LayoutInflater inflater;
    private final Context context;
    private final MailImageLoader imageLoader;
    private final int avatarSize;
    private AccountManager accountManager;
    /**
     * Set after construction through setListener; the avatar click checks it for null before use.
     */
    ProfileActionListener listener = null;

    public AvatarAccountsAdapter(Context context, List<MailboxProfile> profiles) {
        this.context = context;
        this.profiles = profiles;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        avatarSize = (int) context.getResources().getDimension(R.dimen.mail_list_item_avatar_size);
        accountManager = AccountManager.get(this.context);
    }

    public void setListener(ProfileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are rebound in full by bindView, so every field and listener is reset for
        // the new profile.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.avatar_name_item, null);
        }

        MailboxProfile profile = profiles.get(position);
        bindView(convertView, profile);
        return convertView;
    }

    private void bindView(View convertView, MailboxProfile profile) {
        convertView.findViewById(R.id.account_details).setBackgroundColor(isVisible(profile) ? context.getResources()
                .getColor(R.color.white) : context.getResources().getColor(R.color.grey_light));

        ((TextView) convertView.findViewById(R.id.account_email)).setText(profile.getLogin());
        // bindNames fills the name fields and returns the names joined, which the image loader
        // receives as the account name.
        String accountName = bindNames(convertView, profile);
        ImageView avatarImageView = (ImageView) convertView.findViewById(R.id.account_avatar);

        // The avatar view is optional in the layout; without it the row has no avatar and no
        // avatar click.
        if (avatarImageView != null) {
            avatarImageView.setEnabled(isVisible(profile));
            imageLoader.displayAvatar(avatarImageView, profile.getLogin(), accountName, avatarSize, context);
            // The click handler reads the profile from this tag, which holds the profile the row
            // was last bound to.
            avatarImageView.setTag(profile);
            avatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAvatarClick((MailboxProfile) v.getTag());
                    }
                }
            });
        }
    }

    private String bindNames(View convertView, MailboxProfile profile) {
        Account account = new Account(profile.getLogin(), "com.my.mail");
        // Captured as final so the icon click handlers below report the names read at this bind.
        final String firstName = accountManager.getUserData(account, "account_key_first_name");
        final String lastName = accountManager.getUserData(account, "account_key_last_name");

        TextView firstNameTextView = (TextView) convertView.findViewById(R.id.account_first_name);
        firstNameTextView.setText(firstName);
        firstNameTextView.setEnabled(isVisible(profile));
        // Long names scroll sideways within one line instead of wrapping.
        firstNameTextView.setHorizontallyScrolling(true);

        TextView lastNameTextView = (TextView) convertView.findViewById(R.id.account_last_name);
        lastNameTextView.setText(lastName);
        lastNameTextView.setEnabled(isVisible(profile));
        lastNameTextView.setHorizontallyScrolling(true);

        ImageView firstNameIconImageView = (ImageView) convertView.findViewById(R.id.account_first_name_icon);
        firstNameIconImageView.setTag(profile);
        // Edit icons appear only for visible accounts; hidden accounts keep plain, disabled name
        // text.
        firstNameIconImageView.setVisibility(isVisible(profile) ? View.VISIBLE : View.GONE);
        firstNameIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFirstNameClick((MailboxProfile) v.getTag(), firstName);
            }
        });

        ImageView lastNameIconImageView = (ImageView) convertView.findViewById(R.id.account_last_name_icon);
        lastNameIconImageView.setTag(profile);
        lastNameIconImageView.setVisibility(isVisible(profile) ? View.VISIBLE : View.GONE);
        lastNameIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLastNameClick((MailboxProfile) v.getTag(), lastName);
            }
        });

        return joinNames(firstName, lastName);
    }

    /**
     * Empty or null parts are skipped before joining, so no stray spaces appear: "Ann" and null
     * give "Ann", and both empty give an empty string.
     */
    private String joinNames(String firstName, String lastName) {
        List<String> names = new ArrayList<String>();
        if (!TextUtils.isEmpty(firstName)) {
            names.add(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            names.add(lastName);
        }
        return TextUtils.join(" ", names);
    }

    /**
     * Uses the ALL controller rather than one given by the caller, and asks AccountManager afresh
     * on each of its several calls per row.
     */
    private boolean isVisible(MailboxProfile profile) {
        return ChooseAccountActivity.VisibilityController.ALL.checkAccount(AccountManager.get(context),
                profile.getLogin());
    }

    /**
     * Callbacks for the avatar and the two name edit icons; each receives the row's profile, and
     * the name callbacks also get the name shown, which may be null.
     */
    public interface ProfileActionListener {
        void onAvatarClick(MailboxProfile profile);

        void onFirstNameClick(MailboxProfile profile, String firstName);

        void onLastNameClick(MailboxProfile profile, String lastName);
    }

}
