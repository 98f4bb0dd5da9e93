/*
 * Shows one mail contact: name, address, avatar, a header picture and the phone numbers stored for
 * that address. It also offers actions to write to the contact, search their mail, add a sender
 * filter, text a number or copy a value by long press. The contact arrives as a serialized
 * ContactInfo in the fragment arguments, which onCreate reads, so the fragment must be built
 * through newInstance. Phones come from a CursorLoader with id 0 that onCreateView starts; when it
 * delivers, showPhones rebuilds phoneContainer and the loader is destroyed.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.FilterSendersCommand;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.uikit.view.ThumbnailDrawable;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.StringUtils;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;

@SuppressLint("ValidFragment")
public class ContactInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Receives one inflated row per phone plus a trailing divider; it is cleared before each
	 * rebuild and on loader reset.
	 */
	private ViewGroup phoneContainer;
	private LayoutInflater layoutInflater;

	/**
	 * Long-press handler for the email and phone rows: puts value on the clipboard as plain text
	 * under label, then shows a short toast.
	 */
	private static class CopyOnLongClickListener implements View.OnLongClickListener {
		private final String label;
		private final String value;

		public CopyOnLongClickListener(String label, String value) {
			super();
			this.label = label;
			this.value = value;
		}

		@Override
		public boolean onLongClick(View v) {
			Context context = v.getContext();
			copyToClipboard(context);
			showCopiedToast(context);
			// Returning true consumes the long press, so the view does not also deliver its click.
			return true;
		}

		private void copyToClipboard(Context context) {
			CharSequence text = value;
			// The clip label is the visible name of the copied item (the email or phone-number
			// string), and the MIME type marks the value as plain text.
			ClipData clipData = new ClipData(label, new String[]{"text/plain"}, new ClipData.Item(text));
			ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboardManager.setPrimaryClip(clipData);
		}

		private void showCopiedToast(Context context) {
			Toast.makeText(context, R.string.copied_to_clipboard_toast, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts whatever activity handles an sms: URI for phoneNumber, using the context given at
	 * construction.
	 */
	private static class SmsClickListener implements View.OnClickListener {
		private Context context;
		private String phoneNumber;

		SmsClickListener(Context context, String phoneNumber) {
			this.context     = context;
			this.phoneNumber = phoneNumber;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
			context.startActivity(intent);
		}
	}

	/**
	 * Serializable so it can be stored in the argument Bundle. displayName may be null or blank,
	 * and alternateEmail, not email, is the recipient that sendEmail puts into the compose intent.
	 */
	public static class ContactInfo implements Serializable {
		public final String displayName;
		public final String email;
		public final String alternateEmail;

		public ContactInfo(String displayName, String email, String alternateEmail) {
			this.displayName = displayName;
			this.email       = email;
			this.alternateEmail  = alternateEmail;
		}
	}

	private ContactInfo contactInfo;
	private MailImageLoader imageLoader;

	private CommonDataManager dataManager;

	/**
	 * The "contactInfo" key must match the one onCreate reads; the framework keeps arguments when
	 * it recreates the fragment, so the contact is available again after that.
	 */
	public static ContactInfoFragment newInstance(ContactInfo contactInfo) {
		ContactInfoFragment result = new ContactInfoFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("contactInfo", contactInfo);
		result.setArguments(arguments);
		return result;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fetched at attach time so it is set before onCreateView loads the avatar.
		imageLoader = ((MailApplication)activity.getApplicationContext()).getImageLoader();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		layoutInflater = LayoutInflater.from(getActivity());
		dataManager = ((MailApplication)getActivity().getApplicationContext()).getDataManager();
		contactInfo = (ContactInfo)getArguments().getSerializable("contactInfo");
		getActivity().overridePendingTransition(R.anim.fade_in, R.anim.empty);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				getActivity().finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().overridePendingTransition(R.anim.empty, R.anim.fade_out);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_info, container, false);
		phoneContainer = (ViewGroup)view.findViewById(R.id.phone_container);

		setupToolbar(view);

		((TextView)view.findViewById(R.id.account_name)).setText(getDisplayName());
		((TextView)view.findViewById(R.id.contact_email)).setText(contactInfo.email);

		view.findViewById(R.id.search_all_mails).setOnClickListener(searchClickListener);

		View email = view.findViewById(R.id.email_container);
		email.setOnClickListener(emailClickListener);
		// Long press on the address row copies contactInfo.email, while a plain click composes a
		// message.
		email.setOnLongClickListener(new CopyOnLongClickListener(getString(R.string.email), contactInfo.email));

		ImageButton filterContactButton = (ImageButton)view.findViewById(R.id.contact_filter);
		filterContactButton.setOnClickListener(filterClickListener);
		updateFilterButton(filterContactButton);

		int iconSize = (int)getResources().getDimension(R.dimen.mail_list_item_avatar_big_size);
		imageLoader.displayAvatarForAccount((ImageView)view.findViewById(R.id.account_avatar), contactInfo.email, contactInfo.displayName, iconSize, getActivity());

		// Id 0 is the id onPhonesLoaded destroys; args are null because onCreateLoader takes
		// everything it needs from fields.
		getLoaderManager().initLoader(0, null, this);

		setupPictureBackground(view, getActivity());
		
		Flurry.logContactInfoView();
		return view;
	}


	/**
	 * Fills the picture_background view with a ThumbnailDrawable whose key carries only the header
	 * height in pixels.
	 */
	protected static void setupPictureBackground(View container, Context context) {
		ThumbnailDrawable.ThumbnailKey key = new ThumbnailDrawable.ThumbnailKey();
		key.setHeight(context.getResources().getDimensionPixelSize(R.dimen.about_header_height));
		Drawable drawable = ThumbnailDrawable.create(context, key);
		((ImageView)container.findViewById(R.id.picture_background))
				.setImageDrawable(drawable);
	}

	private void setupToolbar(View container) {
		// The title is blanked, and the toolbar's own navigation icon is read before the toolbar
		// becomes the support action bar, then set back as the up indicator; the host must be an
		// ActionBarActivity for the casts to succeed.
		Toolbar toolbar = (Toolbar)container.findViewById(R.id.toolbar);
		toolbar.setTitle("");
		Drawable arrow = toolbar.getNavigationIcon();
		((ActionBarActivity)getActivity()).setSupportActionBar(toolbar);
		((ActionBarActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(arrow);
	}

	private String getDisplayName() {
		String result = contactInfo.displayName;
		if (result == null || result.trim().length() == 0) {
			result = contactInfo.email;
		}
		return result;
	}

	/**
	 * Shows the filter button only when the current profile's login passes the ALL check against
	 * the device's AccountManager; otherwise it is GONE and takes no space.
	 */
	private void updateFilterButton(ImageButton filterContactButton) {
		AccountManager am = AccountManager.get(getActivity());
		boolean managedAccount = ChooseAccountActivity.VisibilityController.ALL.checkAccount(am, dataManager.getMailboxContext().getProfile().getLogin());
		if (managedAccount) {
			filterContactButton.setVisibility(View.VISIBLE);
		} else {
			filterContactButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Column 0 is phone_number and column 1 is type, matching the projection order in
	 * onCreateLoader. A null or empty cursor leaves the container empty with no divider; the
	 * divider is added once, after the last row, only when count is above zero.
	 */
	private void showPhones(Cursor data) {
		phoneContainer.removeAllViews();
		int count = 0;
		while (data != null && data.moveToNext()) {
			String phone = data.getString(0);
			int type = data.getInt(1);
			addPhoneItem(phone, type, count);
			count++;
		}
		if (count > 0) {
			layoutInflater.inflate(R.layout.shortened_divider, phoneContainer);
		}
	}

	private void addPhoneItem(String phone, int type, int position) {
		View phoneItem = layoutInflater.inflate(R.layout.contact_info_phone_item, phoneContainer, false);
		// getTypeLabel turns the ContactsContract phone type into a localized label; the empty
		// string is the label it uses for a custom type.
		CharSequence phoneTypeText = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, "");

		((TextView)phoneItem.findViewById(R.id.contact_phone)).setText(phone);
		((TextView)phoneItem.findViewById(R.id.phone_type)).setText(phoneTypeText);

		phoneItem.findViewById(R.id.send_sms).setOnClickListener(new SmsClickListener(getActivity(), phone));
		phoneItem.setOnLongClickListener(new CopyOnLongClickListener(getString(R.string.phone_number), phone));

		// Only the first row shows the phone icon; later rows hide it with INVISIBLE, which keeps
		// its space so the numbers stay aligned, e.g. three phones show the icon once.
		if (position > 0) {
			View phoneIcon = phoneItem.findViewById(R.id.phone_icon);
			phoneIcon.setVisibility(View.INVISIBLE);
		}

		phoneContainer.addView(phoneItem);
	}

	private View.OnClickListener emailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            Flurry.logContactInfoNewMail();
			sendEmail();
		}
	};

	/**
	 * Starts two independent things: an asynchronous check for filters already covering
	 * contactInfo.email, and, without waiting for that result, the add-filter activity for the
	 * current login with that address as the only sender. The callback uses the application
	 * context rather than the fragment.
	 */
	private void addFilter() {
		final Context context = getActivity().getApplicationContext();
		CommonDataManager dataManager = ((MailApplication)context).getDataManager();

		FilterParameters params = new FilterParameters.Builder().withNames(new ArrayList<String>(Arrays.asList(contactInfo.email))).build();
		dataManager.checkFilterExisting(params, new RequestArbitor.CompletionListener() {
			@Override
			public void onCommandComplete(AbstractCommand command) {
				FilterSendersCommand filterSendersCommand = (FilterSendersCommand)command;
				int sendersNumber = filterSendersCommand.getSenders().size();
				if (sendersNumber > 0) {
					// getQuantityString picks the plural form by sender count, and the joined
					// sender list fills the pattern, e.g. two matching senders choose the plural
					// message naming both.
					String pattern = context.getResources().getQuantityString(R.plurals.filterAlreadyExist, sendersNumber);
					String message = String.format(pattern, StringUtils.join(((FilterSendersCommand)command).getSenders()));
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			}
		});

		Intent intent = new Intent(getString(R.string.action_add_filter));
		intent.putExtra("account_name", dataManager.getMailboxContext().getProfile().getLogin());
		intent.putExtra("from_emails", new String[]{contactInfo.email});
		startActivity(intent);
	}

	private View.OnClickListener filterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addFilter();
		}

	};

	private void sendEmail() {
		// setPackage restricts the send intent to this app, so the compose screen opens inside it;
		// the recipient array holds alternateEmail.
		Intent intent = new Intent(Intent.ACTION_SEND)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.setType("text/plain").setPackage(getActivity().getPackageName())
				.putExtra(Intent.EXTRA_EMAIL, new String[]{contactInfo.alternateEmail});
		startActivity(intent);
	}

	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            Flurry.logContactInfoSearch();
			searchMails();
		}
	};

	private void searchMails() {
		// Opens the search screen with a sender query for contactInfo.email and the FROM search
		// type; the flag suppresses the transition animation.
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		intent.putExtra("extra_search_query", MailboxSearch.forSender(contactInfo.email));
		intent.putExtra("extra_search_type", SearchMailsFragment.SearchType.FROM.toString());
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// Builds CONTENT_URI/contact_phones/<login>/<email>, with appendPath encoding each value
		// as one path segment; the projection fixes the column order showPhones reads.
		String login = dataManager.getMailboxContext().getProfile().getLogin();
		Uri phonesUri = Contact.CONTENT_URI.buildUpon().appendPath("contact_phones").appendPath(login).appendPath(contactInfo.email).build();
		return new CursorLoader(getActivity(), phonesUri, new String[]{"phone_number", "type"}, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		onPhonesLoaded(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		phoneContainer.removeAllViews();
	}

	/**
	 * After building the rows it destroys loader 0, so later data changes are not delivered here.
	 */
	public void onPhonesLoaded(Loader<Cursor> loader, Cursor data) {
		showPhones(data);
		getLoaderManager().destroyLoader(0);
	}

}
