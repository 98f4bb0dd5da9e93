/*
 * Lists the mail accounts held by the application's data manager, one row per account with an
 * avatar, the login and, when the system account store holds a first or last name, the full name.
 * The anonymous observer reloads the profile list whenever the account resources change or are
 * invalidated. The constructor registers that observer, so callers must call unregisterObserver
 * when done. Whether a row is enabled comes from the visibility controller passed in, which is
 * asked for each login; bindView also greys out the email text of rows it rejects.
 */
package ru.pelraro.fragments.adapter;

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
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

public class AccountChooserAdapter extends BaseAdapter {
	/**
	 * Registered with the data manager in the constructor for both the item and the directory
	 * account content types; both callbacks end in reloadAccounts.
	 */
	private final ResourceObserver accountObserver = new ResourceObserver(
			"vnd.android.cursor.item/vnd.com.my.mailbox.content.accounts",
			"vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts") {
		@Override
		public void onChanged() {
			reloadAccounts();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final LayoutInflater inflater;

	private Context context;
	private final MailImageLoader imageLoader;
	private final int avatarSize;

	private final CommonDataManager dataManager;
	private final AccountManager accountManager;

	private List<MailboxProfile> profiles;
	private ChooseAccountActivity.VisibilityController visibilityController;

	public AccountChooserAdapter(Context context, ChooseAccountActivity.VisibilityController controller) {
		inflater = LayoutInflater.from(context);
		dataManager = ((MailApplication) context.getApplicationContext()).getDataManager();
		dataManager.registerObserver(accountObserver);
        // Runs before visibilityController, imageLoader and the other fields are assigned;
        // reloadAccounts only touches dataManager and profiles, so this order holds only while
        // that stays true.
        reloadAccounts();
		this.visibilityController = controller;
		this.imageLoader = ((MailApplication)context.getApplicationContext()).getImageLoader();
		this.avatarSize = (int) context.getResources().getDimension(R.dimen.account_security_avatar_size);
		this.accountManager = AccountManager.get(context);
		this.context = context;
	}

    private void reloadAccounts() {
        // Replaces the whole list rather than merging, then tells attached list views to rebind.
        profiles = dataManager.getAccounts();
        notifyDataSetChanged();
    }

    public void unregisterObserver(){
        dataManager.unregisterObserver(accountObserver);
    }

	@Override
	public int getCount() {
		return profiles.size();
	}

	@Override
	public Object getItem(int i) {
		return getProfile(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids do not follow an account across reloads.
		return i;
	}

	public MailboxProfile getProfile(int position) {
		return profiles.get(position);
	}

	private String getFullName(String accountName){
		// Names are looked up in the system account store under the login and this account type,
		// not read from the profile.
		final Account account = new Account(accountName, "com.my.mail");
		String firstName = accountManager.getUserData(account, "account_key_first_name");
		String secondName = accountManager.getUserData(account, "account_key_last_name");
		// missing names are left out so that the name row can be hidden
		return ((firstName == null ? "" : firstName) + " " + (secondName == null ? "" : secondName)).trim();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		if (view == null) {
			// The ViewHolder is kept in the view's tag, so a recycled row skips these lookups.
			view = inflater.inflate(R.layout.account_chooser_list_item, null);
			ViewHolder holder = new ViewHolder();
			holder.emailView = (TextView)view.findViewById(R.id.account_email);
			holder.nameView = (TextView)view.findViewById(R.id.account_name);
			holder.avatarView = (ImageView)view.findViewById(R.id.avatar);
			view.setTag(holder);
		}

		bindView(i, (ViewHolder) view.getTag());
		return view;
	}

	private void bindView(int i, ViewHolder holder) {
		String accountEmail = profiles.get(i).getLogin();
		imageLoader.displayAvatar(holder.avatarView, accountEmail, accountEmail, avatarSize, context);
		holder.emailView.setText(accountEmail);
		holder.emailView.setEnabled(isEnabled(i));

		String fullName = getFullName(accountEmail);
		// Example: a null first name and last name "Smith" give "Smith"; with both null the result
		// trims to "" and the name row is hidden.
		if (TextUtils.isEmpty(fullName)) {
			holder.nameView.setVisibility(View.GONE);
		} else {
			holder.nameView.setText(fullName);
			holder.nameView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean isEnabled(int position) {
		// Gets an AccountManager from the inflater's context on every call instead of using the
		// cached field; the controller decides each login on its own.
		return visibilityController.checkAccount(AccountManager.get(inflater.getContext()), profiles.get(position).getLogin());
	}

	private static class ViewHolder {

		private TextView emailView;

		private TextView nameView;

		private ImageView avatarView;

	}
}
