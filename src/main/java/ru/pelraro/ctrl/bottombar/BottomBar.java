/*
 * Builds a horizontal strip of borderless image buttons, each with width 0 and weight 1, so all
 * share the width equally. Each button's view id is its icon resource, and removeItem, hasItem and
 * setItemIcon find buttons by that id. The overflow button is created once and kept after all item
 * buttons. Tapping it builds a fresh modal popup from the current overflow items, and choosing an
 * entry closes the popup before running the item.
 */
package ru.pelraro.ctrl.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of action buttons along the bottom of a screen, one per icon, in the order they were
 * added, each with an equal share of the width. Items set as overflow items are listed by title
 * in a popup opened from a last "more" button.
 */
public class BottomBar extends LinearLayout {

    /**
     * Holds item buttons only, in layout order. The overflow button is never in this list, which
     * keeps it out of findButton.
     */
    private final List<ImageButton> buttons = new ArrayList<ImageButton>();
    private ImageButton overflowButton;
    /**
     * A copy of the last list given to setOverflowItems, so later changes to the caller's list do
     * not show.
     */
    private List<BottomBarItem> overflowItems;
    /**
     * Non-null only from showOverflow until dismissOverflow clears it.
     */
    private ListPopupWindow overflowPopup;

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void addItem(int iconRes, View.OnClickListener listener) {
        ImageButton button = new ImageButton(getContext());
        button.setBackgroundResource(0);
        button.setImageResource(iconRes);
        // The icon resource doubles as the view id. Two items with the same icon share an id, and
        // findButton returns the first of them.
        button.setId(iconRes);
        bindListener(button, listener);
        // A new button copies the bar's enabled state, so items added while the bar is disabled
        // start disabled.
        button.setEnabled(isEnabled());
        buttons.add(button);
        // The index buttons.size() - 1 puts the new button after the earlier item buttons and
        // before the overflow button. For example, with two items and the overflow button present,
        // the third item goes to index 2 and the overflow button moves to 3.
        addView(button, buttons.size() - 1, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void removeItem(int iconRes) {
        ImageButton button = findButton(iconRes);
        if (button != null) {
            buttons.remove(button);
            removeView(button);
        }
    }

    public boolean hasItem(int iconRes) {
        return findButton(iconRes) != null;
    }

    /**
     * Gives the button of oldIcon the new icon and listener; nothing happens when there is no
     * such button.
     */
    public void setItemIcon(int oldIcon, int newIcon, View.OnClickListener listener) {
        ImageButton button = findButton(oldIcon);
        if (button != null) {
            button.setImageResource(newIcon);
            // The id follows the icon, so later lookups must use newIcon instead of oldIcon.
            button.setId(newIcon);
            bindListener(button, listener);
        }
    }

    public void setOverflowItems(List<BottomBarItem> items) {
        // An open popup would still show the old titles, so it is closed before the list is
        // replaced.
        dismissOverflow();
        overflowItems = new ArrayList<BottomBarItem>(items);
        // Calling this again only swaps the list; the button is added once, at the end of the row.
        if (overflowButton == null) {
            overflowButton = new ImageButton(getContext());
            overflowButton.setBackgroundResource(0);
            overflowButton.setImageResource(android.R.drawable.ic_menu_more);
            overflowButton.setEnabled(isEnabled());
            overflowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOverflow();
                }
            });
            addView(overflowButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public boolean isOverflowShowing() {
        return overflowPopup != null && overflowPopup.isShowing();
    }

    public void dismissOverflow() {
        if (overflowPopup != null) {
            overflowPopup.dismiss();
            overflowPopup = null;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Every child is updated, the overflow button included, and disabling also closes any open
        // popup.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
        if (!enabled) {
            dismissOverflow();
        }
    }

    private void showOverflow() {
        final Context context = getContext();
        List<String> titles = new ArrayList<String>();
        for (BottomBarItem item : overflowItems) {
            // Titles are resolved each time the popup opens, so it always lists the items from the
            // latest setOverflowItems call.
            titles.add(context.getString(item.getTitleRes()));
        }
        overflowPopup = new ListPopupWindow(context);
        overflowPopup.setAnchorView(overflowButton);
        overflowPopup.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles));
        // The popup takes half the bar's width; for example, a 720-pixel bar gives a 360-pixel
        // list.
        overflowPopup.setContentWidth(getWidth() / 2);
        overflowPopup.setModal(true);
        overflowPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is dismissed before the item runs, and the item receives the bar
                // itself as its view.
                dismissOverflow();
                overflowItems.get(position).onClick(BottomBar.this);
            }
        });
        overflowPopup.show();
    }

    private void bindListener(ImageButton button, View.OnClickListener listener) {
        button.setOnClickListener(listener);
        // Only a BottomBarItem supplies a content description and tag. A plain listener leaves
        // whatever the button already had, for example from an earlier setItemIcon call.
        if (listener instanceof BottomBarItem) {
            BottomBarItem item = (BottomBarItem) listener;
            button.setContentDescription(getContext().getString(item.getTitleRes()));
            button.setTag(getContext().getString(item.getTagRes()));
        }
    }

    private ImageButton findButton(int iconRes) {
        for (ImageButton button : buttons) {
            if (button.getId() == iconRes) {
                return button;
            }
        }
        return null;
    }

    /**
     * An action with a title, usable as a button or as an overflow entry; the tag names it for
     * the view's tag.
     */
    public static abstract class BottomBarItem implements View.OnClickListener {

        private final int titleRes;
        private final int tagRes;

        public BottomBarItem(int titleRes, int tagRes) {
            this.titleRes = titleRes;
            this.tagRes = tagRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public int getTagRes() {
            return tagRes;
        }

        @Override
        public abstract void onClick(View v);
    }
}
