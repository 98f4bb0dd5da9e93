/*
 * A section of clickable text rows, each backed by a LinkItem whose URI opens through ACTION_VIEW
 * when tapped. loadLinks builds the items from two parallel string-array resources. The adapter
 * inflates layoutResId as a TextView for each row and reports one fixed section view type for all
 * positions.
 */
package ru.pelraro.fragments.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class LinkListAdapter extends SectionAdapter<RecyclerView.ViewHolder> {

	private final List<LinkItem> items = new ArrayList<LinkItem>();
	private final int layoutResId;
	private final int viewType;

	public LinkListAdapter(List<LinkItem> items, int layoutResId, int viewType) {
		// Copies the list, so later changes to the caller's list do not reach the adapter.
		this.items.addAll(items);
		this.layoutResId = layoutResId;
		this.viewType = viewType;
	}

	public LinkItem getItem(int position) {
		return items.get(position);
	}

	public static List<LinkItem> loadLinks(Context context, int titlesResId, int urisResId) {
		String[] titles = context.getResources().getStringArray(titlesResId);
		String[] uris = context.getResources().getStringArray(urisResId);
		// Titles and URIs are paired by index, so unequal lengths throw IllegalArgumentException,
		// e.g. 3 titles and 2 URIs.
		checkArrayLengths(titles, uris);
		List<LinkItem> items = new ArrayList<LinkItem>(titles.length);
		for (int i = 0; i < titles.length; i++) {
			String title = titles[i];
			Uri uri = Uri.parse(uris[i]);
			items.add(new LinkItem(title, uri));
		}
		return items;
	}

	private static void checkArrayLengths(String[] titles, String[] uris) {
		if (titles.length != uris.length) {
			String errorMessage = String.format("Expecting equal array lengths. %d and %d are passed", titles.length, uris.length);
			throw new IllegalArgumentException(errorMessage);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
		// The layout's root must be a TextView, since it is cast directly.
		TextView link = (TextView) inflater.inflate(layoutResId, viewGroup, false);
		return new LinkViewHolder(link);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		LinkViewHolder holder = (LinkViewHolder) viewHolder;
		holder.bind(getItem(i));
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// LinkItem defines no hashCode, so this is Object's identity hash of the item instance.
		return getItem(position).hashCode();
	}

	@Override
	public int getSectionViewType(int position) {
		return viewType;
	}

	/**
	 * Keeps the last bound item; the holder is its own click listener, registered once at creation
	 * and reused each time the row is rebound.
	 */
	public class LinkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private final TextView titleView;
		private LinkItem item;

		public LinkViewHolder(TextView titleView) {
			super(titleView);
			titleView.setOnClickListener(this);
			this.titleView = titleView;
		}

		public void bind(LinkItem item) {
			this.item = item;
			titleView.setText(item.getTitle());
		}

		@Override
		public void onClick(View v) {
			// A row clicked before any bind does nothing.
			if (item != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, item.getUri());
				v.getContext().startActivity(intent);
			}
		}

	}

	public static class LinkItem {

		private final String title;
		private final Uri uri;

		public LinkItem(String title, Uri uri) {
			this.title = title;
			this.uri = uri;
		}

		public Uri getUri() {
			return uri;
		}

		public String getTitle() {
			return title;
		}
	}

}
