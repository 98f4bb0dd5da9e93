/*
 * Lists the sub-items of a Section passed in the intent and titles the toolbar with the section's
 * title. Tapping a row reports that row's banner to AdmanService as a banner click.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.my.mail.R;

import ru.pelraro.adman.AdmanService;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.fragments.adapter.BannerGridAdapter;

public class AllAppsPromoActivity extends AnalyticActivity implements AdapterView.OnItemClickListener {
    private BannerGridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adman_all_apps);
        ListView listView = (ListView) findViewById(R.id.listView);
        // The intent must carry a Section under "adman_section"; the adapter, the row clicks and
        // the toolbar title all come from it.
        Section section = (Section) getIntent().getSerializableExtra("adman_section");
        adapter = new BannerGridAdapter(section.getSubitems(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(section.getTitle());
        // The toolbar's navigation icon behaves like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is used directly as the index into the adapter's banners.
        AdmanService.sendBannerClick(this, adapter.getBanner(position));
    }
}
