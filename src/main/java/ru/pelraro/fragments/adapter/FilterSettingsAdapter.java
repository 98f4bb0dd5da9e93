/*
 * Shows mail filters in a ListView. Each row holds the filter's sender text, its action text, and
 * edit and delete buttons. setFilters sorts the given list with Filter.UserComparator and
 * refreshes the list. Click listeners are attached only when a row is first inflated, so the
 * setters must run before rows are created, and recycled rows keep the listeners they got at that
 * time. Each row's Filter is stored as the tag of the info area and of both buttons, so the
 * handlers can read which filter was clicked.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.content.Filter;

public class FilterSettingsAdapter extends BaseAdapter {

	private final Context context;
	private final LayoutInflater inflater;
	private List<Filter> filters = new ArrayList<Filter>();
	private OnClickListener editListener;
	private OnClickListener deleteListener;
	private OnClickListener itemClickListener;

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids do not stay with a filter after setFilters reorders the
		// list.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return filters.get(position);
	}

	public FilterSettingsAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void setFilters(List<Filter> filters) {
		// The caller's list is kept and sorted in place, so the caller sees the new order too.
		this.filters = filters;
		Collections.sort(filters, new Filter.UserComparator());
		notifyDataSetChanged();
	}

	public void setDeleteListener(OnClickListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	@Override
	public int getCount() {
		return filters.size();
	}

	public void setEditListener(OnClickListener editListener) {
		this.editListener = editListener;
	}

	public void setItemClickListener(OnClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.filters_settings_list_item, null);
			view.setTag(createViewHolder(view));
			// Only set at inflation; a later setItemClickListener does not reach rows that already
			// exist.
			view.setOnClickListener(itemClickListener);
		}

		FilterViewHolder holder = (FilterViewHolder) view.getTag();

		holder.filterText.setText(getFromText(position));

		StringBuilder builder = new StringBuilder();
		// The action reads as the move_to string, a space and the destination folder name,
		// followed by a comma and the mark_as_read string when the filter marks messages read.
		builder.append(context.getString(R.string.move_to)).append(" ");
		builder.append(filters.get(position).getDestFolderName(parent.getContext()));
		if (filters.get(position).isMarkRead()) {
			builder.append(", " + context.getString(R.string.mark_as_read));
		}
		holder.actionText.setText(builder.toString());

		Filter filter = filters.get(position);

		view.findViewById(R.id.filter_info).setTag(filter);
		holder.editButton.setTag(filter);
		holder.deleteButton.setTag(filter);
		return view;
	}

	/**
	 * Shows only the first condition's value. With three values a, b, c it gives "a, +2 " followed
	 * by the filters_mass_from string; with no conditions it returns an empty string.
	 */
	private String getFromText(int position) {
		String filterFrom = "";
		for (FilterCondition from : filters.get(position).getFrom()) {

			filterFrom = filters.get(position).getFrom().size() == 1 ? from.getValue() : from.getValue() + ", +"
					+ (filters.get(position).getFrom().size() - 1) + " " + context.getString(R.string.filters_mass_from);
			break;
		}
		return filterFrom;
	}

	/**
	 * Edit and delete listeners are read here once per inflated view, not on every bind.
	 */
	private FilterViewHolder createViewHolder(View convertView) {
		FilterViewHolder holder = new FilterViewHolder();
		holder.filterText = (TextView) convertView.findViewById(R.id.filter);
		holder.actionText = (TextView) convertView.findViewById(R.id.action);
		holder.editButton = convertView.findViewById(R.id.edit);
		holder.editButton.setOnClickListener(editListener);
		holder.deleteButton = convertView.findViewById(R.id.delete);
		holder.deleteButton.setOnClickListener(deleteListener);
		return holder;
	}

	private static class FilterViewHolder {
		TextView filterText;
		TextView actionText;
		View editButton;
		View deleteButton;
	}
}
