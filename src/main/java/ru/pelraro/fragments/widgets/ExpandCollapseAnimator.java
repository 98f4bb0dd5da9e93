/*
 * Animates a view's layout height open from 0 to its measured height, or shut to 0 and then GONE,
 * over 150 ms with an accelerate-decelerate curve. Only one animation runs at a time: expand and
 * collapse return false while animating is set. When an animation ends, the height captured at
 * construction is put back, so the view is again sized by its own layout value.
 */
package ru.pelraro.fragments.widgets;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class ExpandCollapseAnimator {

	private static final long DEFAULT_DURATION_MS = 150;
	
	private final View view;
	private final int originalHeight;
	private final long duration;
	private final Interpolator interpolator;
	
	private boolean animating;

	public ExpandCollapseAnimator(View view) {
		this.view=view;
		// The view's layout params must already be set when this runs.
		this.originalHeight = view.getLayoutParams().height;
		this.duration = DEFAULT_DURATION_MS;
		this.interpolator = new AccelerateDecelerateInterpolator();
	}
	
	public boolean expand() {
		if (!animating) {
			Animation expand = new ExpandAnimation(view);
			runAnimation(expand);
			return true;
		}
		return false;
	}
	
	public boolean collapse() {
		if (!animating) {
			Animation collapse = new CollapseAnimation(view);		
			runAnimation(collapse);
			return true;
		}
		return false;
	}
	
	private void runAnimation(Animation animation) {
		animating = true;
		animation.setDuration(duration);
		animation.setInterpolator(interpolator);
		animation.setAnimationListener(new AnimationEndListener());
		view.startAnimation(animation);
	}
	
	private class AnimationEndListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation arg0) {
		}
		
		@Override
		public void onAnimationRepeat(Animation arg0) {
		}
		
		@Override
		public void onAnimationEnd(Animation arg0) {
			animating = false;
			// Runs on the view's message queue after this end callback returns.
			view.post(new Runnable() {
				@Override
				public void run() {
					view.getLayoutParams().height = originalHeight;
					view.requestLayout();
				}
			});
		}
	}
	
	private static class HeightAnimation extends Animation {
		private final int targetHeight;
		private final View view;

		public HeightAnimation(View view) {
			this.view=view;
			this.targetHeight=measureHeight(view);
		}
		
		@Override
		public boolean willChangeBounds() {
			return true;
		}
		
		/**
		 * Measures against the parent's inner width (AT_MOST) with an unbounded height, so the
		 * result is the height the content asks for, e.g. a 400 px parent with 16 px padding on
		 * each side allows 368 px of width.
		 */
		private int measureHeight(View view) {
			View parent = (View)view.getParent();
			int availableWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.AT_MOST);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, View.MeasureSpec.AT_MOST);
			view.measure(widthMeasureSpec, heightMeasureSpec);
			return view.getMeasuredHeight();
		}

		public int getTargetHeight() {
			return targetHeight;
		}

		public View getView() {
			return view;
		}
	}
	
	private static class ExpandAnimation extends HeightAnimation {
		public ExpandAnimation(View view) {
			super(view);
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			View view = getView();
			view.setVisibility(View.VISIBLE);
			// Grows linearly with interpolated time, e.g. target 200 at 0.25 gives 50.
			view.getLayoutParams().height = (int)(getTargetHeight() * interpolatedTime);
			view.requestLayout();
		}		
		
	}
	
	private static class CollapseAnimation extends HeightAnimation {
		public CollapseAnimation(View view) {
			super(view);
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			View view = getView();
			view.getLayoutParams().height = (int)(getTargetHeight() * (1 - interpolatedTime));
			view.requestLayout();
			// Hidden only on the final frame, after the height has reached 0.
			if (interpolatedTime >= 1.0f) {
				view.setVisibility(View.GONE);
			}
		}

	}
	
}
