/*
 * Lays out one mail list row: a checkbox on the left, a first line of icons and labels around the
 * sender, a second line holding the subject, and a divider along the bottom. Children are captured
 * by id as they are added. Every child's margins are read, so layout params are always built as
 * MarginLayoutParams. Measuring gives the checkbox its own width and lets the sender and subject
 * stretch over whatever the other views leave. Layout then centers the checkbox and the two lines
 * against each other, aligning each line on its central view's baseline.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

public class MailsItemView extends ViewGroup {

    /**
     * Filled by assignChild; measuring and layout use all twelve without null checks, so each id
     * must have been added first.
     */
    private View subject;
    private View checkbox;
    private View divider;
    private View folder;
    private View date;
    private View reply;
    private View forward;
    private View sender;
    private View unread;
    private View attach;
    private View important;
    private View flag;

	public MailsItemView(Context context) {
        this(context, null);
	}

	public MailsItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MailsItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // Lets the divider, placed at the very bottom inside the bottom padding, draw there
        // without being clipped.
        setClipToPadding(false);
        setClickable(true);
	}

    @Override
    public void addView(View child, LayoutParams params) {
        // Each child added through this overload is stored in its field before it is attached; an
        // unknown id throws, so that child is never added.
        assignChild(child);
        super.addView(child, params);
    }

    protected void assignChild(View child) {
        // A later child with an id already seen replaces the field's reference, while both stay
        // attached.
        switch(child.getId()) {
            case R.id.sender:
                sender = child;
                break;
            case R.id.folder:
                folder = child;
                break;
            case R.id.unread:
                unread = child;
                break;
            case R.id.subject:
                subject = child;
                break;
            case R.id.checkbox:
                checkbox = child;
                break;
            case R.id.divider:
                divider = child;
                break;
            case R.id.date:
                date = child;
                break;
            case R.id.reply:
                reply = child;
                break;
            case R.id.forward:
                forward = child;
                break;
            case R.id.important:
                important = child;
                break;
            case R.id.flag:
                flag = child;
                break;
            case R.id.attach:
                attach = child;
                break;
            default:
                throw new IllegalArgumentException("Unexpected child view id!");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the spec size whatever its mode, so the row claims the full offered width.
        final int w = MeasureSpec.getSize(widthMeasureSpec);
        // Divider and checkbox are measured with the container's specs
        measureChild(divider, widthMeasureSpec, heightMeasureSpec);
        // The checkbox must be measured before its space is subtracted below; e.g. width 480, a 48
        // px checkbox with 8 px side margins and 16 px side paddings leaves 480 - 64 - 32 = 384
        // for the two lines.
        measureChild(checkbox, widthMeasureSpec, heightMeasureSpec);
        // Compute remaining width for other children
        final int remainingWidth = w - getHorizontalSpace(checkbox) - getPaddingLeft() - getPaddingRight();
        // Measure other children
        measureChildren(remainingWidth);
        // Height fits the stacked rows or the checkbox, whichever is bigger
        setMeasuredDimension(w, computeContentHeight() + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Sums the height plus margins of the two stacked views and keeps the checkbox's if that is
     * taller; e.g. sender 24 and subject 20 give 44, and a 48 checkbox makes it 48.
     */
    private int computeContentHeight() {
        int h = 0;
        for (View child : getTopRowViews()) {
            h += getVerticalSpace(child);
        }
        h = Math.max(h, getVerticalSpace(checkbox));
        return h;
    }

    /**
     * Lists the two vertically stacked views, sender line first; a new list is built on each call.
     */
    protected List<View> getTopRowViews() {
        List<View> list = new ArrayList<View>();
        list.add(sender);
        list.add(subject);
        return list;
    }

    /**
     * Index 3 is the sender's position in the list below; layoutRow passes the same list and
     * index, so the two must change together.
     */
    protected void measureChildren(int remainingWidth) {
        // First row - the sender takes the width left by the other views
        measureRemainingWidth(remainingWidth, 3,
                unread, reply, forward, sender, folder, attach, important, date, flag
        );
        // Second row - the subject takes the whole remaining width
        measureRemainingWidth(remainingWidth, 0, subject);
    }

    /**
     * Non-GONE views other than centerPos are measured at natural size (spec 0 is UNSPECIFIED) and
     * their width plus margins subtracted. The central view then gets exactly what remains,
     * clamped at 0, with unconstrained height. E.g. 384 left and 150 used by the others gives the
     * sender exactly 234. GONE views take no width, and a GONE central view means nothing
     * stretches.
     */
    protected void measureRemainingWidth(int remainingWidth, int centerPos, View ...views) {
        View centralView = null;
        for (int i = 0; i < views.length; i++) {
            View v = views[i];
            if (v.getVisibility() == GONE) {
                continue;
            }
            if (i == centerPos) {
                centralView = v;
                continue;
            }
            v.measure(0, 0);
            remainingWidth -= getHorizontalSpace(v);
        }
        if (centralView != null) {
            centralView.measure(MeasureSpec.makeMeasureSpec(remainingWidth > 0 ? remainingWidth : 0, MeasureSpec.EXACTLY), 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lines start right of the checkbox's full horizontal space; both blocks start at the top
        // padding before centering.
        final int cleft = getPaddingLeft();
        final int cright = getHorizontalSpace(checkbox) + cleft;
        final int ctop = getPaddingTop();
        final int rtop = getPaddingTop();

        int diff = (getVerticalSpace(subject) + getVerticalSpace(sender) - getVerticalSpace(checkbox))/2;
        layoutCheckbox(cleft, addOffset(ctop, diff));
        layoutRow(cright, offsetIfNegative(rtop, diff));
        // Layout divider on the bottom edge
        divider.layout(l, b-t-divider.getMeasuredHeight(), r-l, b-t);
    }

    /**
     * Shifts only on a positive offset, pushing the checkbox down when the lines are taller.
     */
    protected int addOffset(int val, int offset) {
        return offset > 0 ? val+offset : val;
    }

    /**
     * Shifts down by the size of a negative offset, pushing the lines down when the checkbox is
     * taller.
     */
    protected int offsetIfNegative(int val, int offset) {
        return offset < 0 ? val-offset : val;
    }

    /**
     * Places the checkbox at its measured size, offset by its top and left margins.
     */
    protected void layoutCheckbox(int left, int top) {
        MarginLayoutParams lp = (MarginLayoutParams) checkbox.getLayoutParams();
        top = top+lp.topMargin;
        left = left+lp.leftMargin;
        checkbox.layout(left, top, left+checkbox.getMeasuredWidth(), top+checkbox.getMeasuredHeight());
    }

    /**
     * Lays out the first line, then starts the subject line where the first line's central view
     * ends; returns the top below the subject line.
     */
    protected int layoutRow(int left, int top) {
        top = layoutChildrenInRow(left, top, 3, unread, reply, forward, sender, folder, attach, important, date, flag);
        top = layoutChildrenInRow(left, top, 0, subject);
        return top;
    }

    /**
     * Views go left to right, each advancing by its left margin, width and right margin, and GONE
     * views take no space. The vcenter view sits at top plus its top margin. Every other view is
     * shifted so its baseline meets the center's baseline, adjusted by its own top minus bottom
     * margin.
     */
    protected int layoutChildrenInRow(int left, int top, int vcenter, View ...views) {
        final View center = views[vcenter];
        MarginLayoutParams cm = (MarginLayoutParams) center.getLayoutParams();
        top = top + cm.topMargin;

        for (View child : views) {
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            left = left + lp.leftMargin;

            int ctop = top;
            if (child != center) {
                ctop = ctop +lp.topMargin - lp.bottomMargin;
                // E.g. center baseline 15 and child baseline 10 shift the child down 5.
                ctop += baselineOffset(child, center.getBaseline());
            }
            child.layout(left, ctop, left+child.getMeasuredWidth(), ctop+child.getMeasuredHeight());
            left = left + child.getMeasuredWidth() +lp.rightMargin;
        }
        // The next line starts below the center view plus its bottom margin; other views' heights
        // do not affect it.
        top = center.getBottom() + cm.bottomMargin;
        return top;
    }

    /**
     * A view without a baseline (getBaseline returns -1) has its bottom edge aligned to the
     * baseline instead; e.g. a 16 px icon against baseline 15 gets -1.
     */
    private int baselineOffset(View child, int baseline) {
        return baseline - (child.getBaseline() >= 0 ? child.getBaseline() : child.getMeasuredHeight());
    }

    /**
     * Measured height plus margins; the cast relies on the generateLayoutParams overrides below.
     */
    protected int getVerticalSpace(View v) {
        final MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
        return v.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;
    }

    protected int getHorizontalSpace(View v) {
        final MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
        return v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    /**
     * All three overrides produce MarginLayoutParams, which the margin helpers cast to; XML
     * margins are read through the AttributeSet variant.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new MarginLayoutParams(layoutParams);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attr) {
        return new MarginLayoutParams(getContext(), attr);
    }
}
