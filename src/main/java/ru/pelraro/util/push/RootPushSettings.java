/*
 * Builds the JSON body that describes one account's push subscription. The top level holds a
 * status, the login, fixed platform and application names, the push token, the mpop cookie and a
 * nested settings object. That settings object nests capabilities with mail filters, client and
 * device details, badge options, the device id and the advertising id. Each nested class captures
 * its values in its constructor and builds a new JSONObject on every toJson call, so preferences,
 * locale and screen data are fixed when the object is created. Each toString returns that JSON as
 * text. A JSONException is printed, and the object filled so far is still returned.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.my.mail.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.util.AuthUtils;
import ru.pelraro.deviceinfo.GoogleAuthStrategy;
import ru.pelraro.fragments.mailbox.newmail.FeedbackMailFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.FoldersPushFilterActivity;

// Настройки пуш уведомлений аккаунта, отправляемые на сервер в виде JSON
public final class RootPushSettings extends PushSettings {

    /**
     * The "settings" object, which combines capabilities, client info, badge settings and
     * identifiers under fixed keys.
     */
    static final class Settings extends PushSettings {

        static final String JSON_KEY_CAPABILITIES = "capabilities";
        static final String JSON_KEY_CLIENT = "client";
        static final String JSON_KEY_BADGE = "badge";
        static final String JSON_KEY_DEVICE_ID = "device_id";
        static final String JSON_KEY_IDFA = "idfa";

        private final Capabilities mCapabilities;
        private final ClientInfo mClient;
        private final BadgeSettings mBadge;
        private final String mDeviceId;
        private final String mAdvertisingId;

        public Settings(Context context, boolean canMail, String deviceId, String login) {
            mCapabilities = new Capabilities(context, canMail, login);
            mClient = new ClientInfo(context);
            mBadge = new BadgeSettings();
            mDeviceId = deviceId;
            // The advertising id is read once, here, and passed to putIfExist in toJson rather
            // than put directly.
            mAdvertisingId = AuthUtils.getAdvertisingId(context);
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(JSON_KEY_CAPABILITIES, mCapabilities.toJson());
                json.put(JSON_KEY_CLIENT, mClient.toJson());
                json.put(JSON_KEY_BADGE, mBadge.toJson());
                json.put(JSON_KEY_DEVICE_ID, mDeviceId);
                putIfExist(json, JSON_KEY_IDFA, mAdvertisingId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * The "capabilities" object, which holds the mail filter block and an optional delivery time
     * range.
     */
    static final class Capabilities extends PushSettings {

        static final String JSON_KEY_PUSH_DELIVERY_RANGE = "PushDeliveryTimeRange";
        static final String JSON_KEY_CAN_MAIL = "can_mail";

        private final CanMail mCanMail;
        private final boolean mAllTimeEnabled;
        private String mTimeRange;

        public Capabilities(Context context, boolean canMail, String login) {
            mCanMail = canMail ? new CanMail(context, login) : null;
            mAllTimeEnabled = true;
            if (!mAllTimeEnabled){
              mTimeRange = BaseSettingsActivity.getTimeRange(context);
            }
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
          try {
              // can_mail has two possible types: the integer 0 when canMail was false, otherwise a
              // JSON object. A reader of this field must accept both.
              json.put(JSON_KEY_CAN_MAIL, mCanMail == null ? 0 : mCanMail.toJson());
              if (!mAllTimeEnabled){
                json.put(JSON_KEY_PUSH_DELIVERY_RANGE, mTimeRange);
              }
          } catch (JSONException e) {
              e.printStackTrace();
          }
          return json;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * The "can_mail" object, which wraps three filters (folders, social networks, social services)
     * under a single "Filter" key.
     */
    static final class CanMail extends PushSettings {

        static final String JSON_KEY_FILTER = "Filter";
        static final String JSON_KEY_FOLDER = "Folder";
        static final String JSON_KEY_SOCIAL_NETWORK = "SocialNetwork";
        static final String JSON_KEY_SOCIAL_SERVICE = "SocialService";
        static final String JSON_KEY_EXCLUDE_LIST = "excludeList";
        static final String JSON_KEY_FILTER_LIST = "filterList";

        private final Filter mFolder;
        private final Filter mSocialNet;
        private final Filter mSocialService;

        public CanMail(Context context, String login) {
          // The folder selection is read per login, while both social sets and all three enabled
          // flags come from global settings.
          Set<String> folders = FoldersPushFilterActivity.getSelectedFolders(context, login);
          Set<String> socialNets = BaseSettingsActivity.getExcludedSocialNetworks(context);
          Set<String> socialServices = BaseSettingsActivity.getExcludedSocialServices(context);
          boolean folderFilterEnabled = BaseSettingsActivity.isFolderFilterEnabled(context);
          boolean socialNetFilterEnabled = BaseSettingsActivity.isSocialNetFilterEnabled(context);
          boolean socialServiceFilterEnabled = BaseSettingsActivity.isSocialServiceFilterEnabled(context);
          // The folder filter is written as "filterList", the selected folders. The two social
          // filters are written as "excludeList", the excluded entries.
          mFolder = new Filter(JSON_KEY_FILTER_LIST, folders.toArray(), folderFilterEnabled);
          mSocialNet = new Filter(JSON_KEY_EXCLUDE_LIST, socialNets.toArray(), socialNetFilterEnabled);
          mSocialService = new Filter(JSON_KEY_EXCLUDE_LIST, socialServices.toArray(), socialServiceFilterEnabled);
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            JSONObject filters = new JSONObject();
            try {
              filters.put(JSON_KEY_FOLDER, mFolder.toJson());
              filters.put(JSON_KEY_SOCIAL_NETWORK, mSocialNet.toJson());
              filters.put(JSON_KEY_SOCIAL_SERVICE, mSocialService.toJson());
              json.put(JSON_KEY_FILTER, filters);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * A filter with one named array of ids and an "enabled" flag.
     */
    static final class Filter extends PushSettings {

        static final String JSON_KEY_ENABLED = "enabled";

        private final String mArrayName;
        private final Object[] mOptions;
        private final boolean mEnabled;

        public Filter(String arrayName, Object[] options, boolean enabled) {
            mArrayName = arrayName;
            mOptions = options;
            mEnabled = enabled;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
              // If getJsonIds throws, neither this key nor "enabled" is added, and the catch
              // returns an empty object.
              json.put(mArrayName, getJsonIds());
              json.put(JSON_KEY_ENABLED, mEnabled);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Builds the array by parsing the text from Arrays.toString, whose elements are not
         * quoted. For example, {"1","5"} becomes "[1, 5]" and parses to the numbers 1 and 5. An
         * empty array gives "[]", and a null array gives an empty JSONArray. An element whose text
         * contains a comma would split into two entries.
         */
        private JSONArray getJsonIds() throws JSONException {
          if (mOptions == null){
            return new JSONArray();
          } else {
            return new JSONArray(Arrays.toString(mOptions));
          }
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * The "client" object: platform, app version, package name, locale and a combined device info
     * string.
     */
    static final class ClientInfo extends PushSettings {

        static final String JSON_KEY_INFO = "info";
        static final String JSON_KEY_PLATFORM = "platform";
        static final String JSON_KEY_VERSION = "version";
        static final String JSON_KEY_NAME = "name";
        static final String JSON_KEY_TYPE = "type";
        static final String JSON_KEY_LANG = "lang";
        static final String JSON_KEY_EXTRA = "extra";
        static final String JSON_KEY_PLAY_SERVICES_ID = "playservices";
        static final String JSON_KEY_CONNECT_ID = "connectid";

        static final String JSON_VALUE_TYPE = "Smartphone";

        static final String JSON_VALUE_PHONE_TYPE_DEFAULT = "NONE";

        static final String JSON_VALUE_PHONE_TYPE_SIP = "SIP";
        static final String JSON_VALUE_PHONE_TYPE_GSM = "GSM";
        static final String JSON_VALUE_PHONE_TYPE_CDMA = "CDMA";

        private final String mPlatform;
        private final String mVersion;
        private final String mName;
        private final String mInfo;
        private final String mDevice;
        private final String mScreen;
        private final String mCamera;
        private final String mType;
        private final String mLanguage;
        private final String mDistributor;
        private final String mPlayServicesVersion;
        private final String mPhoneModule;
        private final String mSimOperator;

        @SuppressWarnings("deprecation")
        public ClientInfo(Context context) {
            mPlatform = "Android " + Build.VERSION.RELEASE;
            mVersion = context.getResources().getString(R.string.app_version);
            mName = context.getPackageName();
            mType = JSON_VALUE_TYPE;
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // Screen size in density-independent units, using float division. For example,
            // 1080x1920 pixels at density 3.0 gives "360.0x640.0".
            mScreen = (displayMetrics.widthPixels/displayMetrics.density) + "x"+
                    (displayMetrics.heightPixels/displayMetrics.density);
            mDevice = FeedbackMailFragment.getDeviceName();
            mCamera = getCamerasCount() + " cameras";
            mPhoneModule = getPhoneType(context);
            Locale locale = Locale.getDefault();
            // Language and country joined by "_", for example "ru_RU". An empty country gives a
            // trailing "_", such as "en_".
            mLanguage = locale.getLanguage() + "_" + locale.getCountry();
            mDistributor = "google";
            // Joined with ";", for example "<device>;2 cameras;360.0x640.0;GSM".
            mInfo = mDevice + ";" + mCamera + ";" + mScreen + ";" + mPhoneModule;
            // A fixed constant, not read from the device.
            mPlayServicesVersion = String.valueOf(6587000);
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The raw SIM operator code is kept here; toJson sends the result of getSimOperator
            // instead.
            mSimOperator = telManager.getSimOperator();
        }

        private static int getCamerasCount() {
            return Camera.getNumberOfCameras();
        }

        private String getSimOperator() {
            return AuthUtils.hashIfNotEmpty(mSimOperator);
        }

        private String getPlayServicesVersion() {
            return mPlayServicesVersion;
        }

        /**
         * Maps the telephony phone type to a label. Any type other than SIP, GSM or CDMA,
         * including no radio, becomes "NONE".
         */
        private static String getPhoneType(Context context) {
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_SIP:
                    return JSON_VALUE_PHONE_TYPE_SIP;
                case TelephonyManager.PHONE_TYPE_GSM:
                    return JSON_VALUE_PHONE_TYPE_GSM;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    return JSON_VALUE_PHONE_TYPE_CDMA;
                default:
                    return JSON_VALUE_PHONE_TYPE_DEFAULT;
            }
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(JSON_KEY_INFO, mInfo);
                json.put(JSON_KEY_PLATFORM, mPlatform);
                json.put(JSON_KEY_VERSION, mVersion);
                json.put(JSON_KEY_NAME, mName);
                json.put(JSON_KEY_TYPE, mType);
                json.put(JSON_KEY_LANG, mLanguage);
                json.put(JSON_KEY_EXTRA, mDistributor);
                putIfExist(json, JSON_KEY_PLAY_SERVICES_ID, getPlayServicesVersion());
                putIfExist(json, JSON_KEY_CONNECT_ID, getSimOperator());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    /**
     * Stateless: every call produces status true and mode "unread".
     */
    static final class BadgeSettings extends PushSettings {

        static final String JSON_KEY_STATUS = "status";
        static final String JSON_KEY_MODE = "mode";

        private static final String JSON_VALUE_MODE = "unread";

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put(JSON_KEY_STATUS, true);
                json.put(JSON_KEY_MODE, JSON_VALUE_MODE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    static final String JSON_KEY_STATUS = "status";
    static final String JSON_KEY_ACCOUNT = "account";
    static final String JSON_KEY_PLATFORM = "platform";
    static final String JSON_KEY_APPLICATION = "application";
    static final String JSON_KEY_TOKEN = "token";
    static final String JSON_KEY_MPOP = "mpop";
    static final String JSON_KEY_SETTINGS = "settings";

    private static final String JSON_VALUE_PLATFORM = "android";
    private static final String JSON_VALUE_APPLICATION = "mail";

    public static final int STATUS_ON = 0;
    public static final int STATUS_OFF = -1;

    /**
     * Final and set to STATUS_ON, so this class always writes status 0.
     */
    private final int mStatus = STATUS_ON;
    private final String mToken;
    private final String mLogin;
    private final Settings mSettings;
    private final String mCookie;

    /**
     * The device id is computed once, here. The login is used both as the top-level account and to
     * look up that account's selected folders.
     */
    public RootPushSettings(Context context,
                            boolean canMail, String login, String cookie, String token) {
        mToken = token;
        mLogin = login;
        mCookie = cookie;
        String deviceId = getDeviceId(context);
        mSettings = new Settings(context, canMail, deviceId, login);
    }

    /**
     * Called from the constructor before mSettings is assigned, so it must not depend on instance
     * fields.
     */
    public String getDeviceId(Context context) {
        return new GoogleAuthStrategy().computeDeviceId(context);
    }

    private String getCookieStr() {
        return mCookie;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put(JSON_KEY_STATUS, mStatus);
            json.put(JSON_KEY_ACCOUNT, mLogin);
            json.put(JSON_KEY_PLATFORM, JSON_VALUE_PLATFORM);
            json.put(JSON_KEY_APPLICATION, JSON_VALUE_APPLICATION);
            json.put(JSON_KEY_TOKEN, mToken);
            json.put(JSON_KEY_SETTINGS, mSettings.toJson());
            // The cookie given to the constructor is sent under the "mpop" key.
            json.put(JSON_KEY_MPOP, getCookieStr());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
