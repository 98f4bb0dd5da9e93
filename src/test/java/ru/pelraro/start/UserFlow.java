/*
 * Drives activities by hand under Robolectric's paused looper to play a user's path through the
 * app. screens is a stack of live activities kept with their controllers. settle idles the main
 * looper, turns each start the app recorded into bringUp and passes finishing screens to takeAway,
 * repeating until nothing changes. bringUp pauses and stops the old top around the new screen's
 * setup; takeAway destroys a screen, gives its result to the recorded caller and restarts the
 * screen below. waitFor loops through settle, the condition, a real sleep and a clock advance, and
 * every tap helper settles afterwards so the next step sees the app's reaction.
 */
package ru.pelraro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.my.mail.R;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The part of Android's activity manager that a user's walk through the app needs under Robolectric: the app is
 * started from the launcher, each screen the app starts is brought up (implicit intents resolved through the
 * manifest), a finished screen goes away and its result reaches the screen that asked for it, and the user waits
 * while the app works in the background. Use it in a test run on the host part, with paused loopers and
 * {@code @Config(shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class,
 * ShadowAppContentResolver.class, ShadowAppWebView.class})}:
 *
 * <pre>
 * UserFlow user = new UserFlow();
 * SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass"); // the real sign-in screens
 * user.click(R.id.some_button);                    // on the screen on top
 * ReadActivity reader = user.waitForScreen(ReadActivity.class);
 * </pre>
 */
public class UserFlow {

    /**
     * Wall-clock milliseconds: a single waitFor fails once this much real time has passed.
     */
    public static final long TIMEOUT_MS = 60000;

    /**
     * push and peek work at the same end, so the first element is the screen on top.
     */
    private final Deque<Activity> screens = new ArrayDeque<Activity>();
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();
    /**
     * Filled only for screens started for a result, so that takeAway can hand the original intent
     * to receiveResult.
     */
    private final Map<Activity, Intent> startIntents = new HashMap<Activity, Intent>();
    /**
     * Maps a screen started with a request code to the screen that was on top when it was started.
     */
    private final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();

    /** The replacement mail server, started once and set back to its seeded state; the sign-in providers routed to it. */
    public UserFlow() {
        // Every new flow resets the server to its seeded data, so each walk starts from the same
        // mailbox.
        MailServer.start().reset();
        ProviderHosts.install();
    }

