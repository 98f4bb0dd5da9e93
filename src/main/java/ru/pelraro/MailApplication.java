/*
 * Application subclass that sets up process-wide services at startup and exposes them through
 * getters. onCreate preloads two AsyncTask classes and calls super. It then checks for a version
 * upgrade, sets up a crash listener, data manager, lifecycle counter, database helper, snippet
 * limit, AppsFlyerLib and push transport, and finally builds one WebView. The upgrade flag can be
 * true only while onCreate runs, because a finally block clears it. The image loader and data
 * manager are built lazily on first use, and the crash listener is built lazily and reused.
 */
package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.hockeyapp.android.b_2;
import net.hockeyapp.android.c_2;

import ru.pelraro.adman.AdmanApplication;
import ru.pelraro.adman.BaseAdmanService;
import ru.pelraro.adman.database.AdmanDataBase;
import ru.pelraro.android.mytracker.TrackerSettings;
import ru.pelraro.ctrl.dialogs.RateAppDialog;
import ru.pelraro.deviceinfo.GoogleAuthStrategy;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.AccountConstants;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.mailbox.content.impl.PrefetcherPushListener;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.LicenceInfo;
import ru.pelraro.util.bitmapfun.upgrade.DiskCache;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.FlurryStateReporter;
import ru.pelraro.util.push.ProcessPushMessageInServiceListener;
import ru.pelraro.util.push.PushFactory;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushTokenChecker;
import ru.pelraro.util.push.PushUpdater;
import ru.pelraro.util.push.SendSettingsIfRegisteredListener;

@Log.LogConfig(level = Log.Level.V)
public class MailApplication extends AdmanApplication {

    /**
     * Passed to AppsFlyerLib at the end of initAppsFlyer.
     */
    public static final boolean DEBUG = false;
    public static final String KEY_PREF_APP_VERSION = "app_version";

    static {
        com.flurry.android.f.b(false);
        com.flurry.android.f.a(true);
    }

    /**
     * Static initializers run in textual order, so LOG is created before the block below calls
     * Log.setEnabled(false).
     */
    public static final Log LOG = Log.forClass(MailApplication.class);
    public static final String PREF_KEY_CURRENT_ACCOUNT = "cur_account_login";
    public static final String EXTRA_LOGIN = "account_login";
    public static final String PREF_KEY_SHOW_TUTORIAL_EDIT_MODE = "tutorial_edit_menu_key";

    static {
        Log.setEnabled(false);
    }

    /**
     * Assigned in onCreate; getLifecycleHandler returns null before that.
     */
    private ActivityCounter mLifecycleHandler;
    private CommonDataManager mDataManager;
    private boolean mIsFolderLoginAlreadyRequested;
    private MailImageLoader mImageLoader;
    private boolean mIsActivityVisibleNow;
    c_2 mCrashListener;
    private AdmanDataBase mAdmanDataBaseHelper;
    private PushMessagesTransport mPushTransport;
    private PushUpdater mPushUpdater;
    /**
     * initPush adds at most one entry; getComponentLicences exposes a read-only view of this list.
     */
    private List<LicenceInfo> mLicences = new ArrayList<LicenceInfo>();

    /**
     * Set by checkAppUpgrade and cleared in onCreate's finally block, so only code running during
     * onCreate can read true.
     */
    private boolean mAppUpgraded = false;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate() {
        // Preload the AsyncTask classes.
        try {
            // A missing class is ignored, and startup continues.
            Class.forName("android.os.AsyncTask");
            Class.forName("ru.pelraro.util.bitmapfun.upgrade.AsyncTask");
        } catch (ClassNotFoundException ignored) {
        }
        super.onCreate();

        try {
            // Runs first, so the upgrade resets and the upgrade flag are in place before the later
            // steps.
            checkAppUpgrade();

            checkForCrashes();
            // The return value is discarded; the call only forces creation. If the SQLException is
            // caught, the field stays null and the next call retries.
            getDataManager();

            mLifecycleHandler = new ActivityCounter();

            removeOldPreference();

            mAdmanDataBaseHelper = new AdmanDataBase(this);

            BaseAdmanService.sendLoadSections(this);

            setSnippetLimit();

            initAppsFlyer();

            initPush();

            // Create a WebView once in advance.
            new WebView(this);
        } finally {
            // Runs even if a step above throws, so the flag never stays true; the exception still
            // propagates.
            clearAppUpgraded();
        }
    }

