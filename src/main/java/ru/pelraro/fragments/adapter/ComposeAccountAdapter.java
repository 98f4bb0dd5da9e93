/*
 * Spinner adapter that lists the data manager's accounts, taken once in the constructor, for
 * choosing a sender account. Each row shows the login. A row is disabled when its account is
 * unauthorized, and also when an only-enabled position is set and the row is not that one.
 * Drop-down rows show a check mark on the selected position. Both positions are set from outside,
 * and -1 means none.
 */
package ru.pelraro.fragments.adapter;

import android.accounts.AccountManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.MailboxProfile;

public class ComposeAccountAdapter extends ArrayAdapter<MailboxProfile> implements SpinnerAdapter {
    private int selectedPosition = -1;
    private int onlyEnabledPosition = -1;

    public ComposeAccountAdapter(Context context) {
        super(context, R.layout.account_chooser_item, android.R.id.text1,
                ((MailApplication) context.getApplicationContext()).getDataManager().getAccounts());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Replaces the text that ArrayAdapter bound from the item's toString with the login and
        // the enabled state.
        bindLogin(position, view);
        return view;
    }

    private void bindLogin(int position, View view) {
        TextView loginView = (TextView) view.findViewById(android.R.id.text1);
        loginView.setText(getItem(position).getLogin());
        // Disabling the text only greys it out; the spinner itself consults isEnabled to block
        // picking the row.
        loginView.setEnabled(isEnabled(position));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        bindLogin(position, view);
        // simple_spinner_dropdown_item is a CheckedTextView with the text1 id, which makes this
        // cast hold for drop-down rows.
        CheckedTextView checkedView = (CheckedTextView) view.findViewById(android.R.id.text1);
        boolean checked = selectedPosition == position;
        checkedView.setChecked(checked);
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        MailboxProfile item = getItem(position);
        // Once onlyEnabledPosition is set, every other row is disabled and only that one may be
        // enabled; with 2 set, rows 0 and 1 are off. Unauthorized accounts are always disabled.
        return (onlyEnabledPosition == -1 || onlyEnabledPosition == position)
                && !(MailboxProfile.isUnauthorized(item.getLogin(), AccountManager.get(getContext())));
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setOnlyEnabledPosition(int onlyEnabledPosition) {
        this.onlyEnabledPosition = onlyEnabledPosition;
    }

    /**
     * Linear scan for an exact, case-sensitive login match; it returns the first match, or -1 when
     * no account has that login.
     */
    public int findPosition(String email) {
        for (int position = 0; position < getCount(); position++) {
            if (getItem(position).getLogin().equals(email)) {
                return position;
            }
        }
        return -1;
    }
}
