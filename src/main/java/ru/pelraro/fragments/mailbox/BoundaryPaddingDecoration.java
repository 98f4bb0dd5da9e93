/*
 * Adds a fixed pixel gap above the first item and below the last item of a RecyclerView, leaving
 * the other offsets as the superclass sets them.
 */
package ru.pelraro.fragments.mailbox;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BoundaryPaddingDecoration extends RecyclerView.ItemDecoration {

    private int offset;

    public BoundaryPaddingDecoration(int offsetPixel) {
        offset = offsetPixel;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int position = parent.getChildPosition(view);
        // With a single item, both gaps apply to it.
        if (position == 0) {
            outRect.top = offset;
        }
        if (position == parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = offset;
        }
    }
}
