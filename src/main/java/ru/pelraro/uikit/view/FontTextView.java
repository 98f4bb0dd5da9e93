/*
 * A TextView that can replace its measured height with the height of its laid-out text plus
 * compound padding. The flag is set through setFitHeightToLines and is read only in onMeasure.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The kit's text view. With fit-height-to-lines on, its height is that of all its text lines, so
 * wrapped text is never clipped by a height set in the layout.
 */
public class FontTextView extends TextView {

    private boolean fitHeightToLines;

    public FontTextView(Context context) {
        super(context);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFitHeightToLines(boolean fitHeightToLines) {
        this.fitHeightToLines = fitHeightToLines;
        // Without a new layout pass, the old measured height would stay until something else
        // triggered one.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first so that the text Layout exists and matches the width just
        // measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final Layout layout = getLayout();
        if (fitHeightToLines && layout != null) {
            // getLineTop(lineCount) is the bottom of the last line, which is the full text height.
            // The compound padding adds both the padding and any compound drawables. Example:
            // three 20 px lines with 8 px top and bottom padding give 60 + 16 = 76. The measured
            // width is kept, and the height spec from the parent is overridden.
            final int height = layout.getLineTop(layout.getLineCount())
                    + getCompoundPaddingTop() + getCompoundPaddingBottom();
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }
}
