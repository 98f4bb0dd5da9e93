/*
 * Turns the toolbar into a search bar with animation, relying on the title, navigation and menu
 * views captured by CustomToolbar. expandSearch finds the "new" and search action items, moves
 * them out of the menu and adds them straight to the toolbar at the end edge, then slides the
 * search item left toward the navigation icon. When the slide starts, slideInEndListener fades out
 * navigation and title and swaps the "new" icon to a transition drawable; when it ends, the
 * autocomplete field is added in place of the search item. collapseSearch reuses the items, offset
 * and drawable set by expandSearch, so it must come after it; searchShowListener then restores the
 * navigation and title.
 */
package ru.pelraro.ui;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v7.internal.view.menu.ActionMenuItemView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.my.mail.R;

public class CustomSearchToolbar extends CustomToolbar {

    private Drawable closeIcon;

    private Animator.AnimatorListener transitionListener;

    /**
     * Durations are in milliseconds; reverseDuration drives the icon transition back on collapse,
     * showDuration the return slide and fade-in.
     */
    private int reverseDuration = 150;
    private int showDuration = 200;
    private int hideDuration = 80;
    private int slideDuration = 220;

    private boolean useTransition;

    private AutoCompleteTextView searchView;

    private ActionMenuItemView searchItem;
    private ActionMenuItemView newItem;

    /**
     * Distance from the screen's right edge to the search item's left edge, measured before it
     * moves, so collapseSearch can put the item back.
     */
    private float searchOffset;
    private View.OnClickListener newActionClickListener;
    private TransitionDrawable iconTransition;

    private Animator.AnimatorListener slideInEndListener = new Animator.AnimatorListener() {

        // Once set, this is never cleared, so only the first onAnimationEnd of this listener
        // object runs the block; the same object is reused by every expandSearch.
        boolean ended = false;

        @Override
        public void onAnimationStart(Animator animation) {
            getNavigationView().animate().alpha(0.0f).setDuration(hideDuration).start();
            getTitleView().animate().alpha(0.0f).setDuration(hideDuration).start();
            // The transition drawable is installed even without animation; in that case a drawable
            // with no transition is loaded and startTransition is not called.
            newItem.setIcon(iconTransition);
            if (useTransition)
                iconTransition.startTransition(hideDuration);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!ended) {
                ended = true;
                // Navigation now shows the search icon at full opacity, while the search item that
                // slid over it is hidden.
                setNavigationIcon(R.drawable.ic_action_search);
                getNavigationView().setAlpha(1.0f);
                searchItem.setVisibility(View.GONE);
                // The field spans the toolbar width and is centered; the params are set here
                // because the field was inflated without a parent.
                LayoutParams smallParams = generateDefaultLayoutParams();
                smallParams.width = LayoutParams.MATCH_PARENT;
                smallParams.gravity = Gravity.CENTER_HORIZONTAL;
                searchView.setLayoutParams(smallParams);
                addView(searchView);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private Animator.AnimatorListener searchShowListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            // Switching to the close icon at the start of the return slide means it is in place
            // when the navigation view fades back in.
            setNavigationIcon(closeIcon);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            getNavigationView().setVisibility(View.VISIBLE);
            // transitionListener is attached only to this final fade, so callers hear about the
            // end of the whole collapse sequence.
            getNavigationView().animate().alpha(1.0f).setListener(transitionListener).setDuration(showDuration).start();
            getTitleView().animate().alpha(1).setDuration(showDuration).start();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    public CustomSearchToolbar(Context context) {
        super(context);
        initSearchView();
    }

    public CustomSearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSearchView();
    }

    public CustomSearchToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSearchView();
    }

    private void initSearchView() {
        // Inflated with a null parent, so any layout params from the XML root are dropped and the
        // view has no parent until expandSearch adds it.
        this.searchView = (AutoCompleteTextView) LayoutInflater.from(getContext()).inflate(R.layout.search_auto_complete_view, null);
        searchView.setClickable(true);
        searchView.setFocusable(true);
        searchView.setFocusableInTouchMode(true);
        // Suggestions appear after a single typed character.
        searchView.setThreshold(1);
    }

