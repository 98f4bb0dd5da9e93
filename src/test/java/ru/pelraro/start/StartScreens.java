/*
 * Robolectric test that uses UserFlow to drive the real app through sign-in to an opened letter,
 * saving pictures along the way. Every wait goes through until, which shoots a screen the first
 * time it appears on top. shoot numbers screens in the order first seen and adds a picture of a
 * dialog the screen owns. The configured shadows supply accounts, syncs and page loads; paused
 * loopers leave UserFlow in control of when posted work runs, and native graphics mode makes draw
 * produce real pixels.
 */
package ru.pelraro.start;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.my.mail.R;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The start: the application from the manifest is already created by Robolectric on the start's host part; this
 * starts the manifest's launcher activity and walks as a user: on the service chooser it taps the last row (the
 * password sign-in), types alice@pelraro.test / alice-pass and signs in, follows the app to the main screen and waits
 * for the inbox, then opens the first letter and waits for its text. Each new screen goes to a PNG under
 * target/start/ named after its class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { ShadowAppAccountManager.class, ShadowAppContentResolver.class,
        ShadowAppApplication.class, ShadowAppWebView.class })
public class StartScreens {

    // Screens in order of first appearance: index plus one is the number in each PNG name, and
    // membership decides whether a screen has been shot yet.
    private final List<Activity> shown = new ArrayList<Activity>();

    @Test
    public void start() throws Exception {
        System.out.println("start: application " + RuntimeEnvironment.getApplication().getClass().getName());
        final UserFlow user = new UserFlow();
        user.launch();
        until(user, new Callable<AdapterView<?>>() {
            public AdapterView<?> call() {
                AdapterView<?> services = (AdapterView<?>) user.top().findViewById(R.id.mail_services);
                return services != null && services.getChildCount() > 0 ? services : null;
            }
        });
        System.out.println("start: taps the last row of the service chooser");
        // -1 picks the last laid-out row.
        user.tapRow(R.id.mail_services, -1);
        EditText login = until(user, new Callable<EditText>() {
            public EditText call() {
                return (EditText) user.top().findViewById(R.id.login);
            }
        });
        System.out.println("start: signs in as alice@pelraro.test");
        login.setText("alice@pelraro.test");
        ((EditText) user.top().findViewById(R.id.password)).setText("alice-pass");
        user.click(R.id.next);
        final RecyclerView letters = until(user, new Callable<RecyclerView>() {
            public RecyclerView call() {
                // Only the list on SlideStackActivity counts, so a view with the same id on an
                // earlier screen is ignored; a non-zero child count means rows are laid out, not
                // only that the adapter has items.
                RecyclerView list = user.top() instanceof SlideStackActivity ? (RecyclerView) user.top().findViewById(R.id.recycler_view) : null;
                return list != null && list.getChildCount() > 0 ? list : null;
            }
        });
        shoot(user.top(), "-inbox");
        System.out.println("start: opens the first letter");
        user.tap(letters.getChildAt(0));
        until(user, new Callable<WebView>() {
            public WebView call() {
                // Only a WebView that is shown and has visible area on screen counts, and only
                // once its page is set, which happens after the posted load task has run.
                WebView body = user.top() instanceof ReadActivity ? shownWebView(user.top().getWindow().getDecorView()) : null;
                return body != null && ((ShadowAppWebView) Shadow.extract(body)).getPage() != null ? body : null;
            }
        });
        shoot(user.top(), "-letter");
    }

    /** Waits as the user does for the condition, writing a PNG of each new screen on the way. */
    private <T> T until(final UserFlow user, final Callable<T> condition) {
        return user.waitFor(new Callable<T>() {
            public T call() throws Exception {
                // A screen not yet shot is settled once more first, so its first layout and queued
                // work appear in the picture.
                if (user.top() != null && !shown.contains(user.top())) {
                    user.settle();
                    shoot(user.top(), "");
                }
                // The condition is only asked while some screen is on top, which lets the
                // conditions above call top() without a null check.
                return user.top() == null ? null : condition.call();
            }
        });
    }

    private void shoot(Activity screen, String suffix) throws Exception {
        if (!shown.contains(screen)) {
            shown.add(screen);
            System.out.println("start: screen " + shown.size() + " " + screen.getClass().getName());
        }
        // The numbers add before the strings join: the third screen seen, a ReadActivity, with the
        // suffix -letter gives 3-ReadActivity-letter.
        String name = shown.indexOf(screen) + 1 + "-" + screen.getClass().getSimpleName() + suffix;
        shot(screen.getWindow().getDecorView(), name);
        // Only the latest dialog is looked at, and only if it is showing and its owner activity is
        // this screen, so a dialog with no owner set is not shot.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen) {
            shot(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    private static WebView shownWebView(View view) {
        // getGlobalVisibleRect is false for a view with no visible area, so a WebView off screen
        // or of zero size is passed over.
        if (view instanceof WebView && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            // Depth first in child order: the first shown WebView found is the one returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = shownWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void shot(View root, String name) throws Exception {
        // At least one pixel each way, since createBitmap rejects a zero size for a view not yet
        // laid out.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // An existing directory is fine; the result of mkdirs is not checked.
        new java.io.File("target/start").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: wrote target/start/" + name + ".png");
    }
}
