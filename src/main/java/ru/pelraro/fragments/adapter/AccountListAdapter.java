/*
 * Shows the data manager's mailbox accounts as list rows, each with an avatar, the login, an
 * optional full name and an unread counter. The constructor registers a ResourceObserver that
 * matches account and mail message content types, and every change it reports reloads the account
 * list and refreshes the rows. release() must be called to unregister that observer. The first row
 * uses its own layout. The full name is read from AccountManager user data for each login.
 */
package ru.pelraro.fragments.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.AccountImageView;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.W, tag = "AccountsAdapter")
public class AccountListAdapter extends BaseAdapter {

    private final Log log = Log.forClass(AccountListAdapter.class);

    /**
     * Created once per inflated row and stored as the view's default tag, where bindAccount reads
     * it back; mailsLabel can be null, which bindAccount checks before using it.
     */
    static class AccountViewHolder {
        AccountImageView avatar;
        TextView nameView;
        TextView mailsLabel;
        TextView counterView;
    }

    private final CommonDataManager dataManager;
    private final MailImageLoader imageLoader;
    private final int avatarSize;
    private AccountManager accountManager;
    private final LayoutInflater inflater;
    private List<MailboxProfile> accounts;
    private final String maxCounterLabel;
    /**
     * Being an anonymous inner class, it holds a reference to this adapter for as long as the data
     * manager keeps it registered.
     */
    private final ResourceObserver accountsObserver = new ResourceObserver(
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts",
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message") {

        @Override
        public void onChanged() {
            // The reload runs before super.onChanged, so the list is already fresh when this
            // observer's own listeners hear about the change.
            reloadAccounts();
            super.onChanged();
        }

        @Override
        public void onInvalidated() {
            // Going through onChanged means an invalidation also reloads, and super.onChanged
            // fires before super.onInvalidated.
            onChanged();
            super.onInvalidated();
        }

    };
    private Context context;

    @Override
    public Object getItem(int position) {
        return getAccount(position);
    }

    public AccountListAdapter(Context context) {
        final Resources resources = context.getResources();
        // getDimension returns pixels as a float, and the cast drops the fraction, for example
        // 40.5 becomes 40.
        avatarSize = (int) resources.getDimension(R.dimen.account_avatar_size);
        imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        accountManager = AccountManager.get(context);
        dataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
        // The observer stays registered until release() is called.
        dataManager.registerObserver(accountsObserver);
        maxCounterLabel = context.getString(R.string.action_bar_counter_max_value_exceeds_label);
        this.context = context;
        // Loads the list up front so getCount and getView have a list to read before any change
        // arrives.
        reloadAccounts();
    }

    public void release() {
        dataManager.unregisterObserver(accountsObserver);
    }

    /**
     * Swaps in whatever list the data manager returns, then asks attached views to redraw from it.
     */
    private void reloadAccounts() {
        accounts = dataManager.getAccounts();
        notifyDataSetChanged();
    }

    public MailboxProfile getAccount(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable across reloads that reorder the accounts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only fresh views get a holder; the list recycles views by view type, so a recycled view
        // already has the right layout and holder.
        if (convertView == null) {
            boolean first = getItemViewType(position) == 0;
            convertView = inflater.inflate(first ? R.layout.account_list_item_first : R.layout.account_list_item, parent, false);
            AccountViewHolder viewHolder = new AccountViewHolder();
            viewHolder.avatar = (AccountImageView) convertView.findViewById(R.id.account_avatar);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.account_name);
            viewHolder.counterView = (TextView) convertView.findViewById(R.id.account_counter);
            viewHolder.mailsLabel = (TextView) convertView.findViewById(R.id.account_mails_label);
            convertView.setTag(viewHolder);
        }

        bindAccount(convertView, accounts.get(position));

        // Uses a separate tag key so the holder stored under the default tag is not overwritten.
        convertView.setTag(R.id.account_list, Integer.valueOf(position));

        return convertView;
    }

    private void bindAccount(View view, MailboxProfile profile) {
        AccountViewHolder viewHolder = (AccountViewHolder) view.getTag();
        final String login = profile.getLogin();
        String name = buildFullName(login);
        imageLoader.displayAvatar(viewHolder.avatar, login, name, avatarSize, context);

        // Highlights the row whose login equals the current mailbox profile's login; a null login
        // is never highlighted.
        viewHolder.avatar.setHighlighted(login != null && login.equals(dataManager.getMailboxContext().getProfile().getLogin()));
        setCounter(viewHolder.counterView, dataManager.getAccountUnreadCount(profile.getLogin()));
        viewHolder.nameView.setText(login);
        if (viewHolder.mailsLabel != null) {
            // With no first or last name, the label is hidden instead of shown empty.
            viewHolder.mailsLabel.setVisibility(TextUtils.isEmpty(name) ? View.GONE : View.VISIBLE);
            viewHolder.mailsLabel.setText(name);
        }
    }

    /**
     * Joins the non-empty first and last name with one space; for example "Ann" and an empty last
     * name give "Ann", and two empty parts give "".
     */
    private String buildFullName(String login) {
        Account acc = new Account(login, "com.my.mail");
        String firstName = accountManager.getUserData(acc, "account_key_first_name");
        String lastName = accountManager.getUserData(acc, "account_key_last_name");
        List<String> nameList = new ArrayList<String>();

        if (!TextUtils.isEmpty(firstName)) {
            nameList.add(firstName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            nameList.add(lastName);
        }

        return TextUtils.join(" ", nameList);
    }

    private void setCounter(TextView counterView, int unreadCount) {
        // INVISIBLE rather than GONE keeps the counter's space, so the row layout does not shift.
        if (unreadCount == 0) {
            counterView.setVisibility(View.INVISIBLE);
        } else {
            // Counts from 1000 up show the shared overflow label; 999 is shown as "999".
            counterView.setText(unreadCount >= 1000 ? maxCounterLabel : String.valueOf(unreadCount));
            counterView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 gets type 0 and every other row gets type 1, which matches the two types reported
        // by getViewTypeCount.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

}
