/*
 * An ArrayAdapter over a fixed array of domain strings that remembers one position and marks that
 * row as selected each time a drop-down row is built.
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * The mail domains to register in; the chosen one is shown selected in the drop-down list.
 */
public class DomainsAdapter extends ArrayAdapter<String> {
    /**
     * Starts at 0, so the first domain is marked until a position is set.
     */
    private int selectedItemPosition;

    public DomainsAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public void setSelectedItemPosition(int position) {
        selectedItemPosition = position;
        // Rows already on screen keep their old state; notifying makes the list rebuild them so
        // the mark moves.
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final View view = super.getDropDownView(position, convertView, parent);
        // Set in both directions because convertView may be a recycled row that was marked before.
        view.setSelected(position == selectedItemPosition);
        return view;
    }
}
