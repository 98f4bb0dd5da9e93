/*
 * Mail list row that adds a snippet child to the top row of its base layout. The child with id
 * snippet is captured during child assignment. It is measured after the base children and laid out
 * by layoutChildrenInRow, using the base row's returned bottom as its top coordinate.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.my.mail.R;

import java.util.List;

public class SnippetMailsItemView extends MailsItemView {

    private View snippetView;

    public SnippetMailsItemView(Context context) {
        super(context);
    }

    public SnippetMailsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnippetMailsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void assignChild(View child) {
        final int id = child.getId();
        // Any other id goes to the base class; snippetView stays null if no child has the snippet
        // id.
        if (id == R.id.snippet) {
            snippetView = child;
        } else {
            super.assignChild(child);
        }
    }

    @Override
    protected List<View> getTopRowViews() {
        List<View> views = super.getTopRowViews();
        views.add(snippetView);
        return views;
    }

    @Override
    protected void measureChildren(int widthMeasureSpec) {
        super.measureChildren(widthMeasureSpec);
        // Runs after the base pass, so the snippet is measured once the base children are already
        // measured.
        measureRemainingWidth(widthMeasureSpec, 0, snippetView);
    }

    @Override
    protected int layoutRow(int leftBound, int top) {
        final int layoutBottom = super.layoutRow(leftBound, top);
        return layoutChildrenInRow(leftBound, layoutBottom, 0, snippetView);
    }

    @Override
    protected int addOffset(int coordinate, int offset) {
        // Here addOffset always adds and offsetIfNegative ignores the offset; coordinate 10 with
        // offset -4 gives 6 and 10 respectively.
        return coordinate + offset;
    }

    @Override
    protected int offsetIfNegative(int coordinate, int offset) {
        return coordinate;
    }
}
