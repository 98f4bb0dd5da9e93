/*
 * Abstract base activity that ties analytics to the lifecycle. On creation it forwards an optional
 * launch tag from the intent, on start it initializes the trackers, and on stop it ends the
 * analytics session. It also lets subclasses apply the stored screen-orientation setting.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AnalyticActivity")
public abstract class AnalyticActivity extends ActionBarActivity {

    private final static Log log = Log.forClass(AnalyticActivity.class);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logLaunchEvent();
    }

    private void logLaunchEvent() {
        // A null intent, or a missing or empty "flurry_on_create" extra, means no launch tag is
        // sent.
        String tagName = (getIntent() == null) ? null : getIntent().getStringExtra("flurry_on_create");
        if (!TextUtils.isEmpty(tagName)) {
            com.flurry.android.f.a(tagName);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        com.flurry.android.f.a(true);
        AnalyticsManager.initTrackers(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // The analytics session ends before the framework's own stop handling runs.
        AnalyticsManager.endAnalyticsSession(this);
        super.onStop();
    }

    /**
     * Subclasses call this on start or resume, so a changed orientation setting takes effect when
     * the screen comes back.
     */
    public void applyOrientationSetting() {
        setRequestedOrientation(BaseSettingsActivity.getScreenOrientation(this));
    }

}
