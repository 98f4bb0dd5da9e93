/*
 * A one-item section: getItemCount returns 1, subclasses supply the row's view through
 * createItemView, and the holder just wraps that view.
 */
package ru.pelraro.fragments.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class SingleItemAdapter extends SectionAdapter<RecyclerView.ViewHolder> {

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return new SingleViewHolder(createItemView(viewGroup));
	}

	/**
	 * Binding does nothing; the view built by createItemView is shown as is.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		//ignore
	}

	@Override
	public int getItemCount() {
		return 1;
	}

	protected abstract View createItemView(ViewGroup container);

	public class SingleViewHolder extends RecyclerView.ViewHolder {

		public SingleViewHolder(View itemView) {
			super(itemView);
		}

	}

}