    /** Starts the manifest's launcher activity, as a tap on the app's icon does. */
    public Activity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // An implicit intent, which bringUp resolves through the package manager to the manifest's
        // launcher activity.
        return open(launch);
    }

    /** Brings up the screen that the intent names (an intent from outside the app: launcher, share, notification). */
    public Activity open(Intent intent) {
        // A null caller: a start from outside the app gets no result back.
        bringUp(intent, null);
        settle();
        return top();
    }

    /** The screen on top, or null when every screen has gone. */
    public Activity top() {
        return screens.peek();
    }

    /** Signs in through the real screens (splash, service chooser, password sign-in) and waits for the inbox. */
    public SlideStackActivity signIn(String login, String password) {
        if (top() == null) {
            launch();
        }
        // The last row of the service chooser is the password sign-in for any mail service; the app may also open the
        // sign-in screen at once (for an account that it knows and that has to sign in again).
        View shown = waitFor(new Callable<View>() {
            public View call() {
                View login = top() != null ? top().findViewById(R.id.login) : null;
                AdapterView<?> services = top() != null ? (AdapterView<?>) top().findViewById(R.id.mail_services) : null;
                // The login field wins when both are present; the chooser counts only once its
                // rows are laid out.
                return login != null ? login : services != null && services.getChildCount() > 0 ? services : null;
            }
        });
        // Only the chooser path taps a row; when the login field comes up first, no row is tapped.
        if (shown instanceof AdapterView) {
            tapRow(R.id.mail_services, -1);
        }
        final EditText loginField = waitFor(new Callable<EditText>() {
            public EditText call() {
                return top() != null ? (EditText) top().findViewById(R.id.login) : null;
            }
        });
        // Text goes in through setText, with no key events or input method involved.
        loginField.setText(login);
        ((EditText) top().findViewById(R.id.password)).setText(password);
        click(R.id.next);
        return inbox();
    }

    /** Waits for the main screen and for its message list to show letters. */
    public SlideStackActivity inbox() {
        final SlideStackActivity main = waitForScreen(SlideStackActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
                // Returns true or null, never false, because waitFor keeps waiting only on null;
                // it counts the adapter's items, not laid-out children.
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 ? true : null;
            }
        });
        return main;
    }

    /** Waits for the list with this id on the screen on top to show rows, and taps a row (-1: the last). */
    public void tapRow(final int listId, int position) {
        AdapterView<?> list = waitFor(new Callable<AdapterView<?>>() {
            public AdapterView<?> call() {
                AdapterView<?> list = top() != null ? (AdapterView<?>) top().findViewById(listId) : null;
                return list != null && list.getChildCount() > 0 ? list : null;
            }
        });
        // Negative positions count from the end: with 5 laid-out rows, -1 gives 4 and -2 gives 3,
        // so -1 means the last visible row.
        int row = position < 0 ? list.getChildCount() + position : position;
        // performClick first, for rows with a listener of their own; when it reports none, the
        // click goes to the AdapterView's item-click listener with the row's position and id.
        if (!list.getChildAt(row).performClick()) {
            list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        }
        settle();
    }

    /** Taps the view with this id on the screen on top, then lets the app go on. */
    public void click(int id) {
        View view = top().findViewById(id);
        if (view == null) {
            // The message gives the id's resource entry name and the class of the screen on top.
            throw new AssertionError(top().getClass().getSimpleName() + " shows no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        }
        view.performClick();
        settle();
    }

    /** Touches the middle of the view with a finger and lifts it, as a user's tap does (for rows that list no click). */
    public void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates: a 720 by 144 row at (0, 300) is touched at (360, 372).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatched from the root, so parent views see the touch as they would a real one and can
        // intercept it.
        View window = view.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows the down by 50 ms of event time, well below the platform's long-press
        // timeout.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Waits, following the screens the app opens and closes, until a screen of this class is on top. */
    public <T extends Activity> T waitForScreen(final Class<T> cls) {
        return waitFor(new Callable<T>() {
            public T call() {
                // isInstance(null) is false, so an empty stack keeps the wait going.
                return cls.isInstance(top()) ? cls.cast(top()) : null;
            }
        });
    }

    /** Waits, following the screens the app opens and closes, until the condition gives a value other than null. */
    public <T> T waitFor(Callable<T> condition) {
        // Real time: Robolectric's paused clock stands still while the app works in the background.
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // settle runs before the first check, so a condition that already holds returns
            // without any sleep.
            settle();
            try {
                T value = condition.call();
                if (value != null) {
                    return value;
                }
            } catch (Exception e) {
                // Any exception from the condition ends the wait at once as a test failure,
                // without retrying.
                throw new AssertionError(e);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("waited " + TIMEOUT_MS + " ms in vain; on top: " + (top() == null ? "nothing" : top().getClass().getName()));
            }
            try {
                // The sleep gives the app's background threads real time to work.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The device's clock goes on while the user waits, so what the app posts with a delay runs in its time.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs what the main thread has queued, brings up started screens and takes away finished ones. */
    public void settle() {
        boolean changed = true;
        // Repeats while anything changed, since a new screen's setup or a delivered result can
        // queue more work, starts or finishes.
        while (changed) {
            ShadowLooper.idleMainLooper();
            changed = false;
            ShadowActivity.IntentForResult started;
            // Starts are read from the for-result queue; a request code below 0 means a plain
            // start, with no caller recorded.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
                // Takes the same start off the plain started-activities queue as well.
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // The caller is the top before the new screen is pushed.
                bringUp(started.intent, started.requestCode >= 0 ? top() : null);
                changed = true;
            }
            // Walks a copy because takeAway changes the stack.
            for (Activity screen : screens.toArray(new Activity[0])) {
                if (screen.isFinishing()) {
                    takeAway(screen);
                    changed = true;
                }
            }
        }
    }

    private void bringUp(Intent intent, Activity caller) {
        // Works on a copy, so setting the class below leaves the app's own intent, the one later
        // passed with the result, unchanged.
        Intent explicit = new Intent(intent);
        if (explicit.getComponent() == null) {
            // An implicit intent is resolved through the manifest; one that no activity serves is
            // dropped with a message, and the app sees no error.
            ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(explicit, 0);
            if (target == null) {
                System.out.println("user: the app asks for " + intent + ", which no activity serves");
                return;
            }
            explicit.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        }
        Class<? extends Activity> cls;
        try {
            // A component whose class cannot be loaded is skipped the same way.
            cls = Class.forName(explicit.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("user: no class " + explicit.getComponent().getClassName());
            return;
        }
        Activity below = top();
        // A finishing screen below is left alone; settle takes it away.
        if (below != null && !below.isFinishing()) {
            controllers.get(below).pause();
        }
        // setup takes the new screen through creation to resumed, and visible makes its window
        // visible so its views lay out and draw.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, explicit).setup().visible();
        Activity screen = controller.get();
        if (below != null && !below.isFinishing()) {
            // The old top is paused before the new screen is created and stopped after it resumes,
            // the order the platform uses.
            controllers.get(below).stop();
        }
        screens.push(screen);
        controllers.put(screen, controller);
        if (caller != null) {
            // Only screens started with a caller keep their intent, which receiveResult is later
            // given.
            startIntents.put(screen, intent);
            callers.put(screen, caller);
        }
    }

    private void takeAway(Activity screen) {
        // Checked before removal, since only the top screen's leaving brings back the screen
        // below.
        boolean wasTop = screen == top();
        screens.remove(screen);
        // The leaving screen goes through pause, stop and destroy in one chain, and its controller
        // is dropped.
        controllers.remove(screen).pause().stop().destroy();
        Activity caller = callers.remove(screen);
        Intent request = startIntents.remove(screen);
        // The result code and data the screen set are delivered only while the caller is still on
        // the stack and not finishing.
        if (caller != null && !caller.isFinishing() && screens.contains(caller)) {
            shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        Activity below = top();
        if (wasTop && below != null && !below.isFinishing()) {
            // The uncovered screen is restarted and resumed; removing a screen from below the top
            // leaves the top as it is.
            controllers.get(below).restart().resume();
        }
    }
}
