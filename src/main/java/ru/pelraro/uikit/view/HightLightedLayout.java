/*
 * A LinearLayout whose setHighlighted only sets the activated state; there is no separate flag, so
 * isActivated is the highlight.
 */
package ru.pelraro.uikit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row that marks itself as highlighted through the activated state, which its background and
 * children's selectors show.
 */
public class HightLightedLayout extends LinearLayout {

    public HightLightedLayout(Context context) {
        super(context);
    }

    public HightLightedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HightLightedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHighlighted(boolean highlighted) {
        setActivated(highlighted);
    }
}
