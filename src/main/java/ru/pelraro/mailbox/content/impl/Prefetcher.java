/*
 * Prefetcher holds the one active PrefetcherState and forwards every outside event to it, together
 * with the last known network and battery state. States replace each other through setState; the
 * lock flag stops a new state from executing, and lock() also cancels the current one. unlock()
 * and onReadyRestart() clear the lock and have the current state re-check network and battery,
 * which starts it again if conditions allow. isStateExecuted is shared with the states, which set
 * it when they submit their request and clear it when they cancel or finish.
 */
package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.BatteryStateReceiver.BatteryState;
import ru.pelraro.mailbox.NetworkStateReceiver.NetworkState;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.NewMailPush;

@Log.LogConfig(level = Log.Level.D, tag = "Prefetcher")
public class Prefetcher {

    private static final Log LOG = Log.forClass(Prefetcher.class);
    /**
     * Current state; the constructor sets it, so the forwarding methods may dereference it without
     * a check.
     */
    private PrefetcherState mState;
    protected BatteryState mBatteryState;
    protected NetworkState mNetworkState;
    private final CommonDataManager mDataManager;
    /**
     * While true, setState stores new states without running them, and the current state's
     * onStateChanged(network, battery) does not execute.
     */
    private boolean isLock;
    private boolean isStateExecuted;

    public Prefetcher(CommonDataManager dataManager, BatteryState batteryState, NetworkState networkState) {
        this.mBatteryState = batteryState;
        this.mNetworkState = networkState;

        if (dataManager == null) {
            throw new IllegalArgumentException("dataManager == null");
        }

        this.mDataManager = dataManager;

        // Starts with headers prefetching but does not execute it, so the state waits for a
        // network, battery or unlock event.
        setState(new HeadersPrefetchState(this, dataManager.getMailboxContext()), false);
    }

    public CommonDataManager getDataManager() {
        return mDataManager;
    }

    public void cancel() {
        mState.cancel();
    }

    public boolean isLock() {
        return isLock;
    }

    private void setLock(boolean isLock) {
        this.isLock = isLock;
    }

    public void setState(PrefetcherState state) {
        setState(state, true);
    }

    /**
     * When execution is skipped, either because of the lock or because execute is false, the
     * executed flag is cleared so the stored state can submit its request later.
     */
    public void setState(PrefetcherState state, boolean execute) {
        mState = state;
        if (!isLock && execute) {
            mState.execute();
        } else {
            setStateExecuted(false);
        }
    }

    public boolean isStateExecuted() {
        return isStateExecuted;
    }

    public void setStateExecuted(boolean isStateExecuted) {
        this.isStateExecuted = isStateExecuted;
    }

    public NetworkState getNetworkState() {
        return mNetworkState;
    }

    public BatteryState getBatteryState() {
        return mBatteryState;
    }

    public void onManuallySync(MailboxContext context) {
        mState.onManuallySync(context, mNetworkState, mBatteryState);
    }

    public void onCheckNew(MailboxContext context) {
        mState.onStateChanged(context, mNetworkState, mBatteryState, true);
    }

    public void onBatteryStateChanged(BatteryState batteryState) {
        // The state is notified before the field changes, so it sees the new battery level
        // together with the current network; unlike the network handler, this runs even when the
        // level is unchanged.
        mState.onStateChanged(mNetworkState, batteryState);
        this.mBatteryState = batteryState;
    }

    public void onNetworkStateChanged(NetworkState networkState) {
        // Only a real change in network state reaches the state; the new value is stored either
        // way.
        if (mState != null && !networkState.equals(mNetworkState)) {
            mState.onStateChanged(networkState, mBatteryState);
        }

        mNetworkState = networkState;
    }

    public void onPush(NewMailPush message) {
        if (message != null) {
            // Pushes for profiles the data manager does not know are dropped; otherwise a fresh
            // context is built for that profile and the folder named in the push.
            MailboxProfile profile = getDataManager().getAccount(message.getProfileId());
            if (profile != null) {
                BaseMailboxContext context = new BaseMailboxContext(profile);
                context.setFolder(message.getFolderId());
                mState.onStateChanged(context, mNetworkState, mBatteryState, message);
            }
        }
    }

    public void onContextChanged(MailboxContext context) {
        mState.onStateChanged(context, mNetworkState, mBatteryState, false);
    }

    public void onEmailBodyLoaded(String emailId) {
        mState.onStateChanged(mNetworkState, mBatteryState, emailId);
    }

    public void unlock() {
        setLock(false);
        mState.onStateChanged(mNetworkState, mBatteryState);
    }

    /**
     * The lock is set before cancelling, so nothing the cancel triggers can restart the state.
     */
    public void lock() {
        setLock(true);
        cancel();
    }

    protected PrefetcherState getState() {
        return mState;
    }

    /**
     * Package-level setters notify the state only when the value actually changes and a state
     * exists.
     */
    void setNetworkState(NetworkState ns) {
        if (mState != null && !ns.equals(mNetworkState)) {
            mState.onStateChanged(ns, mBatteryState);
        }

        mNetworkState = ns;
    }

    void setBatteryState(BatteryState bs) {
        if (mState != null && !bs.equals(mBatteryState)) {
            mState.onStateChanged(mNetworkState, bs);
        }

        mBatteryState = bs;
    }

    /**
     * Sets the field directly, then lets the state re-evaluate conditions and execute if they
     * hold.
     */
    void onReadyRestart() {
        isLock = false;
        mState.onStateChanged(mNetworkState, mBatteryState);
    }

    void onCommandCancelled() {
        isLock = true;
        mState.cancel();
    }

}
