package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.pelraro.fragments.view.VerticalParallaxHeaderView;
import ru.pelraro.fragments.view.VerticalRecyclerView;
import ru.pelraro.fragments.widgets.CloseActivityListener;
import ru.pelraro.fragments.widgets.CompositeAdapter;
import ru.pelraro.fragments.widgets.LinkListAdapter;
import ru.pelraro.fragments.widgets.SingleItemAdapter;
import ru.pelraro.ui.AnalyticActivity;
import ru.pelraro.ui.CustomToolbar;
import ru.pelraro.uikit.view.ThumbnailDrawable;

public class AboutActivity extends AnalyticActivity {
    private CustomToolbar toolbar;
    private View toolbarShadow;
    /**
     * Kept so the scroll listener can ask for the header's height and its current parallax view.
     */
    private HeaderItem headerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbar = (CustomToolbar)findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new CloseActivityListener(this));
        toolbar.setTitle(R.string.mapp_set_other_about);
        TextView copyrightView = (TextView) findViewById(R.id.copyright);
        if (copyrightView != null) {
            copyrightView.setText(getCopyrightText());
        }

        VerticalRecyclerView list = (VerticalRecyclerView)findViewById(R.id.legal_information);
        list.setAdapter(createAdapter());
        // This order matters: the listener's constructor calls updateParallax, which uses
        // headerAdapter, and that field is only assigned inside createAdapter.
        list.setOnScrollListener(new ParallaxScrollListener(list));
    }

    private CompositeAdapter createAdapter() {
        CompositeAdapter adapter = new CompositeAdapter();
        // The adapters are added in this order, which is the top-to-bottom order of the sections:
        // header, legal links, acknowledgements.
        adapter.addAdapter(createHeaderItem());
        adapter.addAdapter(createLegalItem());
        adapter.addAdapter(new AcknowledgementsItem());
        return adapter;
    }

    private HeaderItem createHeaderItem() {
        headerAdapter = new HeaderItem();
        return headerAdapter;
    }

    private LinkListAdapter createLegalItem() {
        List<LinkListAdapter.LinkItem> links = LinkListAdapter.loadLinks(this, R.array.legal_information_keys, R.array.legal_information_values);
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.list_item_height);
        return new LinkListAdapter(links, R.layout.about_list_item, itemHeight);
    }

    public String getCopyrightText() {
        return getString(R.string.copyright, new GregorianCalendar().get(Calendar.YEAR));
    }

    public String getVersionText() {
        return getString(R.string.mapp_vers, getAppVersionName(), getBuildDate());
    }

    public String getAppVersionName() {
        String version = "";
        try {
            // Any Throwable is swallowed, leaving the version as "".
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable ignore) {
        }
        return version;
    }

    private String getBuildDate() {
        String result;
        try {
            // The build date resource must be in day.month.year form. The parsed date is
            // reformatted with the locale's date style and the year shown. If parsing fails, the
            // raw resource string is shown instead.
            Date buildDate = new SimpleDateFormat("dd.MM.yyyy").parse(getString(R.string.build_date));
            result = DateUtils.formatDateTime(this, buildDate.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        } catch (ParseException e) {
            result = getString(R.string.build_date);
        }
        return result;
    }

    private class AcknowledgementsItem extends SingleItemAdapter {
        /**
         * Read when the inner instance is created, which needs the activity's resources to be
         * available.
         */
        private final int itemHeight = getResources().getDimensionPixelSize(R.dimen.list_item_height);

        @Override
        protected View createItemView(ViewGroup parent) {
            TextView view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.about_list_item, parent, false);
            view.setText(R.string.acknowlegements);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setPackage limits the intent to this application's own package.
                    startActivity(new Intent(AboutActivity.this, AcknowledgementsActivity.class)
                            .setPackage(getPackageName()));
                }
            });
            return view;
        }

        @Override
        public int getSectionViewType(int relativePosition) {
            // Returns the item height as the view type value for this single-item section.
            return itemHeight;
        }
    }

    private class HeaderItem extends SingleItemAdapter {
        private VerticalParallaxHeaderView parallaxArea;
        private final int headerHeight = getResources().getDimensionPixelSize(R.dimen.about_header_height);

        @Override
        protected View createItemView(ViewGroup parent) {
            View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.about_header, parent, false);
            parallaxArea = (VerticalParallaxHeaderView) rootView.findViewById(R.id.parallax_area);
            ((TextView)rootView.findViewById(R.id.version)).setText(getVersionText());

            ThumbnailDrawable.ThumbnailKey key = new ThumbnailDrawable.ThumbnailKey();
            key.setHeight(getResources().getDimensionPixelSize(R.dimen.about_header_height));
            Drawable backgroundDrawable = ThumbnailDrawable.create(AboutActivity.this, key);
            ((ImageView)rootView.findViewById(R.id.picture_background)).setImageDrawable(backgroundDrawable);
            return rootView;
        }

        @Override
        public int getSectionViewType(int relativePosition) {
            // applyParallaxAlpha reads this value as the header height when computing the toolbar
            // fade.
            return headerHeight;
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Dropping the reference once the header is recycled makes notifyHeaderScroll skip
            // updates until a new header view is created.
            parallaxArea = null;
        }

        public VerticalParallaxHeaderView getParallaxArea() {
            return parallaxArea;
        }
    }

    private class ParallaxScrollListener extends  RecyclerView.OnScrollListener {
        public ParallaxScrollListener(final VerticalRecyclerView recyclerView) {
            // Applies the current offset at once. The one-shot layout listener below reapplies it
            // after the first layout, then removes itself so it runs only once.
            updateParallax(recyclerView.getScrollOffsetPx());
            recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    updateParallax(recyclerView.getScrollOffsetPx());
                }
            });
        }
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            updateParallax(((VerticalRecyclerView)recyclerView).getScrollOffsetPx());
        }

        private void updateParallax(int scrollOffset) {
            notifyHeaderScroll(scrollOffset);
            applyParallaxAlpha(scrollOffset);
        }

        private void applyParallaxAlpha(float scrollOffset) {
            // The offset is widened to float, so the division is not integer division. For
            // example, a 300 px header gives alpha 0.5 at offset 150 and is capped at 1 from
            // offset 300 onward.
            float alpha = Math.min(1.0f, scrollOffset / headerAdapter.getSectionViewType(0));
            toolbar.setBackgroundAlpha(alpha);
            toolbar.setTitleAlpha(alpha);
            toolbarShadow.setAlpha(alpha);
        }

        private void notifyHeaderScroll(int offsetInPx) {
            // The parallax view exists only while a header view is bound, so a null check guards
            // the call.
            if (headerAdapter.getParallaxArea() != null) {
                headerAdapter.getParallaxArea().setScrollOffset(offsetInPx);
            }
        }
    }
}
