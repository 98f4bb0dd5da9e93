/*
 * Base class for the steps of the prefetch state machine that Prefetcher drives. Each subclass
 * supplies a CommandRequestFactory through setPrefetchCmd and getPrefetchCmd. execute submits it
 * to the data manager with this state as the completion listener. The onStateChanged overloads
 * choose the next step from the network and battery state: a message id leads to nearby
 * prefetching, a context change or check for new mail leads to headers, a push leads to body and
 * optional attachments, and a manual sync leads to ManuallySyncState. A successful command moves
 * the Prefetcher to the chained next state, which then re-checks conditions and may run at once.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.AccountManager;
import android.content.Context;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.BatteryStateReceiver.BatteryState;
import ru.pelraro.mailbox.NetworkStateReceiver.NetworkState;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnPrefetcherStateChanged;
import ru.pelraro.mailbox.content.impl.prefetch.MailAttachmentsPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.ManuallySyncState;
import ru.pelraro.mailbox.content.impl.prefetch.mailclick.NearbyPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.ordinary.HeadersPrefetchState;
import ru.pelraro.mailbox.content.impl.prefetch.push.BodyPrefetchState;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.NewMailPush;

@Log.LogConfig(level = Log.Level.D, tag = "PrefetcherState")
public abstract class PrefetcherState implements RequestArbitor.CompletionListener, OnPrefetcherStateChanged {

    private static final Log LOG = Log.forClass(PrefetcherState.class);
    protected final Prefetcher mPrefetcher;
    /**
     * Must be set before cancel is called, because cancel dereferences it.
     */
    protected CommandRequestFactory prefetchCmd;

    private final MailboxContext mContext;
    private PrefetcherState mNextState;
    /**
     * Set by cancel and never cleared.
     */
    private boolean isCancelled;

    public PrefetcherState(Prefetcher prefetcher, MailboxContext context) {
        mPrefetcher = prefetcher;
        mContext = context;
    }

    protected boolean isWiFi(NetworkState state) {
        return state == NetworkState.WIFI;
    }

    protected boolean isBatteryOk(BatteryState state) {
        // Only HIGH counts as enough battery; any other level blocks or cancels prefetching.
        return state == BatteryState.HIGH;
    }

    protected boolean is3G(NetworkState state) {
        return state == NetworkState.MOBILE;
    }

    /**
     * Cancels the command and clears the shared executed flag, so a later execute submits again.
     */
    public void cancel() {
        prefetchCmd.cancel();
        mPrefetcher.setStateExecuted(false);
        isCancelled = true;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void onStateChanged(NetworkState networkState, BatteryState batteryState, String emailId) {
        if(isBatteryOk(batteryState) && (is3G(networkState) || isWiFi(networkState))) {
            changeState(networkState, batteryState, emailId);
        }
    }

    @Override
    public void onStateChanged(MailboxContext context, NetworkState networkState, BatteryState batteryState, boolean isCheckNew) {
        // Headers prefetch on a context change needs Wi-Fi; mobile data is not enough here.
        if (isBatteryOk(batteryState) && isWiFi(networkState)) {
            changeState(context, networkState, batteryState, isCheckNew);
        }
    }

    @Override
    public void onStateChanged(MailboxContext context, NetworkState networkState, BatteryState batteryState, NewMailPush message) {
        // Push handling checks only the battery; the network decides only whether attachments are
        // added to the chain.
        if(isBatteryOk(batteryState)) {
            changeState(context, networkState, batteryState, message, isAttachmentsPrefetchAllowed(networkState));
        }
    }

    void onManuallySync(MailboxContext context, NetworkState networkState, BatteryState batteryState) {
        if(isBatteryOk(batteryState) && (is3G(networkState) || isWiFi(networkState))) {
            changeState(new ManuallySyncState(mPrefetcher, context));
        }
    }

    protected boolean isAttachmentsPrefetchAllowed(NetworkState networkState) {
        BaseSettingsActivity.PrefetchAttach attachSetting = BaseSettingsActivity.getPrefetchAttach(mPrefetcher.getDataManager().getApplicationContext());
        switch (attachSetting) {
            case WIFI:
                return isWiFi(networkState);
            case ALWAYS:
                return true;
            case NEVER:
                return false;
            default:
                // Reached only if the preference enum gains a value not handled above.
                throw new IllegalArgumentException("Unknown Prefetch attach preference " + attachSetting);
        }
    }

    @Override
    public void onStateChanged(NetworkState networkState, BatteryState batteryState) {
        // With a mobile or Wi-Fi network and HIGH battery the state runs unless the Prefetcher is
        // locked; with no network or a low battery it is cancelled. Any other network state with
        // HIGH battery changes nothing.
        if ((is3G(networkState) || isWiFi(networkState)) && isBatteryOk(batteryState)) {
            if (!mPrefetcher.isLock()) {
                execute();
            }
        } else if (isNetMissing(networkState) || !isBatteryOk(batteryState)) {
            cancel();
        }
    }

    protected boolean isNetMissing(NetworkState networkState) {
        return networkState == NetworkState.NONE;
    }

    protected void changeState(NetworkState networkState, BatteryState batteryState, String messageId) {
        boolean isAttachmentsPrefetchAllowed = isAttachmentsPrefetchAllowed(networkState);
        // The state's own context may predate the sign-in; the nearby prefetch works in the current one.
        String currentLogin = mPrefetcher.getDataManager().getMailboxContext().getProfile().getLogin();
        changeState(new NearbyPrefetchState(mPrefetcher, mPrefetcher.getDataManager().getMailboxContext(), messageId, isAttachmentsPrefetchAllowed, currentLogin));
    }

    protected void changeState(MailboxContext context, NetworkState networkState, BatteryState batteryState, boolean isCheckNew) {
        changeState(new HeadersPrefetchState(mPrefetcher, context));
    }

    protected void changeState(MailboxContext context, NetworkState networkState, BatteryState batteryState, NewMailPush message, boolean isAttachmentsPrefetchAllowed) {
        // Builds the chain body, then attachments when allowed, then back to this state; for
        // example, with attachments allowed the order is body, attachments, this state.
        BodyPrefetchState bodyState = new BodyPrefetchState(mPrefetcher, context, message);
        if(isAttachmentsPrefetchAllowed) {
            MailAttachmentsPrefetchState attachmentsPrefetchState = new MailAttachmentsPrefetchState(mPrefetcher, context, message.getMessageId());
            bodyState.setNextState(attachmentsPrefetchState);
            attachmentsPrefetchState.setNextState(this);
        } else {
            bodyState.setNextState(this);
        }
        changeState(bodyState);
    }

    /**
     * The old state's command is cancelled before the Prefetcher switches, and setState executes
     * the new state unless the Prefetcher is locked.
     */
    private void changeState(PrefetcherState newState) {
        cancel();
        mPrefetcher.setState(newState);
    }

    protected abstract void setPrefetchCmd();

    protected abstract CommandRequestFactory getPrefetchCmd();

    protected void execute() {
        // checkContextConditions returns true when the state must not run, so the body runs only
        // for an authorized profile.
        if(!checkContextConditions()) {
            // A cancelled command is rebuilt and resubmitted even if the executed flag is set; an
            // active command that is already executing is not submitted twice.
            if (getPrefetchCmd().isCancelled()) {
                setPrefetchCmd();
            } else if (mPrefetcher.isStateExecuted()) {
                return;
            }
            mPrefetcher.setStateExecuted(true);
            mPrefetcher.getDataManager().submitPrefetchRequest(getPrefetchCmd(), this);
        }
    }

    private boolean checkContextConditions() {
        boolean cancel = false;
        // A missing profile, or a login that MailboxProfile reports as unauthorized in the
        // AccountManager, stops the run and clears the executed flag.
        if (mContext.getProfile() == null || MailboxProfile.isUnauthorized(mContext.getProfile().getLogin(), AccountManager.get(getContext()))) {
            mPrefetcher.setStateExecuted(false);
            cancel = true;
        }

        return cancel;
    }

    private Context getContext() {
        return mPrefetcher.getDataManager().getApplicationContext();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * The next state is installed without executing and then gets the current network and battery,
     * so it runs only if conditions and the lock allow; a missing next state throws from
     * getNextState.
     */
    protected void successufullyComplete() {
        mPrefetcher.setStateExecuted(false);
        PrefetcherState state = getNextState();
        mPrefetcher.setState(state, false);
        state.onStateChanged(mPrefetcher.getNetworkState(), mPrefetcher.getBatteryState());
    }

    protected PrefetcherState getRawNextState() {
        return mNextState;
    }

    protected PrefetcherState getNextState() {

        if (mNextState == null) {
            throw new IllegalStateException("Next Prefetcher state is null. Current state is " + this);
        }

        return mNextState;
    }

    @Override
    public void onCommandComplete(AbstractCommand baseCommand) {
        // Counts as success only when not cancelled and the result is an OK status or a
        // VoidResult; any other result leaves the state as it is.
        if(!baseCommand.isCancelled() && (ServerCommandBase.statusOK(baseCommand.getResult())
                || baseCommand.getResult() instanceof CommandResult.VoidResult)) {
            successufullyComplete();
        }
    }

    public MailboxContext getMailboxContext() {
        return mContext;
    }

    /**
     * Inserts the new state in front of any existing successor: if A's next is C and
     * A.setNextState(B) is called, A's next becomes B and C is chained after B through the same
     * rule.
     */
    public void setNextState(PrefetcherState state) {
        if(mNextState == null) {
            mNextState = state;
        } else {
            PrefetcherState raw = mNextState;
            mNextState = state;
            state.setNextState(raw);
        }
    }

}
