/*
 * Checks the stack's layout and page-change events in Robolectric: a three-page adapter with a
 * 100-pixel offset on page 1 is laid out at exactly 480×800, then showNext and showPrevious step
 * across it and past both ends. After each step the test reads child edges: the shown page spans
 * from 0 to the width less its offset, and a page after it sits off to the left with its right
 * edge at 0. The positions the listener was told are compared at the end.
 */
package ru.pelraro.view.slide;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages come in from the left over the ones below; a page with an offset leaves that much of the
 * page below uncovered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlideStackPagingTest {

    /**
     * Each page is an empty View; the test looks only at where the stack places pages.
     */
    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(inflater.getContext());
        }
    }

    @Test
    public void nextAndPreviousSlidePagesOverTheStack() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SlideStackView stack = new SlideStackView(activity);
        stack.setId(4242);
        activity.setContentView(stack);
        // Records every onPageSelected position in order, for the check at the end.
        final List<Integer> selected = new ArrayList<Integer>();
        stack.setOnPageChangeListener(new SlideStackView.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        stack.setAdapter(new SlideStackAdapter(activity.getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return new PageFragment();
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public int getOffset(int position) {
                // Page 1 stops 100 px short of the right edge: 480 - 100 = 380 when it is shown.
                return position == 1 ? 100 : 0;
            }
        });
        // Exact 480×800 specs and a layout at the origin make child edges plain pixel values for
        // the asserts.
        stack.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        stack.layout(0, 0, 480, 800);
        assertEquals(3, stack.getChildCount());
        // Before any step page 0 is shown and page 1 waits off-screen to the left, its right edge
        // at 0.
        assertEquals(0, stack.getChildAt(1).getRight());

        // false is passed and edges are read at once, so the step is complete when the call
        // returns.
        stack.showNext(false);
        assertEquals(1, stack.getCurrentPosition());
        assertEquals(0, stack.getChildAt(1).getLeft());
        assertEquals(380, stack.getChildAt(1).getRight());
        assertEquals(0, stack.getChildAt(2).getRight());

        // The first of these calls reaches the last page; the second finds no next page and leaves
        // position 2 with no new selection.
        stack.showNext(false);
        stack.showNext(false);
        assertEquals(2, stack.getCurrentPosition());
        // Page 2 has offset 0, so it covers the full 480 px.
        assertEquals(480, stack.getChildAt(2).getRight());

        // From 2 these calls go to 1 and then 0; the third, at the first page, changes nothing.
        stack.showPrevious(false);
        stack.showPrevious(false);
        stack.showPrevious(false);
        assertEquals(0, stack.getCurrentPosition());
        assertEquals(0, stack.getChildAt(1).getRight());
        // Two selections forward and two back; the calls at either end added none.
        assertEquals("[1, 2, 1, 0]", selected.toString());
    }
}
