/*
 * Gives subclasses an action bar taken from their layout's toolbar. Subclasses call initActionBar
 * after setContentView, and the toolbar's home button goes through an overridable hook that acts
 * as back by default.
 */
package ru.pelraro.auth;

import android.support.v7.widget.Toolbar;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.ui.AnalyticActivity;

/**
 * An activity with the toolbar of its layout as action bar; the toolbar's home button goes back.
 */
public abstract class BaseActionBarActivity extends AnalyticActivity {

    /**
     * Does nothing when the layout has no view with the toolbar id, so screens without a toolbar
     * can still call it.
     */
    protected void initActionBar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onToolbarHomeButtonClicked();
                }
            });
        }
    }

    protected void onToolbarHomeButtonClicked() {
        onBackPressed();
    }
}
