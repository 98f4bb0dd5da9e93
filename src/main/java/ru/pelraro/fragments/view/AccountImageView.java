/*
 * Rounded image view that recolors its image by drawable state. A color state list read from XML
 * is resolved against the current state, which can include a custom highlighted state, and the
 * result is applied as a color filter each time that state is refreshed.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;

import com.my.mail.R;

import ru.pelraro.mailapp.StyleableIds;

public class AccountImageView extends RoundedImageView {

    private boolean highlighted = false;

    private ColorStateList tintList;

    public AccountImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    public AccountImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccountImageView(Context context) {
        this(context, null);
    }

    public void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, StyleableIds.Styleable.accountImageView);
        if (typedArray != null) {
            // The first styleable entry is the tint list; when it is absent tintList stays null
            // and refreshDrawableState never sets a filter.
            tintList = typedArray.getColorStateList(0);
            typedArray.recycle();
        }
    }

    public void setHighlighted(boolean highlighted) {
        // Only a real change refreshes the state, which rebuilds it through onCreateDrawableState
        // and then re-tints.
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so merging the highlighted state fits in the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (highlighted) {
            mergeDrawableStates(drawableState, new int[]{R.attr.hightlighted});
        }
        return drawableState;
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        if (tintList == null) {
            return;
        }
        int[] drawState = getDrawableState();
        // SRC_ATOP paints the resolved color over the image's opaque pixels only; when the list
        // has no color for the current state, the transparent fallback leaves the image unchanged.
        int gray = tintList.getColorForState(drawState, getResources().getColor(android.R.color.transparent));
        setColorFilter(new PorterDuffColorFilter(gray, PorterDuff.Mode.SRC_ATOP));
    }


}
