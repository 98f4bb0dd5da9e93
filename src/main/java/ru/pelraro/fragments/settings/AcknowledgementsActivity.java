/*
 * Shows an acknowledgements screen as one RecyclerView. Its composite adapter stacks three
 * sections in order: a single header view, a list of links loaded from two array resources, and
 * the component licences supplied by the application. Tapping a licence opens LicenceInfoActivity
 * with that licence in the intent, and the toolbar's navigation button closes the screen.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.widgets.CloseActivityListener;
import ru.pelraro.fragments.widgets.CompositeAdapter;
import ru.pelraro.fragments.widgets.LinkListAdapter;
import ru.pelraro.fragments.widgets.SectionAdapter;
import ru.pelraro.fragments.widgets.SingleItemAdapter;
import ru.pelraro.ui.AnalyticActivity;
import ru.pelraro.ui.LicenceInfoActivity;
import ru.pelraro.util.LicenceInfo;

public class AcknowledgementsActivity extends AnalyticActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acknowlegements);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.acknowledgements_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(createAdapter());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.acknowlegements);
        toolbar.setNavigationOnClickListener(new CloseActivityListener(this));
    }

    private RecyclerView.Adapter createAdapter() {
        // The order of addAdapter calls is the order in which the sections appear on screen.
        CompositeAdapter adapter = new CompositeAdapter();
        adapter.addAdapter(new HeaderSection());
        adapter.addAdapter(createLicenceList());
        adapter.addAdapter(new LicencesAdapter());
        return adapter;
    }

    private LinkListAdapter createLicenceList() {
        // The links are built from the acknowledgements_keys and acknowledgements_values array
        // resources.
        List<LinkListAdapter.LinkItem> list = LinkListAdapter.loadLinks(this, R.array.acknowledgements_keys, R.array.acknowledgements_values);
        return new LinkListAdapter(list, R.layout.about_list_item, 0);
    }

    /**
     * A section with exactly one item, the inflated header layout.
     */
    private static class HeaderSection extends SingleItemAdapter {

        @Override
        protected View createItemView(ViewGroup parent) {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.acknowlegements_header, parent, false);
        }

        @Override
        public int getSectionViewType(int section) {
            return 0;
        }
    }

    /**
     * A non-static inner class, so it can read the application context and start activities from
     * the enclosing activity. The licence list is fetched once, when the adapter is built.
     */
    private class LicencesAdapter extends SectionAdapter<RecyclerView.ViewHolder> {
        private final List<LicenceInfo> licences;

        private LicencesAdapter() {
            licences = ((MailApplication) getApplicationContext()).getComponentLicences();
        }

        @Override
        public LicenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The inflated layout's root must be a TextView, because the holder uses the root
            // itself as its title view.
            TextView itemView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.about_list_item, parent, false);
            return new LicenceViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LicenceViewHolder licenceViewHolder = (LicenceViewHolder) holder;
            licenceViewHolder.bind(licences.get(position));
        }

        @Override
        public int getItemCount() {
            return licences.size();
        }

        @Override
        public int getSectionViewType(int section) {
            return 0;
        }

        /**
         * The click listener is set once, in the constructor, and bind swaps in the current
         * licence, so a recycled row always opens the licence it now shows.
         */
        public class LicenceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView titleView;
            private LicenceInfo licence;

            public LicenceViewHolder(TextView itemView) {
                super(itemView);
                this.titleView = itemView;
                itemView.setOnClickListener(this);
            }

            public void bind(LicenceInfo licence) {
                this.licence = licence;
                titleView.setText(this.licence.getName());
            }

            @Override
            public void onClick(View v) {
                // Java assertions run only when enabled. bind always runs before the row is shown
                // and can be clicked.
                assert licence != null;
                Intent intent = new Intent(v.getContext(), LicenceInfoActivity.class);
                // The licence travels as an intent extra, so LicenceInfo must be a type that
                // putExtra accepts.
                intent.putExtra("extra_licence_info", licence);
                AcknowledgementsActivity.this.startActivity(intent);
            }
        }
    }
}