    public void setCloseIcon(Drawable drawable) {
        this.closeIcon = drawable;
    }

    public void setTransitionListener(Animator.AnimatorListener listener) {
        this.transitionListener = listener;
    }

    public AutoCompleteTextView getSearchView() {
        return searchView;
    }

    public void expandSearch(boolean useAnimation) {
        // With no animation, hide and slide durations drop to zero so the same listeners fire at
        // once; the fields stay zero for later calls on this instance.
        useTransition = useAnimation;

        if (!useAnimation) {
            hideDuration = 0;
            slideDuration = 0;
        }

        // Order matters: findActionViews sets searchItem, which computeSearchOffset and the bounds
        // below measure, and all measuring happens before the views are detached.
        findActionViews();
        prepareTransition(useAnimation);
        computeSearchOffset();

        View menuView = getMenuView();
        final Rect navigationLocation = new Rect();
        Rect searchLocation = new Rect();
        getNavigationView().getGlobalVisibleRect(navigationLocation);
        searchItem.getGlobalVisibleRect(searchLocation);
        // Negative so the item moves left, landing half its left padding past the navigation
        // icon's left edge; e.g. search left 600, navigation left 0, padding 24 gives -(600 - 0 -
        // 12) = -588.
        float translation = -(searchLocation.left - navigationLocation.left - searchItem.getPaddingLeft() / 2);

        ((ViewGroup) newItem.getParent()).removeView(newItem);
        ((ViewGroup) searchItem.getParent()).removeView(searchItem);
        ((ViewGroup) menuView.getParent()).removeView(menuView);

        {
            // Both items were removed from their menu parents above because a view can have only
            // one parent; sharing one params object puts both at the end edge.
            LayoutParams newSearchParams = generateDefaultLayoutParams();
            newSearchParams.gravity = Gravity.END;

            searchItem.setLayoutParams(newSearchParams);
            newItem.setLayoutParams(newSearchParams);

            addView(newItem);
            addView(searchItem);

            // slideInEndListener fades the title and navigation when this slide starts and swaps
            // in the search field when it ends.
            searchItem.animate().setListener(slideInEndListener).translationX(translation).setDuration(slideDuration).start();
        }
    }

    public void setNewActionClickListener(View.OnClickListener clickListener) {
        this.newActionClickListener = clickListener;
    }

    public void collapseSearch(boolean useAnimation) {
        if (useAnimation) {
            // Runs the "new" icon transition backward; without animation the icon is left as it
            // is.
            iconTransition.reverseTransition(reverseDuration);
        }
        searchView.setVisibility(View.GONE);
        searchItem.setVisibility(View.VISIBLE);
        getNavigationView().setVisibility(View.INVISIBLE);
        // x is absolute, undoing the translation: with width 720 and searchOffset 120 the item
        // returns to x = 600, where it was measured.
        searchItem.animate().setListener(searchShowListener).x(getResources().getDisplayMetrics().widthPixels - searchOffset).setDuration(showDuration).start();
    }

    private void findActionViews() {
        newItem = (ActionMenuItemView) findViewById(R.id.toolbar_action_new);
        newItem.setOnClickListener(newActionClickListener);

        searchItem = (ActionMenuItemView) findViewById(R.id.toolbar_action_search);
    }

    private void computeSearchOffset() {
        Rect searchItemLocation = new Rect();
        searchItem.getGlobalVisibleRect(searchItemLocation);
        // For example, width 720 px and item left 600 px give an offset of 120.
        searchOffset = getResources().getDisplayMetrics().widthPixels - searchItemLocation.left;
    }

    private void prepareTransition(boolean useAnimation) {
        if (useAnimation) {
            // Cross-fade hides the first layer as the second appears, instead of drawing the
            // second on top.
            iconTransition = (TransitionDrawable) getResources().getDrawable(R.drawable.new_message_to_close_transition);
            iconTransition.setCrossFadeEnabled(true);
        } else {
            iconTransition = (TransitionDrawable) getResources().getDrawable(R.drawable.new_message_drawable_no_transition);
        }
    }
}
