/*
 * Switches a compose header between a collapsed state, where one compound body view is visible,
 * and an expanded state, where separate to and cc views and a header are visible. The caller must
 * set every id through the setters and then call bindViews before any focus or expand call,
 * because those use the bound views. When focus enters the body view, the header expands and focus
 * moves to "to". When focus moves to any other child, the header collapses, but setExpanded
 * refuses to collapse while to or cc still hold bubbles.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import ru.pelraro.view.letterview.EditableLetterView;

public class NewMailHeaderView extends LinearLayout {

    protected CompoundLetterView bodyLetterView;
    private CompoundLetterView toLetterView;
    private CompoundLetterView ccLetterView;

    /**
     * Starts false, so the first setExpanded(true) always applies.
     */
    private boolean expanded;
    private int headerViewId;
    private int toViewId;
    private int ccViewId;
    private int bodyViewId;
    private int toggleViewId;

    public NewMailHeaderView(Context context) {
        super(context);
    }

    public NewMailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public NewMailHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // Focus landing in any child other than to or cc asks for a collapse, which setExpanded
        // allows only if both are free of bubbles.
        if (child.getId() != toViewId && child.getId() != ccViewId) {
            setExpanded(false);
        }
    }

    public void setHeaderViewId(int headerViewId) {
        this.headerViewId = headerViewId;
    }

    public void setBodyViewId(int bodyViewId) {
        this.bodyViewId = bodyViewId;
    }

    public void setCcViewId(int ccViewId) {
        this.ccViewId = ccViewId;
    }

    public void setToViewId(int toViewId) {
        this.toViewId = toViewId;
    }

    public void setToggleViewId(int toggleViewId) {
        this.toggleViewId = toggleViewId;
    }

    /**
     * Requires the ids to be set and to resolve to CompoundLetterView children; otherwise the
     * casts or the listener calls fail.
     */
    public void bindViews() {
        toLetterView = (CompoundLetterView) findViewById(toViewId);
        ccLetterView = (CompoundLetterView) findViewById(ccViewId);
        bodyLetterView = (CompoundLetterView) findViewById(bodyViewId);

        // When to or cc is cleared, the header collapses unless one of them still has focus.
        toLetterView.setClearListener(new FocusLossListener());
        ccLetterView.setClearListener(new FocusLossListener());
        bodyLetterView.setFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    NewMailHeaderView.this.setExpanded(true);
                    toLetterView.requestFocus();
                }
            }
        });
    }

    private class FocusLossListener implements EditableLetterView.ClearListener {
        @Override
        public void onCleared() {
            if (!toLetterView.hasFocus() && !ccLetterView.hasFocus()) {
                setExpanded(false);
            }
        }
    }

    public void setExpanded(boolean expanded) {
        // Repeated calls with the current state do nothing. Example: expanded with 2 bubbles in
        // "to", setExpanded(false) leaves everything as is.
        if (this.expanded != expanded && (expanded || (toLetterView.getBubbleCount() <= 0 && ccLetterView.getBubbleCount() <= 0))) {
            this.expanded = expanded;
            toLetterView.setVisibility(expanded ? View.VISIBLE : View.GONE);
            if (expanded) {
                // Bubbles in the collapsed body view are discarded when the header switches to the
                // separate to and cc views.
                bodyLetterView.removeBubbles();
                toLetterView.requestFocus();
            }
            ccLetterView.setVisibility(expanded ? View.VISIBLE : View.GONE);
            findViewById(headerViewId).setVisibility(expanded ? View.VISIBLE : View.GONE);
            bodyLetterView.setVisibility(expanded ? View.GONE : View.VISIBLE);
            // Down-focus from the toggle goes to "to" when expanded and to the body view when
            // collapsed.
            findViewById(toggleViewId).setNextFocusDownId(expanded ? toViewId : bodyViewId);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }
}
