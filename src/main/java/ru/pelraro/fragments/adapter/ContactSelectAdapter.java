/*
 * Shows a checkable list of contacts, each row with a checkbox, the display name and the connect
 * data, and keeps the selection on the Contact objects themselves. setContacts marks every new
 * contact selected, toggleSelectAll flips between all and none, and getSelectedContacts collects
 * the checked ones in list order. Checkbox clicks are not handled here; callers change a contact's
 * flag and the adapter redraws from it.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;

public class ContactSelectAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	/**
	 * Starts empty so that getCount works before any setContacts call.
	 */
	private List<Contact> contacts = Collections.emptyList();

	public ContactSelectAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int i) {
		return getContact(i);
	}

	public Contact getContact(int i) {
		return contacts.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Uses the contact's own id, so ids stay tied to contacts when the list changes.
		return getContact(i).getId();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.reg_share_chooser_item, viewGroup, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		Contact contact = getContact(i);
		// The checked state is read from the model on every bind, so a recycled row never keeps a
		// stale check.
		holder.checkBox.setChecked(contact.isSelected());
		holder.nameView.setText(contact.getDisplayName());
		holder.dataView.setText(contact.getConnectData());

		return view;
	}

	public void setContacts(List<Contact> contacts) {
		// Null becomes an empty list; a given list is kept as passed, and its Contact objects are
		// changed by the select-all below.
		this.contacts = contacts == null ? Collections.<Contact>emptyList() : contacts;
		setAllSelected(true);
		notifyDataSetChanged();
	}

	public void clearContacts() {
		contacts = Collections.emptyList();
		// Invalidated rather than changed, telling the list that the old data is no longer valid.
		notifyDataSetInvalidated();
	}

	public void setAllSelected(boolean selected) {
		for (Contact contact : contacts) {
			contact.setSelected(selected);
		}
		notifyDataSetChanged();
	}

	public void toggleSelectAll() {
		// Example: with 3 contacts and 2 selected, isAllSelected is false, so all 3 become
		// selected; a second call clears all 3.
		setAllSelected(!isAllSelected());
	}

	public List<Contact> getSelectedContacts() {
		List<Contact> contacts = new ArrayList<Contact>();
		for (Contact contact : this.contacts) {
			if (contact.isSelected()) {
				contacts.add(contact);
			}
		}
		return contacts;
	}

	private boolean isAllSelected() {
		// An empty list counts as not all selected, so toggling it calls setAllSelected(true),
		// which has nothing to mark.
		return getSelectedContacts().size() == getCount() && getCount() > 0;
	}

	private static class ViewHolder {

		private CheckBox checkBox;

		private TextView nameView;

		private TextView dataView;

		private ViewHolder(View rootView) {
			checkBox = (CheckBox)rootView.findViewById(R.id.checkbox);
			nameView = (TextView)rootView.findViewById(R.id.name);
			dataView = (TextView)rootView.findViewById(R.id.data);
		}

	}

}
