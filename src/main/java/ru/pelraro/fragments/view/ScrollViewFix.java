/*
 * Scroll view that swallows IllegalArgumentException from its own touch handling and only
 * dispatches touches that land on a child. Actions carrying a non-zero pointer index are dropped
 * before dispatch, and a touch outside every child's hit rectangle is not dispatched.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "ScrollViewFix")
public class ScrollViewFix extends ScrollView {
	
	private final static Log log = Log.forClass(ScrollViewFix.class);

	public ScrollViewFix(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ScrollViewFix(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewFix(Context context) {
		super(context);
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false treats the event as unhandled instead of letting the exception
			// propagate.
			return false;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Shifting by ACTION_POINTER_INDEX_SHIFT extracts the pointer index; any non-zero index,
		// as for a second finger going down, is ignored.
		final int pointerIndex = ev.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		if (pointerIndex > 0) {
			return false;
		} 
		int y = (int) ev.getY();
		int x = (int) ev.getX();
		for (int i=0; i< getChildCount(); i++) { 
			View child = getChildAt(i);
			Rect tmpRect = new Rect();
			child.getHitRect(tmpRect);
			if (tmpRect.contains(x, y)) {
				return super.dispatchTouchEvent(ev);
			}
		}
		// A touch that misses every child, which is any touch when there are no children, returns
		// false without reaching ScrollView.
		return false;
	}
}
