/*
 * Passes a battery state change to the prefetcher. The sender stores the BatteryState's ordinal in
 * the extras with putBatteryState, and handleEvent maps it back to the constant and calls
 * onBatteryStateChanged.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "BatteryStatePrefetcherEventHandler")
public class BatteryStatePrefetcherEventHandler extends PrefetcherEventHandler {
  private final static Log log = Log.forClass(BatteryStatePrefetcherEventHandler.class);

    public BatteryStatePrefetcherEventHandler(final Account account,
                                              final Prefetcher prefetcher,
                                              final Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        final BatteryStateReceiver.BatteryState state = getBatteryState();
        getPrefetcher().onBatteryStateChanged(state);
    }

    private BatteryStateReceiver.BatteryState getBatteryState() {
        // A missing key reads as 0, which gives the first BatteryState constant. An ordinal
        // outside the enum's range throws ArrayIndexOutOfBoundsException. Reordering the constants
        // changes what a stored number means.
        final int id = getExtras().getInt("EXTRA_KEY_BATTERY_STATE");
        return BatteryStateReceiver.BatteryState.values()[id];
    }

    public static void putBatteryState(Bundle bundle, BatteryStateReceiver.BatteryState state) {
      bundle.putInt("EXTRA_KEY_BATTERY_STATE", state
              .ordinal());
    }
}
