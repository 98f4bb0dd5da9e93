/*
 * RecyclerView adapter that also reports a section view type for each position, which
 * CompositeAdapter forwards.
 */
package ru.pelraro.fragments.widgets;

import android.support.v7.widget.RecyclerView;

public abstract class SectionAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

	public abstract int getSectionViewType(int position);

}
