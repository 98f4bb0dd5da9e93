/*
 * A ListView that frames runs of checked rows. After each visible child is drawn, if its view with
 * id checkable is checked, a top divider is drawn unless the row above is also checked, and a
 * bottom divider unless the row below is. Adjacent checked rows therefore read as one block, with
 * dividers only on its outer edges. The constructor loads the divider drawables and their height
 * from resources.
 */
package ru.pelraro.filemanager.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;

import ru.filemanager.R;

public class FileBrowserListView extends ListView {
    private Drawable topDivider;
    private Drawable bottomDivider;
    private int dividerHeight;

    public FileBrowserListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        topDivider = getResources().getDrawable(R.drawable.settings_divider_top);
        bottomDivider = getResources().getDrawable(R.drawable.settings_divider_bottom);
        dividerHeight = getResources().getDimensionPixelSize(R.dimen.divider_height);
    }

    public FileBrowserListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileBrowserListView(Context context) {
        this(context, null);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean res = super.drawChild(canvas, child, drawingTime);
        final Checkable checkable = (Checkable) child.findViewById(R.id.checkable);
        if (checkable != null && checkable.isChecked()) {
            int idx = indexOfChild(child);
            // Neighbours are looked up by child index among the rows currently laid out, so a row
            // next to one scrolled off screen gets its divider on that side.
            if (!isCheckedAt(idx - 1)) {
                topDivider.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getTop() + dividerHeight);
                topDivider.draw(canvas);
            }
            if (!isCheckedAt(idx + 1)) {
                bottomDivider.setBounds(child.getLeft(), child.getBottom() - dividerHeight, child.getRight(), child.getBottom());
                bottomDivider.draw(canvas);
            }
        }
        return res;
    }

    private boolean isCheckedAt(int idx) {
        if (idx < 0 || idx >= getChildCount()) {
            return false;
        }
        Checkable checkable = (Checkable) getChildAt(idx).findViewById(R.id.checkable);
        return checkable != null && checkable.isChecked();
    }
}
