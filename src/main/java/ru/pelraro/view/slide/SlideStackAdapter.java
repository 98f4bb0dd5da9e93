/*
 * Supplies fragment pages to a stack view, looking each position's fragment up by a tag built from
 * the view's id and the position. Only when the lookup fails is a new fragment taken from getItem
 * and added with the view as its container, so a fragment the manager kept across recreation is
 * reused rather than added twice.
 */
package ru.pelraro.view.slide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Pages that are fragments. Each is added once to the stack view, under a tag made from the
 * view's id and the position, and found again by that tag, also after the activity is recreated.
 */
public abstract class SlideStackAdapter extends SlideStackFragmentAdapter {

    private final FragmentManager fragmentManager;

    public SlideStackAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(SlideStackView view, int position) {
        String tag = makeFragmentTag(view.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = getItem(position);
            // commitAllowingStateLoss lets the add go through even after state is saved. Executing
            // pending transactions at once puts the page's view into the stack before the next
            // position is instantiated.
            fragmentManager.beginTransaction().add(view.getId(), fragment, tag).commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        return fragment;
    }

    /**
     * Two stack views with the same id under one manager would produce the same tags and so share
     * pages.
     */
    private static String makeFragmentTag(int viewId, int position) {
        return "slide_stack:" + viewId + ":" + position;
    }
}
