/*
 * A recipient "bubble" container that draws a styled drawable over its content and can switch to
 * an invalid look. The invalid look comes from a custom drawable state that is fed to that
 * drawable. Changing the selection attaches a scale-in or scale-out animation, chosen from the
 * selection state before it flips.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.my.mail.R;

import ru.pelraro.mailapp.StyleableIds;

public class BubbleView extends RelativeLayout {
    /**
     * Read from index 0 of the styleable group and drawn on top of the children in draw().
     */
    private Drawable backgroundDrawable;
    /**
     * When set, adds R.attr.invalid to the drawable state so the drawable can show an error look.
     */
    private boolean invalid;
    private Animation showAnimation;
    private Animation hideAnimation;

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        loadAnimations(context);
    }

    private void readAttributes(AttributeSet attrs) {
        // The TypedArray is recycled in finally, so a failed read still returns it to the pool.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                StyleableIds.Styleable.styleableGroup11, 0, 0);
        try {
            backgroundDrawable = typedArray.getDrawable(0);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The drawable is painted after super.draw, so it covers the children and the normal
        // background, sized to the whole view.
        super.draw(canvas);
        backgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
        backgroundDrawable.draw(canvas);
    }

    public void setInvalid(boolean invalid) {
        // Skips refreshDrawableState when nothing changed, which avoids rebuilding the state array
        // needlessly.
        if (this.invalid != invalid) {
            this.invalid = invalid;
            refreshDrawableState();
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room for R.attr.invalid.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (invalid) {
            mergeDrawableStates(drawableState, new int[]{R.attr.invalid});
        }
        // The null check covers calls made before readAttributes has assigned the drawable, since
        // that happens only after the super constructor.
        if (backgroundDrawable != null) {
            backgroundDrawable.setState(drawableState);
        }
        return drawableState;
    }

    public void updateAnimation() {
        applyAnimation();
    }

    protected void applyAnimation() {
        // setAnimation only attaches the animation; it does not start it.
        setAnimation(getCurrentAnimation());
    }

    public Animation getCurrentAnimation() {
        // Example: an unselected view gets showAnimation (scale in), and a selected one gets
        // hideAnimation (scale out).
        return !isSelected() ? showAnimation : hideAnimation;
    }

    @Override
    public void setSelected(boolean selected) {
        // updateAnimation runs before super.setSelected, so it still sees the old state: going
        // from unselected to selected picks showAnimation.
        if (isSelected() != selected) {
            updateAnimation();
        }
        super.setSelected(selected);
    }

    private void loadAnimations(Context context) {
        showAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_out);
    }
}
