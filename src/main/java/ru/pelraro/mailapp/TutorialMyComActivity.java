/*
 * Tutorial screen showing pages in a ViewPager with an indicator that follows the current page.
 * The Next button advances one page; on the last page it sets RESULT_OK and finishes. The
 * toolbar's navigation button finishes without setting a result, so the caller receives the
 * default RESULT_CANCELED.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.TutorialPagerAdapter;
import ru.pelraro.fragments.view.TutorialIndicatorView;
import ru.pelraro.ui.AnalyticActivity;

public class TutorialMyComActivity extends AnalyticActivity {

	private ViewPager viewPager;
	private TutorialPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_activity);

		viewPager = (ViewPager) findViewById(R.id.view_pager);
		adapter = new TutorialPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);

		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		// The indicator is laid out horizontally through this layout manager.
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

		TutorialIndicatorView indicatorView = (TutorialIndicatorView) findViewById(R.id.view_pager_indicator);
		indicatorView.setLayoutManager(linearLayoutManager);
		indicatorView.setViewPager(viewPager);
		// Registering the indicator as the page-change listener keeps it in step with both swipes
		// and Next clicks.
		viewPager.setOnPageChangeListener(indicatorView);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.my_com);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The listener is a field initializer, so it is already set by the time onCreate runs.
		findViewById(R.id.next).setOnClickListener(nextClickListener);
	}

	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The index runs from 0 to getCount()-1. With 4 pages, index 3 finishes with
			// RESULT_OK, and indexes 0 to 2 move one page forward.
			if (viewPager.getCurrentItem() == adapter.getCount() - 1) {
				setResult(RESULT_OK);
				finish();
			} else {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
		}
	};

}
