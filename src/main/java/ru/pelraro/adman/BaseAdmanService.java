/*
 * Background worker for banner ads that dispatches on intent actions. These actions load sections
 * from the server, queue show and click statistics as URLs in the database, open a banner's click
 * target, and clear main-banner flags. The static send helpers build package-scoped intents that
 * reach onHandleIntent, and install tracking is handed to CampaignService. Queued statistics are
 * flushed after the load, show, click and no-action cases, and each event is retried for up to
 * three attempts within a day. Subclasses supply the database, the reload policy, the timestamp
 * store and the slot id.
 */
package ru.pelraro.adman;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.adman.database.AdmanDataBase;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.adman.entities.StatisticEvent;
import ru.pelraro.adman.parser.FormatConverter;
import ru.pelraro.adman.parser.JsonParser;
import ru.pelraro.adman.request.BaseRequest;
import ru.pelraro.adman.request.OnClickRedirectRequest;
import ru.pelraro.adman.request.SectionsRequest;
import ru.pelraro.adman.request.StatisticRequest;
import ru.pelraro.android.mytracker.campaign.CampaignService;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "BaseAdmanService")
public abstract class BaseAdmanService extends CampaignService {

    private static final Log LOG = Log.forClass(BaseAdmanService.class);

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is treated as having no action and falls through to the refresh-and-flush
        // branch.
        final String action = intent == null ? null : intent.getAction();
        LOG.debug("intent = " + intent + ", action = " + action);
        if (action != null) {
            if (action.equals("ru.pelraro.adman.TRACK_INSTALL")) {
                super.onHandleIntent(intent);
            } else if (action.equals("ru.pelraro.adman.LOAD_SECTIONS_FROM_SERVER")) {
                refreshSectionsIfNeeded();
                sendStatisticsToServer();
            } else if (action.equals("ru.pelraro.adman.BANNER_ON_CLICK")) {
                Banner banner = (Banner) (intent.getExtras()).getSerializable("banner");
                // "process_click" is set by sendBannerClick only when no launch intent exists for
                // the banner's bundle id; the click is marked and its statistic queued either way.
                boolean processClick = intent.getBooleanExtra("process_click", false);
                if (processClick) {
                    handleBannerClick(banner);
                }
                markBannerClicked(banner);
                sendStatisticsToServer();
            } else if (action.equals("ru.pelraro.adman.BANNER_ON_SHOW")) {
                Banner banner = (Banner) (intent.getExtras()).getSerializable("banner");
                trackBannerShow(banner);
                sendStatisticsToServer();
            } else if (action.equals("ru.pelraro.adman.MAIN_ICON_ON_CLICK")) {
                clearPendingBanners();
            }
        } else {
            // No action: refresh sections and flush pending statistics
            refreshSectionsIfNeeded();
            sendStatisticsToServer();
        }
    }

    private void refreshSectionsIfNeeded() {
        // The subclass policy is checked first; the network is checked only when a reload is due.
        boolean needDownloadFromServer = needsLoading();
        LOG.debug("needDownloadFromServer = " + needDownloadFromServer);
        if (needDownloadFromServer) {
            if (isNetworkAvailable(this)) {
                loadSectionsFromServer();
            }
        }
    }

    private void trackBannerShow(final Banner banner) {
        String statistic = banner.getStatisticOnPlaybackStarted();
        // A null or empty statistic URL queues nothing.
        if (!android.text.TextUtils.isEmpty(statistic)) {
            saveStatistic(statistic);
        }
    }

    private void saveStatistic(String statistic) {
        getDataBase().saveStatistic(new StatisticEvent(statistic));
    }

    private void sendStatisticsToServer() {
        // When offline, the queue is left untouched; events keep aging and may later fail
        // isSendable and be dropped unsent.
        if (!isNetworkAvailable(this)) {
            return;
        }
        final List<StatisticEvent> statistics = getDataBase().getStatistics();
        LOG.debug("sendStatisticsOnServer statistics size = " + statistics.size());
        for (StatisticEvent statistic : statistics) {
            // Events that may no longer be retried are dropped
            boolean removeFromQueue = true;
            if (isSendable(statistic)) {
                // A send that fails keeps the event in the queue for another attempt.
                removeFromQueue = sendStatisticOnServer(statistic);
            }
            if (removeFromQueue) {
                getDataBase().deleteStatistic(statistic);
            } else {
                // For example, an event at 2 attempts that fails again rises to 3, so at the next
                // flush isSendable is false and the event is deleted without being sent.
                statistic.incrementAttempts();
                getDataBase().saveStatistic(statistic);
            }
        }
    }

    private static boolean sendStatisticOnServer(StatisticEvent statistic) {
        try {
            StatisticRequest statisticRequest = new StatisticRequest(statistic.getUrl());
            BaseRequest.Response response = statisticRequest.execute();
            // Only status 200 or 204 counts as delivered; any other status leaves the event
            // queued.
            return isOkStatus(response);
        } catch (IOException e) {
            LOG.errorWithThrowable("sendStatisticOnServer error", e);
        }
        // Reached only after an IOException, so the event is retried.
        return false;
    }

    private static boolean isOkStatus(BaseRequest.Response response) {
        return response.getStatusCode() == HttpStatus.SC_OK ||
                response.getStatusCode() == HttpStatus.SC_NO_CONTENT;
    }

    // True for events with fewer than three attempts that are less than a day old
    protected boolean isSendable(StatisticEvent statistic) {
        final long timeDiff = System.currentTimeMillis() - statistic.getTimeStamp();
        // Events are retried while attempts < 3 and the age is from 0 (made this millisecond) to
        // under 86400000 ms (one day); a timestamp in the future fails, so that event is dropped.
        return statistic.getAttemptCount() < 3 &&
                timeDiff >= 0 && timeDiff < 24 * 60 * 60 * 1000;
    }

    private void loadSectionsFromServer() {
        LOG.debug("loadSectionsFromServer");
        try {
            // Any IOException, JSONException or SecurityException raised from here on is logged,
            // and the stored sections and loading time stay unchanged, so the next check tries
            // again.
            SectionsRequest sectionsRequest = new SectionsRequest(createAdUrlBuilder(), this);
            final BaseRequest.Response response = sectionsRequest.execute();
            if (response.getStatusCode() == HttpStatus.SC_OK) {
                response.getBody();
                // The body is converted by FormatConverter before JSON parsing.
                String jsonString = FormatConverter.extractBannersJson(response.getBody());
                final List<Section> sections = JsonParser.parseSections(new JSONObject(jsonString));
                // Iterating backwards lets remove(i) drop empty sections without shifting the
                // indices still to be visited.
                for (int i = sections.size() - 1; i >= 0; i--) {
                    if (sections.get(i).getBanners().size() == 0 && sections.get(i).getSubitems().size() == 0) {
                        sections.remove(i);
                    }
                }
                getDataBase().replaceSections(sections);
                // The loading time is saved only after the sections are stored, so a non-200
                // response or a parse failure does not reset the throttle.
                saveLoadingTime();
                LOG.debug("loadSectionsFromServer " + sections.size() + " sections loaded");
            }
        } catch (IOException e) {
            LOG.errorWithThrowable("loadSectionsFromServer error", e);
        } catch (JSONException e) {
            LOG.errorWithThrowable("loadSectionsFromServer error", e);
        } catch (SecurityException e) {
            LOG.errorWithThrowable("loadSectionsFromServer error", e);
        }
        LOG.debug(" finish loadSectionsFromServer");
    }

    private void clearPendingBanners() {
        // Every stored banner flagged as main is cleared, and only the changed banners are written
        // back; if none are flagged, an empty array is passed.
        final List<Section> sections = getDataBase().getSections();
        final List<Banner> banners = new ArrayList<Banner>();
        for (Section section : sections) {
            for (Banner banner: section.getBanners()) {
                if(banner.isMain()) {
                    banner.setMain(false);
                    banners.add(banner);
                }
            }
        }
        getDataBase().updateBanners(banners.toArray(new Banner[banners.size()]));
    }

    private void handleBannerClick(Banner banner) {
        try {
            OnClickRedirectRequest onClickRedirectRequest = new OnClickRedirectRequest(banner.getTrackingLink());
            BaseRequest.Response response = onClickRedirectRequest.execute();
            // A 200 response body is used as the target URL to open.
            if (response.getStatusCode() == HttpStatus.SC_OK) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(response.getBody()));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector and adding CATEGORY_BROWSABLE limit the view
                // intent to browsable activities; NEW_TASK is needed because a Service starts it.
                i.setComponent(null);
                i.setSelector(null);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityIfResolvable(this, i);
            }
        } catch (IOException e) {
            LOG.errorWithThrowable("handleBannerClick error", e);
        }
    }

    private void markBannerClicked(Banner banner) {
        // The highlight is cleared and the banner is written back before its click statistic is
        // queued.
        banner.setNeedHighlight(false);
        getDataBase().updateBanners(new Banner[]{banner});
        String statistic = banner.getStatisticOnClick();
        if (!android.text.TextUtils.isEmpty(statistic)) {
            saveStatistic(statistic);
        }
    }

    /**
     * Default request URL, which AdmanService overrides with its own scheme, host and email
     * parameter.
     */
    protected Uri.Builder createAdUrlBuilder() {
        return new Uri.Builder().scheme("https").encodedAuthority("ad.example")
                .appendPath("mobile").appendPath(getSlotId());
    }

    public static void sendBannerClick(Context context, Banner banner) {
        Intent intent = new Intent();
        intent.setAction("ru.pelraro.adman.BANNER_ON_CLICK");
        intent.putExtra("banner", banner);
        intent.setPackage(context.getPackageName());
        // If an app with the banner's bundle id has a launch intent, it is opened here and the
        // service only records the click; otherwise the service resolves the tracking link itself.
        Intent appIntent = context.getPackageManager().getLaunchIntentForPackage(banner.getBundleId());
        if (appIntent == null) {
            intent.putExtra("process_click", true);
        } else {
            startActivityIfResolvable(context, appIntent);
        }
        context.startService(intent);
    }

    private static void startActivityIfResolvable(Context context, Intent appIntent) {
        // Checking that some activity resolves the intent avoids the exception startActivity
        // throws when none does.
        if (context.getPackageManager().queryIntentActivities(appIntent, 0).isEmpty()) {
            LOG.error("cant find activity");
        } else {
            context.startActivity(appIntent);
        }
    }

    public static void sendMainIconClick(Context context) {
        Intent intent = new Intent();
        intent.setAction("ru.pelraro.adman.MAIN_ICON_ON_CLICK");
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void sendBannerShow(Context context, Banner banner) {
        Intent intent = new Intent();
        intent.setAction("ru.pelraro.adman.BANNER_ON_SHOW");
        intent.setPackage(context.getPackageName());
        intent.putExtra("banner", banner);
        context.startService(intent);
    }

    public static void sendLoadSections(Context context) {
        Intent intent = new Intent();
        intent.setAction("ru.pelraro.adman.LOAD_SECTIONS_FROM_SERVER");
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void sendTrackInstall(Context context, String referrerData) {
        Intent intent = new Intent();
        intent.setAction("ru.pelraro.adman.TRACK_INSTALL");
        // The referrer extra is added only when one is given; AdmanApplication passes null.
        if (referrerData != null) {
            intent.putExtra("referrer", referrerData);
        }
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as offline.
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available, so a later request can fail
        // with IOException and fall back to the retry path.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    protected abstract AdmanDataBase getDataBase();

    protected abstract boolean needsLoading();

    protected abstract void saveLoadingTime();

    protected abstract String getSlotId();
}
