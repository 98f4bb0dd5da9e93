/*
 * Shows a list of choice items in a popup whose width comes from a resource. It dismisses itself
 * on outside touches that land inside its own content. A global layout listener on the root view
 * records the screen height and the height not covered by the visible display frame, and the touch
 * interceptor reads both. dismiss detaches the content, listeners and interceptor and clears the
 * container reference, which getListView reads through.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ctrl.dialogs.ChoiceDialog;
import ru.pelraro.fragments.adapter.ItemListAdapter;

public class ItemPopupWindow <T extends ChoiceDialog.ChoiceItem> extends PopupWindow {
	
	private int screenHeight;
	private int keyboardHeight;
	/**
	 * Runs on each layout pass; keyboardHeight is the root height minus the visible frame height,
	 * for example 1920 - 1200 = 720.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@Override
		public void onGlobalLayout() {
			Rect r = new Rect();
			View contentView = getContentView();
            View rootView = contentView.getRootView();
			rootView.getWindowVisibleDisplayFrame(r);
			screenHeight = rootView.getRootView().getHeight();
			keyboardHeight = screenHeight - (r.bottom - r.top);
		}	
	};
	private ViewGroup contentContainer;

	private class TouchInterceptor implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Outside events are delivered because setOutsideTouchable is true. Every such event
            // is consumed, and only one whose raw point falls inside the content's global visible
            // rectangle dismisses the popup.
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                final Rect displayRect = new Rect();
                getContentView().getGlobalVisibleRect(displayRect);
                if (displayRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    ItemPopupWindow.this.dismiss();
                    return true;
                } else if (isTouchBelowPopup(event)) {
                    return true;
                }
                return true;
            }
            return false;
        }

        private boolean isTouchBelowPopup(MotionEvent event) {
            // A raw position of (0,0), or a y below screenHeight - keyboardHeight while showing,
            // counts as below the popup; with 1920 and 720 that is any y over 1200.
            return event.getRawX() == 0 && event.getRawY() == 0 ||
                    isShowing() && event.getRawY() > screenHeight - keyboardHeight;
        }
    }

    public ItemPopupWindow(Context context, List<T> items, AdapterView.OnItemClickListener onItemClickListener) {
    	this(context, R.layout.list_popup_content, items,  onItemClickListener);
	}

	public ItemPopupWindow(Context context, int contentId, List<T> items, AdapterView.OnItemClickListener onItemClickListener) {
    	// Height wraps the content, while the width is the add_attach_dialog_width dimension.
    	super(getPopupWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
    	
    	contentContainer = (ViewGroup) LayoutInflater.from(context).inflate(contentId, null);
    	
    	setContentView(contentContainer);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable(context.getResources()));

        // The listener is added to the root view's observer, and dismiss removes it from the same
        // root.
        getContentView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        setTouchInterceptor(new TouchInterceptor());
        setAdapter(new ItemListAdapter(context.getApplicationContext(), items));
        setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The first dismiss clears contentContainer, so any later call only runs super.dismiss.
        if (null == contentContainer) {
            return;
        }
        setContentView(null);
        // getListView looks the list up through contentContainer, so the listeners are cleared
        // before that field is nulled.
        getListView().setOnItemClickListener(null);
        contentContainer.setOnTouchListener(null);
        setTouchInterceptor(null);
        ViewHelper.removeOnGlobalLayoutListener(contentContainer.getRootView(), globalLayoutListener);
        contentContainer = null;
    }

	private static int getPopupWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.add_attach_dialog_width);
    }
	
	public void setAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getListView().setOnItemClickListener(listener);
	}
	
	private ListView getListView() {
		// The content layout must contain a ListView with id popup_list; otherwise findViewById
		// returns null.
		return (ListView) contentContainer.findViewById(R.id.popup_list);
	}
}
