/*
 * Runs the apps showcase end to end as a signed-in user against the stub mail server. It waits for
 * a section's app row to appear in the folder drawer with its loaded icon and checks the show
 * statistic. It then opens the section's "more" row into the promo screen, registers a store
 * activity and clicks the first app. Finally it checks the opened store intent and the show and
 * click statistics that the server recorded. AppServices.runStarted is called before the steps
 * whose results are asserted.
 */
package ru.pelraro.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.start.AppServices;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.ui.AllAppsPromoActivity;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The apps showcase from the app's start: the sections the app loads from the ad server at start are stored and shown
 * in the folders drawer with their icons; the section's "more" row opens the promo screen; shows and clicks reach
 * the ad server as statistics, and a click on an app that is not installed opens its store page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = ShadowAppAccountManager.class)
public class ShowcaseTest {

    @Test
    public void sectionsShowInTheDrawerAndAClickOpensTheStorePage() {
        Application app = RuntimeEnvironment.getApplication();
        final UserFlow user = new UserFlow();
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        AppServices.runStarted();
        // The configured screen is 2000dp tall, so the drawer keeps its rows laid out as children,
        // which the searches by child index rely on.
        final ListView drawer = (ListView) main.findViewById(R.id.folder_list);
        // The rows are searched again on each try; null means the row is not there yet, and settle
        // runs before the next try.
        final View notes = user.waitFor(new Callable<View>() {
            public View call() {
                for (int i = 0; i < drawer.getChildCount(); i++) {
                    TextView text = (TextView) drawer.getChildAt(i).findViewById(R.id.text);
                    ImageView icon = (ImageView) drawer.getChildAt(i).findViewById(R.id.left_icon);
                    // The row must read Notes and also show a bitmap icon whose top-left pixel has
                    // the expected opaque colour, so a row still waiting for its icon does not
                    // match.
                    if (text != null && "Notes".contentEquals(text.getText()) && icon.getDrawable() instanceof BitmapDrawable
                            && ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0) == 0xff2e7d32) {
                        return drawer.getChildAt(i);
                    }
                }
                user.settle();
                return null;
            }
        });
        AppServices.runStarted();
        // Showing the row must have reached the server's statistics as show/101.
        assertTrue(MailServer.get().store().showcaseStatistics.contains("show/101"));

        // The section's "more" row sits directly after its app row, and the adapter item there is
        // the Section itself.
        int more = drawer.getPositionForView(notes) + 1;
        assertTrue(drawer.getItemAtPosition(more) instanceof Section);
        // performItemClick needs the row's child view, whose index is the adapter position less
        // the first visible position.
        drawer.performItemClick(drawer.getChildAt(more - drawer.getFirstVisiblePosition()), more, drawer.getItemIdAtPosition(more));
        AllAppsPromoActivity promo = user.waitForScreen(AllAppsPromoActivity.class);
        ListView apps = (ListView) promo.findViewById(R.id.listView);
        // The promo screen lists the section's banners, with the Weather app first.
        assertEquals("Weather", ((Banner) apps.getItemAtPosition(0)).getTitle());

        // The device has a store app for store pages.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.StorePage");
        // Without an activity that resolves https view intents for store pages, the click would
        // have nothing to open; the filter matches such an intent as view, browsable and default,
        // on https at the store host.
        IntentFilter storePages = new IntentFilter(Intent.ACTION_VIEW);
        storePages.addCategory(Intent.CATEGORY_BROWSABLE);
        storePages.addCategory(Intent.CATEGORY_DEFAULT);
        storePages.addDataScheme("https");
        storePages.addDataAuthority("play.google.com", null);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, storePages);
        apps.performItemClick(apps.getChildAt(0), 0, apps.getItemIdAtPosition(0));
        AppServices.runStarted();

        // The click must have started a view intent for that app's store details page, and the
        // server must hold both the show and the click statistics for 102.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=test.pelraro.weather", opened.getDataString());
        assertTrue(MailServer.get().store().showcaseStatistics.contains("show/102"));
        assertTrue(MailServer.get().store().showcaseStatistics.contains("click/102"));
    }
}
