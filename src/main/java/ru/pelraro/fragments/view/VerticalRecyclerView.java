/*
 * RecyclerView fixed to a vertical LinearLayoutManager and to SectionAdapter adapters, so it can
 * report its absolute scroll offset in pixels. getScrollOffsetPx adds up, as heights, the
 * adapter's getSectionViewType values for every position before the first visible one, then
 * subtracts that item's top.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class VerticalRecyclerView extends RecyclerView {

	private ru.pelraro.fragments.widgets.SectionAdapter heightAdapter;
	private LinearLayoutManager layoutManager;
	
	public VerticalRecyclerView(Context context) {
		super(context);
		initLayout();
	}

	public VerticalRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	public VerticalRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}
	
	private void initLayout() {
		layoutManager = new LinearLayoutManager(getContext());
		// Calls super directly because this class's own setLayoutManager always throws.
		super.setLayoutManager(layoutManager);
	}

	@Override
	public void setLayoutManager(LayoutManager layout) {
		throw new RuntimeException("Layout manager for VerticalRecyclerView is fixed");
	}
	
	@Override
	public void setAdapter(Adapter adapter) {
		// null is allowed and also clears heightAdapter.
		if (null != adapter && !(adapter instanceof ru.pelraro.fragments.widgets.SectionAdapter)) {
			throw new RuntimeException("Instance of KnownHeightAdapter should be used");
		}
		heightAdapter = (ru.pelraro.fragments.widgets.SectionAdapter) adapter;
		super.setAdapter(adapter);
	}
	
	public int getScrollOffsetPx() {
		int offset = 0;
		// With no adapter, or with no attached children, the offset stays 0.
		if(null != heightAdapter && null != layoutManager 
				&& layoutManager.getChildCount() > 0) 
		{
			int topChild = layoutManager.findFirstVisibleItemPosition();
			// With values 100 and 50 before position 2 and that item's top at -20, the offset is
			// 150 - (-20) = 170.
			int topChildOffset = heightBeforePosition(topChild) 
					- layoutManager.findViewByPosition(topChild).getTop();
			offset = topChildOffset;
		} 
		return offset;
	}
	
	private int heightBeforePosition(int pos) {
		int height = 0;
		for(int i =0; i < pos; i++) {
			// Each earlier position's getSectionViewType value is added as its height, so the loop
			// grows with the first visible position.
			int h = heightAdapter.getSectionViewType(i);
			height += h;
		}
		return height;
	}

}
