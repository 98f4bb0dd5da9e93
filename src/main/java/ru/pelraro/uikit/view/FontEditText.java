/*
 * Records the EditText's typeface once construction has applied the style and the XML attributes,
 * and lets callers restore it later through applyFont.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The kit's edit field. It keeps the typeface it was created with, and {@link #applyFont()} puts
 * it back after a change that replaces it (such as switching the password transformation).
 */
public class FontEditText extends EditText {

    private final Typeface font;

    public FontEditText(Context context) {
        // Delegates to the two-argument constructor, which supplies the platform editTextStyle, so
        // every constructor ends in the three-argument one that records the font.
        this(context, null);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        font = getTypeface();
    }

    public void applyFont() {
        setTypeface(font);
    }
}