    private void initPush() {
        PushFactory factory = AccountConstants.PUSH_FACTORY;
        mPushTransport = factory.createTransport(this);
        // Listeners are registered before updatePushTransport runs at the end of initPush, so they
        // are attached before the first update.
        mPushTransport.addListener(new PrefetcherPushListener(this));
        mPushTransport.addListener(new ProcessPushMessageInServiceListener(this));
        mPushTransport.addListener(new SendSettingsIfRegisteredListener(this));
        mPushTransport.addListener(new FlurryStateReporter());
        mPushTransport.addListener(new PushTokenChecker.RegistrationListener(this, mPushTransport));

        mPushUpdater = factory.createUpdater(this, mPushTransport);
        LicenceInfo licence = factory.createLicenceInfo(this);
        // The factory may return no licence, in which case the list stays empty.
        if (licence != null) {
            mLicences.add(licence);
        }

        updatePushTransport();
    }

    public void updatePushTransport() {
        mPushUpdater.update();
    }

    public PushMessagesTransport getPushTransport() {
        return mPushTransport;
    }

    public List<LicenceInfo> getComponentLicences() {
        // Callers cannot modify the list, but the view reflects the backing list.
        return Collections.unmodifiableList(mLicences);
    }

    private void initAppsFlyer() {
        String secretKey = getString(R.string.flyer_id);
        AppsFlyerLib.c(secretKey);
        AppsFlyerLib.b(true);
        AppsFlyerLib.b(new GoogleAuthStrategy().computeDeviceId(this));
        AppsFlyerLib.a(this);
        AppsFlyerLib.a(DEBUG);
    }

    @Override
    public void onLowMemory() {
        // getImageLoader builds the loader if none exists yet, then its memory cache is cleared.
        getImageLoader().getImageCache().clearMemoryCache();
        super.onLowMemory();
    }

    private void setSnippetLimit() {
        BaseSettingsActivity.saveSnippetLimit(this, getSnippetLimit());
    }

    int getSnippetLimit() {
        // getDimension returns pixels. For example, 24 px divided by 2.4 gives 10, and a 1920 px
        // longest screen side gives round(2 × 1920 / 10) = 384.
        final float snippetTextSize = getResources().getDimension(R.dimen.snippet_text_size) / 2.4f;
        final int maxDimension = Math.max(getResources().getDisplayMetrics().heightPixels,
                getResources().getDisplayMetrics().widthPixels);
        return Math.round(2f * (maxDimension / snippetTextSize));
    }

