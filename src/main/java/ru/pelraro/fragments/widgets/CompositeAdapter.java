/*
 * Chains several SectionAdapters into one RecyclerView list, in the order they were added. A
 * global position is walked down the adapters, subtracting each one's item count until it falls
 * inside one. The view type is that adapter's index, so onCreateViewHolder can pass creation back
 * to it.
 */
package ru.pelraro.fragments.widgets;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CompositeAdapter extends SectionAdapter<RecyclerView.ViewHolder> {

	private List<SectionAdapter<RecyclerView.ViewHolder>> adapters = new ArrayList<SectionAdapter<RecyclerView.ViewHolder>>();

	public void addAdapter(SectionAdapter<RecyclerView.ViewHolder> adapter) {
		adapters.add(adapter);
		notifyDataSetChanged();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// The type passed in is an adapter index from getItemViewType; the child is asked for type
		// 0.
		SectionAdapter<RecyclerView.ViewHolder> adapter = adapters.get(i);
		return adapter.onCreateViewHolder(viewGroup, 0);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		// E.g. counts 2 and 3 with position 3: 3 is not below 2, so it becomes 1 and binds item 1
		// of the second adapter.
		for (RecyclerView.Adapter<RecyclerView.ViewHolder> adapter: adapters) {
			if (i < adapter.getItemCount()) {
				adapter.onBindViewHolder(viewHolder, i);
				break;
			}
			i -= adapter.getItemCount();
 		}
	}

	@Override
	public int getItemCount() {
		int sum = 0;
		for (RecyclerView.Adapter<RecyclerView.ViewHolder> adapter : adapters) {
			sum += adapter.getItemCount();
		}
		return sum;
	}

	@Override
	public int getItemViewType(int position) {
		for (int i = 0; i < adapters.size(); i++) {
			RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = adapters.get(i);
			if (position < adapter.getItemCount()) {
				return i;
			}
			position -= adapter.getItemCount();
		}

		throw new RuntimeException("Should not reach here");
	}

	@Override
	public int getSectionViewType(int position) {
		for (int i = 0; i < adapters.size(); i++) {
			SectionAdapter<RecyclerView.ViewHolder> adapter = adapters.get(i);
			if (position < adapter.getItemCount()) {
				return adapter.getSectionViewType(position);
			}
			position -= adapter.getItemCount();
		}

		throw new RuntimeException("Should not reach here");
	}

}
