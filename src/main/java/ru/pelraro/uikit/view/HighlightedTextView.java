/*
 * A TextView that switches the style of its current font between bold and normal, and mirrors the
 * same flag in its activated state.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label drawn in bold while highlighted (such as the current folder's name).
 */
public class HighlightedTextView extends TextView {

    public HighlightedTextView(Context context) {
        super(context);
    }

    public HighlightedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HighlightedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHighlighted(boolean highlighted) {
        // Typeface.create starts from the current typeface and changes only its style, so the font
        // family stays the same.
        setTypeface(Typeface.create(getTypeface(), highlighted ? Typeface.BOLD : Typeface.NORMAL));
        setActivated(highlighted);
    }
}
