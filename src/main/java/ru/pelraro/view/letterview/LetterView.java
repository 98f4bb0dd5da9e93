/*
 * Arranges child "bubble" views left to right in rows of a common height, between an optional left
 * view and an optional right view that share the first row. Child indices are fixed slots: 0 is
 * the left view, 1 the right view, 2 the "more" label, 3 an optional EditText, and bubbles start
 * at contentStartIndex. onMeasure inserts separator views after bubbles and walks a shared
 * LayoutState cursor to size every child. When space runs out it shrinks the widest bubble on the
 * line, wraps, or (with moreInline) hides the trailing bubbles behind a count label. onLayout
 * replays the same cursor walk using the sizes and visibility set during measurement, so it
 * depends on a completed measure pass.
 */
package ru.pelraro.view.letterview;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "LetterView")
public class LetterView extends ViewGroup {
    private static final Log log = Log.forClass(LetterView.class);
    /**
     * Spacing and margins are read by readAttributes in pixels; horizontalSpacing follows each
     * bubble and verticalSpacing separates rows.
     */
    private float horizontalSpacing = 0;
    private float verticalSpacing = 0;
    private float firstMargin = 0;
    private float lastMargin = 0;
    /**
     * Slots 0 and 1 hold placeholder Views until real side views are set, so these flags decide
     * whether measurement and layout reserve space for them.
     */
    private boolean hasLeftView = false;
    private boolean hasRightView = false;
    /**
     * When true, bubbles that overflow are hidden and counted in the more label instead of being
     * wrapped onto new rows; the EditText also stays on the current row.
     */
    private boolean moreInline = false;
    /**
     * Lower bound used when deciding whether the widest bubble on a line may be shrunk to make
     * room for the next one.
     */
    private float bubbleWidth = 0;
    private static float defaultBubbleWidth = 100;
    private boolean animateLayout;
    /**
     * Base row height and the exact height spec given to bubbles and the EditText;
     * computeLineHeight can only raise it.
     */
    private int lineHeight;
    private int maxLines = 0;
    private TextView moreLabelView;
    private int moreLabelLayoutId;
    private int moreLabelTextId;
    private int moreLabelFormatId;
    private LayoutState layoutState;
    /**
     * Three fixed slots precede the bubbles; addEditText raises this to 4.
     */
    private int contentStartIndex = 3;
    private boolean hasEditText = false;
    /**
     * Taken from the bubbleLayout attribute; zero disables separator insertion.
     */
    private int separatorLayoutId;

    public LetterView(final Context context) {
        this(context, null);
    }

    public LetterView(Context context, AttributeSet attrs) {
        this(context, attrs, LetterViewRes.StyleRes.style);
    }

