/*
 * Turns mailbox events into sync requests for the account of the current or a given login. Context
 * changes, arbitor cancel and restart callbacks, loaded message bodies, check-new calls and
 * connectivity and battery broadcasts each pack their arguments into a Bundle and pass it to
 * requestSync. requestSync tags the Bundle with an integer event code and drops the event when the
 * login is null or has no matching account in AccountManager. On the receiving side,
 * PrefetcherEvent.fromInt and getEventHandler turn that code back into a handler object. The
 * constructor registers two broadcast receivers on the application context, and release must be
 * called once to unregister them.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.syncadapter.prefetcher.BatteryStatePrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.CancelPrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.CheckNewEventHandler;
import ru.pelraro.syncadapter.prefetcher.EmailBodyLoadedPushPrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.MailContextChangedEventHandler;
import ru.pelraro.syncadapter.prefetcher.NetworkStatePrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.PrefetcherEventHandler;
import ru.pelraro.syncadapter.prefetcher.PushPrefetcherEventHandler;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "PrefetcherStateListener")
public class PrefetcherStateListener implements RequestArbitor.ArbitorListener, DataManager.ContextChangedListener {

    /**
     * Each constant carries a fixed integer code that travels in the sync Bundle under
     * EXTRA_EVENT_TYPE_KEY; codes must stay unique and in step with the switch in fromInt, which
     * maps them back.
     */
    public enum PrefetcherEvent {
        PUSH(100),
        СHECK_NEW(101),
        BATTERY_STATUS_CHANGED(102),
        NETWORK_STATUS_CHANGED(103),
        MAIL_CONTEXT_CHANGED(104),
        MAIL_BODY_LOADED(105),
        CANCEL(106);

        final int mValue;

        PrefetcherEvent(int pValue) {
            mValue = pValue;
        }

        /**
         * Reverses getValue for codes 100 to 106, so 103 gives NETWORK_STATUS_CHANGED; any other
         * code, such as 107, throws IllegalArgumentException, so null is never returned.
         */
        public static PrefetcherEvent fromInt(int pValue) {
            PrefetcherEvent returnValue = null;
            switch (pValue) {
            case 100:
                returnValue = PUSH;
                break;
            case 101:
                returnValue = СHECK_NEW;
                break;

            case 102:
                returnValue = BATTERY_STATUS_CHANGED;
                break;
            case 103:
                returnValue = NETWORK_STATUS_CHANGED;
                break;
            case 104:
                returnValue = MAIL_CONTEXT_CHANGED;
                break;
            case 105:
                returnValue = MAIL_BODY_LOADED;
                break;
            case 106:
                returnValue = CANCEL;
                break;

            default:
                throw new IllegalArgumentException("error value =" + String.valueOf(pValue));
            }

            return returnValue;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Builds a new handler on each call and passes it the account, prefetcher and event
         * Bundle; every constant has a case, so only a constant added without one reaches the
         * default branch.
         */
        public PrefetcherEventHandler getEventHandler(Prefetcher pPrefetcher, Account pAccount, Bundle pBundle) {
            switch (this) {
            case PUSH:
                return new PushPrefetcherEventHandler(pAccount, pPrefetcher, pBundle);
            case СHECK_NEW:
                return new CheckNewEventHandler(pAccount, pPrefetcher, pBundle);
            case NETWORK_STATUS_CHANGED:
                return new NetworkStatePrefetcherEventHandler(pAccount, pPrefetcher, pBundle);
            case BATTERY_STATUS_CHANGED:
                return new BatteryStatePrefetcherEventHandler(pAccount, pPrefetcher, pBundle);
            case MAIL_BODY_LOADED:
                return new EmailBodyLoadedPushPrefetcherEventHandler(pAccount, pPrefetcher, pBundle);
            case MAIL_CONTEXT_CHANGED:
                return new MailContextChangedEventHandler(pAccount, pPrefetcher, pBundle);

            case CANCEL:
                return new CancelPrefetcherEventHandler(pAccount, pPrefetcher, pBundle);
            default:
                throw new IllegalArgumentException("unknow event type");
            }
        }

    }

    /**
     * Bundle key that holds the integer code written by setEventType.
     */
    public static final String EXTRA_EVENT_TYPE_KEY = "EXTRA_EVENT_TYPE_KEY";

    private static final Log LOG = Log.forClass(PrefetcherStateListener.class);

    private final CommonDataManager mDataManager;
    private final Context mContext;

    private final ChangeableBatteryState mBatteryStateReceiver;
    private final ChangeableNetworkState mNetworkStateReceiver;

    protected NetworkStateReceiver.NetworkState mNetworkState;

    /**
     * The receivers are registered as soon as the listener is built, so every instance needs a
     * matching release call.
     */
    public PrefetcherStateListener(CommonDataManager pDataManager) {
        super();
        mDataManager = pDataManager;
        mContext = mDataManager.getApplicationContext();
        mNetworkStateReceiver = new ChangeableNetworkState();
        mBatteryStateReceiver = new ChangeableBatteryState();
        registerReceivers();
    }

    private void registerReceivers() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the battery receiver also gets the last
        // such intent right after registering.
        mContext.registerReceiver(mNetworkStateReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        mContext.registerReceiver(mBatteryStateReceiver, batteryFilter);
    }

    /**
     * Each receiver can be unregistered only once; a second call makes unregisterReceiver throw
     * IllegalArgumentException.
     */
    public void release() {
        mContext.unregisterReceiver(mNetworkStateReceiver);
        mContext.unregisterReceiver(mBatteryStateReceiver);
    }

    /**
     * Returns null when the current mailbox context has no profile, which makes requestSync drop
     * the event.
     */
    String getCurrentLogin() {
        MailboxProfile profile = mDataManager.getMailboxContext().getProfile();
        return profile != null ? profile.getLogin() : null;
    }

    /**
     * Takes the login from the new context rather than from getCurrentLogin, and sends the new
     * folder id with MAIL_CONTEXT_CHANGED.
     */
    @Override
    public void onContextChanged(MailboxContext pNewContext) {
        Bundle bundle = new Bundle();
        PrefetcherEventHandler.putFolderId(bundle, pNewContext.getFolderId());
        MailboxProfile profile = pNewContext.getProfile();
        requestSync(PrefetcherEvent.MAIL_CONTEXT_CHANGED, profile != null ? profile.getLogin() : null,
                bundle
                );
    }

    /**
     * Null content is ignored; otherwise the message id is sent with MAIL_BODY_LOADED for the
     * current login.
     */
    public void onEmailBodyLoaded(MailMessageContent pMailContent) {
        if (pMailContent == null) {
            return;
        }
        Bundle bundle = new Bundle();
        EmailBodyLoadedPushPrefetcherEventHandler.putMailId(bundle, pMailContent.getId());
        requestSync(PrefetcherEvent.MAIL_BODY_LOADED, getCurrentLogin(), bundle);
    }

    /**
     * pMailboxContext must have a profile, because its login is read without the null check the
     * other senders make.
     */
    public void onCheckNew(MailboxContext pMailboxContext, long pFolderId) {
        Bundle bundle = new Bundle();
        CheckNewEventHandler.putFolderId(bundle, pFolderId);
        requestSync(PrefetcherEvent.СHECK_NEW, pMailboxContext.getProfile().getLogin(), bundle);
    }

    /**
     * A cancelled command, onReadyRestart and cancel() all send the CANCEL event and differ only
     * in the lock type in the Bundle: LOCK here, UNLOCK from onReadyRestart and CANCEL from
     * cancel().
     */
    @Override
    public void onCommandCancelled(AbstractCommand pCommand) {
        Bundle bundle = new Bundle();
        CancelPrefetcherEventHandler.putLockType(bundle, CancelPrefetcherEventHandler.CancelLockType.LOCK);
        requestSync(PrefetcherEvent.CANCEL, getCurrentLogin(), bundle);
    }

    @Override
    public void onReadyRestart() {
        Bundle bundle = new Bundle();
        CancelPrefetcherEventHandler.putLockType(bundle, CancelPrefetcherEventHandler.CancelLockType.UNLOCK);
        requestSync(PrefetcherEvent.CANCEL, getCurrentLogin(), bundle);
    }

    public void cancel() {
        Bundle bundle = new Bundle();
        CancelPrefetcherEventHandler.putLockType(bundle, CancelPrefetcherEventHandler.CancelLockType.CANCEL);
        requestSync(PrefetcherEvent.CANCEL, getCurrentLogin(), bundle);
    }

    /**
     * A null bundle throws, while a null login or a login with no account in AccountManager
     * silently drops the event. Otherwise the event code is written into the caller's bundle and
     * the sync is requested for the content authority.
     */
    private void requestSync(PrefetcherEvent pEvent, String pLogin, Bundle bundle) {
        if (bundle == null) {
            throw new IllegalArgumentException("bundle == null");
        }
        if (pLogin == null || !isAccountExistInAccountManager(mContext, pLogin)) {
            return;
        }
        // This account type must match the one searched in isAccountExistInAccountManager, or the
        // check and the request would refer to different accounts.
        Account account = new Account(pLogin, "com.my.mail");
        setEventType(pEvent, bundle);
        mDataManager.requestSync(account, "com.my.mailbox.content", bundle);
    }

    /**
     * Stores the event's integer code in the bundle in the form fromInt reads back; for example,
     * MAIL_BODY_LOADED is stored as 105.
     */
    public static void setEventType(PrefetcherEvent pEvent, Bundle pBundle) {
        pBundle.putInt(EXTRA_EVENT_TYPE_KEY, pEvent.getValue());
    }

    /**
     * Scans the accounts of the mail type and compares names with equals, so the match is
     * case-sensitive; returns false when no account of that type matches.
     */
    public static boolean isAccountExistInAccountManager(Context pContext, String pLogin) {
        boolean found = false;
        AccountManager am = AccountManager.get(pContext);
        for (Account acc : am.getAccountsByType("com.my.mail")) {
            if (acc.name.equals(pLogin)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * An inner class, so it can reach requestSync; it forwards every network state the base
     * receiver reports, without filtering.
     */
    private class ChangeableNetworkState extends NetworkStateReceiver {
        @Override
        protected void onNetworkStateChanged(NetworkStateReceiver.NetworkState pCurrentState) {
            Bundle bundle = new Bundle();
            NetworkStatePrefetcherEventHandler.putNetworkState(bundle, pCurrentState);
            requestSync(PrefetcherEvent.NETWORK_STATUS_CHANGED, getCurrentLogin(), bundle);
        }
    }

    /**
     * Forwards only changes of battery state, so repeated reports of the same state request no
     * sync; currentState starts null, so the first report is always forwarded.
     */
    private class ChangeableBatteryState extends BatteryStateReceiver {

        private BatteryStateReceiver.BatteryState currentState;

        @Override
        protected void onBatteryStateChanged(BatteryStateReceiver.BatteryState pCurrentState) {
            if (currentState != pCurrentState) {
                // The state is recorded before requestSync, so a change dropped for lack of a
                // login is not sent again while the state stays the same.
                currentState = pCurrentState;
                Bundle bundle = new Bundle();
                BatteryStatePrefetcherEventHandler.putBatteryState(bundle, pCurrentState);
                requestSync(PrefetcherEvent.BATTERY_STATUS_CHANGED, getCurrentLogin(), bundle);
            }
        }
    }
}
