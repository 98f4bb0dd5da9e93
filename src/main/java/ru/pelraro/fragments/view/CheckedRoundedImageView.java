/*
 * Rounded image view that works as a checkable toggle. Clicks flip the checked state, which is
 * exposed as android state_checked so an overlay drawable from XML can change its look, and a
 * listener hears each change. A change made with a transition also plays a scale animation and
 * holds the overlay in its animated state for a short delay before it may snap to its final state.
 */
package ru.pelraro.fragments.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;

import com.my.mail.R;

import ru.pelraro.mailapp.StyleableIds;
import ru.pelraro.util.log.Log;

public class CheckedRoundedImageView extends RoundedImageView implements Checkable {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean checked, View view);
    }

    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    private final static Log LOG = Log.forClass(CheckedRoundedImageView.class);
    private Drawable overlayDrawable;
    /**
     * Starts checked, so a first setChecked(true) changes nothing and fires no listener.
     */
    private boolean checked = true;
    /**
     * Guards against re-entrant notification: if the listener calls setChecked again, the state
     * still changes but the listener is not called a second time.
     */
    private boolean notifying;
    private OnCheckedChangeListener listener;
    private int animationResId;
    /**
     * Time before which jumpDrawablesToCurrentState leaves the overlay alone.
     */
    private long animationStartTime;

    public CheckedRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    public CheckedRoundedImageView(Context context) {
        this(context, null);
    }

    public CheckedRoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, StyleableIds.Styleable.checkedRoundedImageViewOverlay, 0, 0);
        TypedArray ai = theme.obtainStyledAttributes(attrs, StyleableIds.Styleable.checkedRoundedImageViewAnimation, 0, 0);
        try {
            overlayDrawable = a.getDrawable(0);
            // Falls back to the bundled avatar scale animation when no animation attribute is
            // given.
            animationResId = ai.getResourceId(0, R.anim.avatar_scale);
            if (overlayDrawable != null) {
                // Drawing is enabled and this view becomes the overlay's callback, so the overlay
                // is drawn and its own invalidations redraw this view.
                setWillNotDraw(false);
                overlayDrawable.setCallback(this);
            }
        } finally {
            a.recycle();
            ai.recycle();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            if (!notifying) {
                notifying = true;
                if (listener != null) {
                    listener.onCheckedChanged(this.checked, this);
                }
                notifying = false;
            }
        }
    }

    public void setCheckedWithAnimation(boolean checked, boolean showTransition) {
        // With a transition the start time lies 200 ms ahead; without one it is now, so a later
        // jump is no longer held back.
        animationStartTime = AnimationUtils.currentAnimationTimeMillis() + (showTransition ? 200 : 0);
        if (showTransition) {
            // The field is first set to the opposite value so setChecked below always sees a
            // change, refreshing state and notifying even when the view already held the target
            // value.
            this.checked = !checked;
            startCheckAnimation();
        }
        setChecked(checked);
    }

    @Override
    public boolean performClick() {
        // The toggle runs before super.performClick, so click listeners already see the new state.
        toggleWithAnimation(true);
        return super.performClick();
    }

    public void toggleWithAnimation(boolean animate) {
        setCheckedWithAnimation(!isChecked(), animate);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this.overlayDrawable != null) {
            // The overlay covers the area inside the padding and is drawn after the content, on
            // top of it.
            this.overlayDrawable.setBounds(
                    getPaddingLeft(),
                    getPaddingTop(),
                    getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom()
            );
            overlayDrawable.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One slot is reserved for state_checked, which is merged in only while checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        return this.checked ? mergeDrawableStates(drawableState, CHECKED_STATE_SET) : drawableState;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (overlayDrawable != null) {
            overlayDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Returns true for every drawable, so invalidations from the overlay are accepted as well.
        super.verifyDrawable(who);
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Leave the overlay animating while a delayed check transition is pending
        if (AnimationUtils.currentAnimationTimeMillis() < animationStartTime) {
            return;
        }
        if (overlayDrawable != null) {
            overlayDrawable.jumpToCurrentState();
        }
    }

    private void startCheckAnimation() {
        setAnimation(AnimationUtils.loadAnimation(getContext(), animationResId));
    }
}