    private void removeOldPreference() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Removes the "tutorial_edit_menu" key on every start. This is a different key from
        // PREF_KEY_SHOW_TUTORIAL_EDIT_MODE.
        prefs.edit().remove("tutorial_edit_menu").commit();
    }

    public void checkForCrashes() {
        b_2.a(this, AnalyticsManager.buildType.HOCKEYAPP_ID, getCrashListener());
    }

    public c_2 getCrashListener() {
        // The listener is built once and the same instance is returned afterwards.
        if (mCrashListener == null) {
            mCrashListener = new PreferenceCrashListener(this);
        }
        return mCrashListener;
    }

    public ActivityCounter getLifecycleHandler() {
        return mLifecycleHandler;
    }

    private void initImageLoader() {
        DiskCache.CacheParams params = new DiskCache.CacheParams(this, "images");
        // The disk cache folder is named "images", and 0.25f is passed as the memory cache share.
        params.setMemCacheSizePercent(0.25f);
        mImageLoader = new MailImageLoader(getApplicationContext());
        mImageLoader.initCache(params);
        mImageLoader.setLoadingBitmapResource(R.drawable.avatar);
    }

    public CommonDataManager getDataManager() {
        // Built with the stored current-account login, which is null when none has been saved.
        if (mDataManager == null) {
            try {
                mDataManager = new DefaultDataManagerImpl(this, getLastActiveProfileLogin());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return mDataManager;
    }


    private String getLastActiveProfileLogin() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_KEY_CURRENT_ACCOUNT, null);
    }

    public MailboxContext getMailboxContext() {
        return getDataManager().getMailboxContext();
    }

    public boolean isFolderLoginAlreadyRequested() {
        return mIsFolderLoginAlreadyRequested;
    }

    public void setFolderLoginRequested(boolean isRequest) {
        mIsFolderLoginAlreadyRequested = isRequest;
    }

    public MailImageLoader getImageLoader() {
        if (mImageLoader == null) {
            initImageLoader();
        }
        return mImageLoader;
    }

    public boolean isActivityVisibleNow() {
        return mIsActivityVisibleNow;
    }

    public void setActivityVisibleNow(boolean activityVisibleNow) {
        mIsActivityVisibleNow = activityVisibleNow;
    }

    public AdmanDataBase getAdmanDataBaseHelper() {
        return mAdmanDataBaseHelper;
    }

    @Override
    protected TrackerSettings getTrackerParams() {
        TrackerSettings params = super.getTrackerParams();
        ru.pelraro.android.mytracker.d.g userDataProvider = new ru.pelraro.android.mytracker.d.g();
        // Passes the names of accounts of type "com.my.mail" to the data provider, which may be an
        // empty array.
        userDataProvider.setAccounts(getAccounts(this));
        params.setDataProvider(userDataProvider);
        // Read from settings each time the params are requested.
        final boolean isDebugLoggingOn = BaseSettingsActivity.isDebugLoggingEnabled(this);
        params.setDebugLogging(isDebugLoggingOn);
        return params;
    }

    private String[] getAccounts(Context context) {
        final Account[] accounts = AccountManager.get(context).getAccountsByType("com.my.mail");
        final String[] result = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            result[i] = accounts[i].name;
        }
        return result;
    }

    @Override
    protected String getMyTrackerId() {
        return getResources().getString(R.string.adman_install_tracker_app_id);
    }

    public boolean getAppUpgraded() {
        return mAppUpgraded;
    }

    private void checkAppUpgrade() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final long lastRunVersion = prefs.getLong(KEY_PREF_APP_VERSION, 0L);
        final long curVersion = getAppVersionCode(this);
        // A stored 0 (first run) or 41 against a current 42 counts as an upgrade, while an equal
        // or higher stored value does not. If the version code cannot be read, 0 is stored, so the
        // next start counts as an upgrade again.
        if (lastRunVersion == 0L || lastRunVersion < curVersion) {
            mAppUpgraded = true;
            onAppUpgrade();
            // Stored only after onAppUpgrade returns, so if the resets throw, the old version
            // stays stored and they run again on the next start.
            prefs.edit().putLong(KEY_PREF_APP_VERSION, curVersion).commit();
        }
    }

    private void clearAppUpgraded() {
        mAppUpgraded = false;
    }

    private void onAppUpgrade() {
        RateAppDialog.resetRateState(this);
        ReadActivity.resetTutorial(this);
    }

    private long getAppVersionCode(Context context) {
        long result = 0L;
        try {
            result = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static final class PreferenceCrashListener extends c_2 {
        /**
         * Held weakly; once the context has been collected, d() returns a fixed string instead of
         * reading preferences.
         */
        private final WeakReference<Context> contextRef;

        public PreferenceCrashListener(Context context) {
            super();
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public String d() {
            // Returns the stored current-account login, or "Unknown" when none is stored.
            String login;
            Context context = contextRef.get();
            if (context != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                login = prefs.getString(PREF_KEY_CURRENT_ACCOUNT, "Unknown");
            } else {
                login = "Leaked crashListener";
            }
            return login;
        }

        @Override
        public boolean h() {
            // Returns true unconditionally.
            return true;
        }
    }
}
