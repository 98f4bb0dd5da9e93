/*
 * Recycler view that shows one dot per pager page. setViewPager stores the pager and installs the
 * adapter, and onPageSelected moves the filled dot and scrolls to it. The caller must add this
 * view to the pager as its page change listener, since it never registers itself.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Row of dots under the tutorial pager, one for each page; the dot of the current page is filled
 * and the row follows the pager as the pages change.
 */
public class TutorialIndicatorView extends RecyclerView implements ViewPager.OnPageChangeListener {

    private static final int DOT_SIZE_DP = 16;

    private ViewPager viewPager;
    /**
     * Index of the filled dot, read by onBindViewHolder.
     */
    private int selectedPosition;

    public TutorialIndicatorView(Context context) {
        super(context);
    }

    public TutorialIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // The pager must be set before the adapter is installed, because getItemCount reads it.
        selectedPosition = viewPager.getCurrentItem();
        setAdapter(new DotsAdapter());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        selectedPosition = position;
        // Rebinding every dot clears the old filled dot as well as filling the new one; the scroll
        // keeps the selected dot in view.
        getAdapter().notifyDataSetChanged();
        smoothScrollToPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private class DotsAdapter extends Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 16 dp in pixels: at density 2 each dot cell is 32 by 32.
            int size = (int) (DOT_SIZE_DP * getResources().getDisplayMetrics().density);
            DotView dot = new DotView(parent.getContext());
            dot.setLayoutParams(new LayoutParams(size, size));
            // ViewHolder is abstract, hence the empty subclass.
            return new ViewHolder(dot) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ((DotView) holder.itemView).setSelected(position == selectedPosition);
            holder.itemView.invalidate();
        }

        @Override
        public int getItemCount() {
            // Read only when the adapter is set or notified, so pages added to the pager later
            // appear at the next page change; a pager without an adapter shows no dots.
            return viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        }
    }

    private static class DotView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DotView(Context context) {
            super(context);
            paint.setColor(0xFFFFFFFF);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setStyle(isSelected() ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // A quarter of the smaller side: a 32 pixel cell gets a circle of radius 8, 16 pixels
            // across; the stroke width is in pixels, not dp.
            float radius = Math.min(getWidth(), getHeight()) / 4f;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
