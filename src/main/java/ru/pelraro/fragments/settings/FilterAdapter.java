/*
 * Shows one row per FilterItem, each with a checkbox that is checked when the item's title is in a
 * list of selected values. The list is the one passed to the constructor, and the adapter edits it
 * in place. Tapping a row toggles its title in that list, marks the adapter as changed, redraws,
 * and clears the "already_send" preference flag. Taps are ignored while the adapter is disabled or
 * the network is unavailable. saveSelection works differently: it rebuilds the list from each
 * item's own isSelected state.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.NetworkUtils;

public class FilterAdapter extends BaseAdapter {

	private final List<FilterItem> items;
	/**
	 * Held by reference and edited in place. getView checks membership here, so this list alone
	 * decides each checkbox's state.
	 */
	private final List<String> selectedValues;
	private final LayoutInflater layoutInflater;
	private final View.OnClickListener itemClickListener;

	private boolean enabled = true;
	private boolean changed;

	public FilterAdapter(Context context, List<FilterItem> items, List<String> selectedValues) {
		layoutInflater = LayoutInflater.from(context);
		this.items = items;
		this.selectedValues = selectedValues;
		itemClickListener = new FilterItemClickListener();
	}

	private void applyEnabledState(View rootView) {
		rootView.setEnabled(enabled);

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final FilterItem item = items.get(position);
		FilterItemHolder filterItemHolder;
		View rootView = convertView;
		// A new row gets a holder and the shared click listener once; a recycled row reuses the
		// holder stored in its tag.
		if (rootView == null) {
			rootView = getInflater().inflate(R.layout.push_filter_item, null);
			filterItemHolder = new FilterItemHolder();
			filterItemHolder.title = (TextView) rootView.findViewById(R.id.title);
			filterItemHolder.checkbox = (CheckBox) rootView.findViewById(R.id.checkbox);
			rootView.setOnClickListener(itemClickListener);
			rootView.setTag(filterItemHolder);
		} else {
			filterItemHolder = (FilterItemHolder) rootView.getTag();
		}
		filterItemHolder.title.setText(item.getSubtitle(getInflater().getContext()));
		// The holder is pointed at the current item so that a click on a recycled row toggles the
		// right title.
		filterItemHolder.item = item;
		boolean isContains = selectedValues.contains(item.getTitle());
		filterItemHolder.checkbox.setChecked(isContains);
		applyEnabledState(rootView);
		return rootView;
	}

	public final void setEnabledState(final boolean enabled) {
		this.enabled = enabled;
		// The redraw lets every visible row pick up the new enabled flag through
		// applyEnabledState.
		notifyDataSetChanged();
	}

	public final List<String> getSelectedValues() {
		return selectedValues;
	}

	/**
	 * Clears the list before refilling it, so any title whose item does not report isSelected is
	 * dropped.
	 */
	public final void saveSelection() {
		getSelectedValues().clear();
		getSelectedValues().addAll(collectSelected(items));
	}

	private static List<String> collectSelected(List<FilterItem> filterItems) {
		List<String> selectedItems = new ArrayList<String>();
		for (FilterItem item : filterItems) {
			if (item.isSelected()) {
				selectedItems.add(item.getTitle());
			}
		}
		return selectedItems;
	}

	public final boolean isChanged() {
		return changed;
	}

	public final void setChanged(final boolean changed) {
		this.changed = changed;
	}

	private class FilterItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (NetworkUtils.isNetworkAvailable(getInflater().getContext()) && enabled) {
				FilterAdapter.FilterItemHolder holder = (FilterAdapter.FilterItemHolder) view.getTag();
				FilterItem item = holder.item;

				// Toggles membership. For example, starting from [A], tapping A gives [] and
				// tapping B gives [A, B].
				if (selectedValues.contains(item.getTitle())) {
					selectedValues.remove(item.getTitle());
				} else {
					selectedValues.add(item.getTitle());
				}
				changed = true;
				notifyDataSetChanged();
				// commit writes the preference synchronously on the UI thread.
				PreferenceManager.getDefaultSharedPreferences(getInflater().getContext()).edit().putBoolean("already_send", false).commit();
			}
		}
	}

	private LayoutInflater getInflater() {
		return layoutInflater;
	}

	private static class FilterItemHolder {
		TextView title;
		CheckBox checkbox;
		FilterItem item;
	}

}