    /**
     * Attributes must be read first, because initBubbleWidth needs maxLines and lineHeight and
     * addMoreLabel needs the label resource ids. LayoutState keeps the padding captured here, so
     * newLine resets to these values even if padding changes later.
     */
    public LetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
        initBubbleWidth(context);
        addChildViews(context);
    }

    /**
     * A non-zero maxLines overrides the minWidth attribute. Example: base width 40, maxLines 3
     * gives 60; with lineHeight 32 and margins 4 and 4 the result is 100. If the width is still 0,
     * the static default is used.
     */
    private void initBubbleWidth(final Context context) {
        if (maxLines != 0) {
            float result = computeWidth(maxLines, context);
            if (result != 0) {
                float bubbleMarginLeft = context.getResources().getDimension(LetterViewRes.DimenRes.bubbleMarginLeft);
                float bubbleMarginRight = context.getResources().getDimension(LetterViewRes.DimenRes.bubbleMarginRight);
                bubbleWidth = result + lineHeight + bubbleMarginLeft + bubbleMarginRight;
            }
        }
        if (bubbleWidth == 0) {
            bubbleWidth = defaultBubbleWidth;
        }
    }

    private float computeWidth(int maxLines, final Context context) {
        return getDimensionFromRes(context) / 2 * maxLines;
    }

    private float getDimensionFromRes(final Context context) {
        return context.getResources().getDimension(LetterViewRes.DimenRes.bubbleBaseWidth);
    }

    /**
     * Placeholders at 0 and 1 guarantee the fixed indices exist before any side view is set, and
     * the more label always lands at index 2.
     */
    private void addChildViews(final Context context) {
        addView(new View(context), 0);
        addView(new View(context), 1);
        addMoreLabel(context);
        layoutState = new LayoutState(getPaddingLeft(), getPaddingRight());
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The transition is installed only on API 14+ and only when the animate attribute was set.
        if (supportsLayoutTransition() && animateLayout) {
            setupLayoutTransition();
        }
    }

    @TargetApi(14)
    private void setupLayoutTransition() {
        // Installed once; later size changes keep the existing transition.
        if (getLayoutTransition() == null) {
            final LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.setDuration(150);
            layoutTransition.setAnimateParentHierarchy(false);
            layoutTransition.addTransitionListener(new LayoutTransition.TransitionListener() {
                @Override
                public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                    log.debug("startTransition(ViewGroup container " + container + " , View view " + view + " , int transitionType " + transitionType + " ) {");
                }

                @Override
                public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                    log.debug("endTransition(ViewGroup container " + container + " , View view " + view + " , int transitionType " + transitionType + " ) {");
                }
            });
            setLayoutTransition(layoutTransition);
        }
    }

    /**
     * A label layout requires a text id that resolves to a TextView, otherwise construction
     * throws. Without a layout an empty View still fills slot 2 and moreLabelView stays null,
     * which measureBubbles checks before showing a count.
     */
    private void addMoreLabel(final Context context) {
        View view = null;
        if (moreLabelLayoutId != 0) {
            if (moreLabelTextId == 0) {
                throw new IllegalArgumentException("You must specify 'mMoreLabelTextId' argument");
            }
            view = LayoutInflater.from(this.getContext()).inflate(moreLabelLayoutId, null, false);
            moreLabelView = (TextView) view.findViewById(moreLabelTextId);
            if (moreLabelView == null) {
                throw new IllegalArgumentException("'mMoreLabelTextId' argument must indicates to TextView");
            }
        }
        if (view == null) {
            view = new View(getContext());
        }
        addView(view, 2, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Inserting at index 3 shifts every existing bubble up by one, and moving contentStartIndex
     * keeps the bubble loops from treating the EditText as a bubble.
     */
    public void addEditText(EditText editText) {
        addView(editText, 3);
        hasEditText = true;
        contentStartIndex = 4;
    }

    /**
     * Removes whatever occupies slot 0, including the initial placeholder, so the index layout
     * stays intact.
     */
    public void setLeftView(View view) {
        View childAt = getChildAt(0);
        removeView(childAt);

        addView(view, 0);
        hasLeftView = true;
    }

    public void setRightView(View view) {
        View childAt = getChildAt(1);
        removeView(childAt);

        addView(view, 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        hasRightView = true;
    }

    public View getRightView() {
        return getChildAt(1);
    }

    public void setSideViews(View left, View right) {
        setLeftView(left);
        setRightView(right);
    }

    public int getContentStartIndex() {
        return contentStartIndex;
    }

    /**
     * This count includes the separator views that inflateSeparators inserts during measurement.
     */
    public int getBubbleCount() {
        return getChildCount() - contentStartIndex;
    }

    private Size getChildSize(int index) {
        View childAt = getChildAt(index);
        return measureView(childAt);
    }

    /**
     * Specs of 0 are UNSPECIFIED with size 0, so this yields the view's natural size.
     */
    private Size measureView(View childAt) {
        childAt.measure(0, 0);
        return new Size(childAt.getMeasuredWidth(), childAt.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {
        layoutState.maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        layoutState.currentLeft = getPaddingLeft();
        layoutState.currentRight = getPaddingRight();
        layoutState.lineCount = 0;
        if (hasLeftView) {
            Size leftViewSize = getChildSize(0);
            layoutState.currentLeft += (int) (leftViewSize.width + firstMargin);
        }
        if (hasRightView) {
            Size rightViewSize = getChildSize(1);
            layoutState.currentRight += (int) (rightViewSize.width + lastMargin);
        }

        measureBubbles();
        measureEditText();

        int heightMeasure = computeHeight();
        setMeasuredDimension(layoutState.maxWidth, heightMeasure);
    }

    /**
     * Example: lineCount 1 gives 2 rows; with top and bottom padding 8, row height 40 and vertical
     * spacing 4 the height is 8 + 80 + 4 + 8 = 100.
     */
    private int computeHeight() {
        int totalLines = layoutState.lineCount + 1;
        int heightMeasure = getPaddingTop() + computeLineHeight() * totalLines;
        heightMeasure += (totalLines - 1) * (int) verticalSpacing;
        heightMeasure += getPaddingBottom();
        return heightMeasure;
    }

    /**
     * The EditText gets an unspecified width and exactly lineHeight in height; without moreInline
     * it wraps to a new row when its natural width does not fit.
     */
    private void measureEditText() {
        if (hasEditText) {
            View editText = getChildAt(3);
            editText.measure(0, MeasureSpec.makeMeasureSpec(lineHeight, MeasureSpec.EXACTLY));
            if (exceedsWidth(editText) && !moreInline) {
                layoutState.newLine();
            } else {
                layoutState.currentLeft += editText.getMeasuredWidth();
            }
        }
    }

    /**
     * A separator goes after child i only when a separator layout is configured, a further child
     * exists, and that next child is not already a separator; so none follows the last child and
     * repeated measure passes do not duplicate them.
     */
    private boolean shouldAddSeparator(int i) {
        return separatorLayoutId != 0 && i + 1 < getChildCount() && !hasFixedNext(getChildAt(i));
    }

    protected boolean isFixedAt(int i) {
        return isFixed(getChildAt(i));
    }

    /**
     * Fixed views are the separators created by inflateSeparators. The cast assumes every child holds
     * BubbleLayoutParams, which checkLayoutParams enforces. A null child, such as one past the
     * end, counts as not fixed.
     */
    protected boolean isFixed(View child) {
        return child != null && ((BubbleLayoutParams) child.getLayoutParams()).fixed;
    }

    protected boolean hasFixedNext(View child) {
        return isFixedAt(indexOfChild(child) + 1);
    }

    /**
     * The loop bound grows as separators are inserted, and the new separator at i + 1 is visited
     * next and skipped as fixed. addViewInLayout avoids requesting another layout while measuring,
     * and every separator is wrapped in BubbleLayoutParams marked fixed.
     */
    private void inflateSeparators() {
        for (int i = contentStartIndex; i < getChildCount(); i++) {
            if (!isFixedAt(i) && shouldAddSeparator(i)) {
                View view = LayoutInflater.from(this.getContext()).inflate(separatorLayoutId, this, false);
                LayoutParams params = view.getLayoutParams();
                addViewInLayout(view, i + 1, params == null ? new BubbleLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true) : new BubbleLayoutParams(params.width, params.height, true));
            }
        }
    }

    /**
     * startChild marks the first bubble of the current row so indexOfWidest searches only that
     * row. Children are made visible again at each pass, which undoes hiding from an earlier pass.
     */
    private void measureBubbles() {
        int startChild = contentStartIndex;
        inflateSeparators();
        boolean moreViewWasShown = false;
        for (int i = startChild; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isFixedAt(i)) {
                if (layoutState.isFull()) {
                    layoutState.newLine();
                    startChild = i;
                }
                measureBubble(child);
                child.setVisibility(View.VISIBLE);
                // On overflow, diff is the number of pixels missing. Example: maxWidth 300,
                // currentLeft 220, currentRight 10 and a child needing 90 give diff 20; a widest
                // bubble of 150 exceeds bubbleWidth 100 + 20, so it is re-measured at 130 and the
                // child fits.
                if (exceedsWidth(child)) {
                    final View predecessor = getChildAt(indexOfWidest(startChild, i));
                    int diff = layoutState.currentLeft + getViewWidthWithSpacing(child) + layoutState.currentRight - layoutState.maxWidth;
                    if (predecessor.getMeasuredWidth() > bubbleWidth + diff) {
                        final int newBubbleWidth = getViewWidthWithSpacing(child);
                        shrinkMeasuredWidth(predecessor, diff);
                        // First overflow with hidden bubbles and a label: the count is shown, the
                        // label's width is reserved, and i is decremented to re-measure this child
                        // with less room. Any later overflow just updates the count and stops.
                        if (moreInline) {
                            final int invisibleBubbles = hideTrailingViews(i + 1);
                            if (moreViewWasShown) {
                                setMoreText(invisibleBubbles);
                                break;
                            } else {
                                if (invisibleBubbles > 0) {
                                    if (moreLabelView != null) {
                                        setMoreText(invisibleBubbles);
                                        layoutState.currentLeft += measureView(getChildAt(2)).width + horizontalSpacing;
                                        i--;
                                        moreViewWasShown = true;
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } else {
                            // The child's width is reduced by diff because the shrunk predecessor
                            // gave those pixels back to this row.
                            layoutState.currentLeft += newBubbleWidth - diff;
                            startChild = i + 1;
                        }
                    } else {
                        // When shrinking is not possible, everything from this child on is hidden.
                        // After reserving the label width, the cursor and index step back over the
                        // preceding child, so the loop re-measures it with the label in place.
                        if (moreInline) {
                            int invisibleBubbles = hideTrailingViews(i);
                            if (moreViewWasShown) {
                                setMoreText(invisibleBubbles);
                                break;
                            } else {
                                if (invisibleBubbles > 0) {
                                    if (moreLabelView != null) {
                                        setMoreText(invisibleBubbles);
                                        layoutState.currentLeft += measureView(getChildAt(2)).width + horizontalSpacing;
                                        if (i > contentStartIndex) {
                                            layoutState.currentLeft -= getChildAt(i - 1).getMeasuredWidth() + horizontalSpacing;
                                            i -= 1;
                                        }
                                        i -= 1;
                                        moreViewWasShown = true;
                                    }  else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } else {
                            // Without moreInline the child opens a new row and is placed at its
                            // start.
                            layoutState.newLine();
                            layoutState.currentLeft += getViewWidthWithSpacing(child);
                            startChild = i;
                        }
                    }
                } else {
                    layoutState.currentLeft += getViewWidthWithSpacing(child);
                }
            } else {
                child.setVisibility(View.VISIBLE);
            }
        }
        // The label is visible only if this pass decided to show it.
        getChildAt(2).setVisibility(moreViewWasShown ? View.VISIBLE : View.GONE);
    }

    private void measureBubble(View child) {
        // Width is capped at the inner width minus one spacing, so a single bubble never needs
        // more than a full row. Example: 300 wide, padding 10 and 10, spacing 8 gives AT_MOST 272.
        child.measure(MeasureSpec.makeMeasureSpec(layoutState.maxWidth - getPaddingRight() - getPaddingLeft() - (int) horizontalSpacing, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(lineHeight, MeasureSpec.EXACTLY));
    }

    /**
     * The view is re-measured with exact specs, keeping its height, so the reduced width survives
     * until the next measure pass.
     */
    private void shrinkMeasuredWidth(View view, int diff) {
        int measuredWidth = view.getMeasuredWidth() - diff;
        int measuredHeight = view.getMeasuredHeight();
        view.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new BubbleLayoutParams(p.width, p.height, false);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new BubbleLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return super.checkLayoutParams(p) && p instanceof BubbleLayoutParams;
    }

    private void setMoreText(final int invisibleBubbles) {
        // Formats the moreLabelFormat string with the hidden count; only reached where
        // moreLabelView was checked or already used.
        moreLabelView.setText(getContext().getString(moreLabelFormatId, invisibleBubbles));
    }

    /**
     * Hides every child from the given index to the end, including separators, and returns how
     * many bubbles were hidden. Separators are not counted.
     */
    private int hideTrailingViews(int currentBubbleIndex) {
        int result = 0;
        // Fixed slots below contentStartIndex must never be hidden by this method.
        if (currentBubbleIndex < contentStartIndex) {
            throw new IllegalArgumentException("currentBubbleIndex should not be less than " + contentStartIndex);
        }
        for (int i = currentBubbleIndex; i < getChildCount(); i++) {
            final View childAt = getChildAt(i);
            childAt.setVisibility(View.GONE);
            if (!isFixed(childAt)) {
                result += 1;
            }
        }
        return result;
    }

    /**
     * The comparison is strict, so a child that fits exactly stays on the row.
     */
    private boolean exceedsWidth(final View childAt) {
        return layoutState.currentLeft + getViewWidthWithSpacing(childAt) + layoutState.currentRight > layoutState.maxWidth;
    }

    /**
     * A following separator's natural width is added, so a bubble and its separator are always
     * placed together; the separator adds no spacing of its own to this sum.
     */
    private int getViewWidthWithSpacing(View childAt) {
        int result = childAt.getMeasuredWidth() + (int) horizontalSpacing;
        if (hasFixedNext(childAt)) {
            result += getNextViewWidth(childAt);
        }
        return result;
    }

    private int getNextViewWidth(View view) {
        View next = getNextView(view);
        next.measure(0, 0);
        return next.getMeasuredWidth();
    }

    private View getNextView(View view) {
        return getChildAt(indexOfChild(view) + 1);
    }

    /**
     * maxWidth comes from the last onMeasure, and the right view is placed against it on the first
     * row.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        layoutState.currentLeft = getPaddingLeft();
        layoutState.currentRight = getPaddingRight();
        layoutState.lineCount = 0;
        // line height used for every row of this layout pass
        layoutState.height = computeLineHeight();
        if (hasLeftView) {
            View view = getChildAt(0);
            view.layout(layoutState.currentLeft, getChildTop(view), (layoutState.currentLeft + view.getMeasuredWidth()), getChildBottom(view));
            layoutState.currentLeft += (int) (view.getMeasuredWidth() + firstMargin);
        }
        if (hasRightView) {
            View view = getChildAt(1);
            view.layout(layoutState.maxWidth - view.getMeasuredWidth() - layoutState.currentRight, getChildTop(view), layoutState.maxWidth - layoutState.currentRight, getChildBottom(view));
            layoutState.currentRight += (int) (view.getMeasuredWidth() + lastMargin);
        }
        layoutBubbles();
        View moreView = getChildAt(2);
        if (moreView.getVisibility() != View.GONE) {
            moreView.layout(layoutState.currentLeft, getChildTop(moreView), (layoutState.currentLeft + moreView.getMeasuredWidth()), getChildBottom(moreView));
            layoutState.currentLeft += moreView.getMeasuredWidth() + horizontalSpacing;
        }
        layoutEditText();
    }

    /**
     * The wrap test uses the same width-with-separator rule as measurement. A bubble followed by a
     * separator advances only by its own width; the separator then adds the spacing, so the total
     * matches getViewWidthWithSpacing.
     */
    private void layoutBubbles() {
        for (int i = contentStartIndex; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view.getVisibility() != View.GONE) {
                if (exceedsWidth(view)) {
                    layoutState.newLine();
                }
                view.layout(layoutState.currentLeft, getChildTop(view), (layoutState.currentLeft + view.getMeasuredWidth()), getChildBottom(view));
                if (isFixed(view) || !hasFixedNext(view)) {
                    layoutState.currentLeft += view.getMeasuredWidth() + horizontalSpacing;
                } else if (hasFixedNext(view)) {
                    layoutState.currentLeft += view.getMeasuredWidth();
                }
            }
        }
    }

    private void layoutEditText() {
        if (hasEditText) {
            View view = getChildAt(3);
            if (exceedsWidth(view) && !moreInline) {
                layoutState.newLine();
            }
            // The right edge is stretched to the reserved right boundary, so the EditText fills
            // the rest of its row whatever its measured width.
            view.layout(layoutState.currentLeft, getChildTop(view), layoutState.maxWidth - layoutState.currentRight, getChildBottom(view));
            layoutState.currentLeft += view.getMeasuredWidth() + horizontalSpacing;
        }
    }

    /**
     * Centers the child vertically in its row. Example: row height 40 and child height 30 give top
     * 5 and bottom 35, plus the row offset.
     */
    private int getChildTop(View view) {
        return (layoutState.height - view.getMeasuredHeight()) / 2 + getTopOffset();
    }

    private int getChildBottom(View view) {
        return (layoutState.height + view.getMeasuredHeight()) / 2 + getTopOffset();
    }

    /**
     * Rows above times (row height + vertical spacing) plus top padding. Example: lineCount 2,
     * height 40, spacing 4, padding 8 gives 96.
     */
    private int getTopOffset() {
        return layoutState.lineCount * computeLineHeight() + layoutState.lineCount * (int) verticalSpacing + getPaddingTop();
    }

    /**
     * Starts from the lineHeight attribute and raises it to the tallest child, scanning in index
     * order until the summed widths plus the right view's width exceed the measured width. The
     * child that triggers the break still counts; children after it do not.
     */
    public int computeLineHeight() {
        int width = getMeasuredWidth();
        int lineHeight = this.lineHeight;
        int extra = 0;
        if (hasRightView) {
            View rightView = getChildAt(1);
            extra = rightView.getMeasuredWidth();
        }
        int totalWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            if (lineHeight < child.getMeasuredHeight()) {
                lineHeight = child.getMeasuredHeight();
            }
            if (totalWidth + childWidth + extra > width) {
                break;
            }
            totalWidth += (childWidth + horizontalSpacing);
        }
        return lineHeight;
    }

    /**
     * The range is inclusive, and ties keep the earliest index.
     */
    public int indexOfWidest(int start, int end) {
        int max = start;
        for (int i = start; i <= end; i++) {
            View child = getChildAt(i);
            if (child.getMeasuredWidth() > getChildAt(max).getMeasuredWidth()) {
                max = i;
            }
        }
        return max;
    }

    /**
     * Each StyleableAttrs constant indexes the styleable array; dimensions arrive in pixels, and
     * lineHeight falls back to the defaultLineHeight resource.
     */
    public void readAttributes(final Context context, AttributeSet attr, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attr, LetterViewRes.StyleableAttrs.styleable, defStyle, 0);
        horizontalSpacing = a.getDimension(LetterViewRes.StyleableAttrs.horizontalSpacing, 0);
        verticalSpacing = a.getDimension(LetterViewRes.StyleableAttrs.verticalSpacing, 0);
        firstMargin = a.getDimension(LetterViewRes.StyleableAttrs.firstMargin, 0);
        lastMargin = a.getDimension(LetterViewRes.StyleableAttrs.lastMargin, 0);
        bubbleWidth = a.getDimension(LetterViewRes.StyleableAttrs.minWidth, 0);
        maxLines = a.getInt(LetterViewRes.StyleableAttrs.maxLines, 0);
        moreInline = a.getBoolean(LetterViewRes.StyleableAttrs.moreInline, false);
        moreLabelLayoutId = a.getResourceId(LetterViewRes.StyleableAttrs.moreLabelLayout, 0);
        moreLabelTextId = a.getResourceId(LetterViewRes.StyleableAttrs.moreLabelText, 0);
        moreLabelFormatId = a.getResourceId(LetterViewRes.StyleableAttrs.moreLabelFormat, 0);
        lineHeight = a.getDimensionPixelSize(LetterViewRes.StyleableAttrs.lineHeight, context.getResources().getDimensionPixelSize(LetterViewRes.DimenRes.defaultLineHeight));
        animateLayout = a.getBoolean(LetterViewRes.StyleableAttrs.animate, false);
        separatorLayoutId = a.getResourceId(LetterViewRes.StyleableAttrs.bubbleLayout, 0);
        a.recycle();
    }

    public void removeBubbles() {
        // Iterating backwards keeps the remaining indices valid; bubbles and separators are
        // removed while the fixed slots and the EditText stay.
        for (int i = getChildCount() - 1; i >= contentStartIndex; i--) {
            removeViewAt(i);
        }
    }

    /**
     * fixed is true only for separators created by inflateSeparators.
     */
    public static class BubbleLayoutParams extends LayoutParams {
        private boolean fixed;

        public BubbleLayoutParams(int w, int h, boolean fixed) {
            super(w, h);
            this.fixed = fixed;
        }
    }

    protected static boolean supportsLayoutTransition() {
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * Takes effect at the next measure pass; no layout is requested here.
     */
    public void setMoreInline(boolean moreInline) {
        this.moreInline = moreInline;
    }

    /**
     * Cursor shared by measure and layout: currentLeft is the next x position and currentRight the
     * width reserved at the right, both including padding.
     */
    private static class LayoutState {
        private int currentLeft;
        private int currentRight;
        private int lineCount;
        private int height;
        private int maxWidth;
        private int paddingLeft;
        private int paddingRight;

        public LayoutState(int paddingLeft, int paddingRight) {
            this.paddingLeft = paddingLeft;
            this.paddingRight = paddingRight;
        }

        /**
         * The row is full once the left cursor and the right reservation together reach the
         * available width.
         */
        public boolean isFull() {
            return currentLeft + currentRight >= maxWidth;
        }

        /**
         * Resets to padding only, so side views and their margins narrow just the first row.
         */
        public void newLine() {
            currentLeft = paddingLeft;
            currentRight = paddingRight;
            lineCount++;
        }
    }

    private static class Size {
        private final int width;
        private final int height;

        private Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
