/*
 * Adds horizontal gaps around attachment items in a RecyclerView. The first item gets the edge
 * padding on its left and every other item gets the item spacing there. Only the last item gets a
 * right offset, the same edge padding, so the row is padded at both ends.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.my.mail.R;

public class AttachmentSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int leftEdgeOffset;
    private final int itemSpacing;
    private final int rightEdgeOffset;
    private final int noOffset;

    public AttachmentSpacingDecoration(Context context) {
        leftEdgeOffset = context.getResources().getDimensionPixelOffset(R.dimen.attachment_first_padding);
        itemSpacing = context.getResources().getDimensionPixelOffset(R.dimen.attachment_spaces);
        rightEdgeOffset = context.getResources().getDimensionPixelOffset(R.dimen.attachment_first_padding);
        noOffset = 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildPosition(view);
        final boolean isFirst = position == 0;
        // With a single item both flags are true, so that item gets the edge padding on both
        // sides.
        final boolean isLast = position == parent.getAdapter().getItemCount() - 1;
        outRect.left = isFirst ? leftEdgeOffset : itemSpacing;
        outRect.right = isLast ? rightEdgeOffset : noOffset;
    }
}
