/*
 * Turns three battery broadcasts into a two-state signal for subclasses, which implement
 * onBatteryStateChanged. A low-battery broadcast gives LOW and an okay broadcast gives HIGH. A
 * changed broadcast is judged by its charge fraction, and any other action is ignored.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.I, tag = "BatteryStateReceiver")
public abstract class BatteryStateReceiver extends BroadcastReceiver {

    private static final Log LOG = Log.forClass(BatteryStateReceiver.class);

    protected abstract void onBatteryStateChanged(BatteryState batteryState);

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
            onBatteryStateChanged(BatteryState.LOW);

        } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
            onBatteryStateChanged(BatteryState.HIGH);

        } else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // The float cast avoids integer division: level 15 with scale 100 gives 0.15 and
            // reports LOW, while level 20 gives exactly 0.2 and reports HIGH.
            float currentStatusLevel = level / (float) scale;

            // below 20% counts as low
            if (currentStatusLevel < 0.2F) {
                onBatteryStateChanged(BatteryState.LOW);
            } else {
                onBatteryStateChanged(BatteryState.HIGH);
            }

        }
    }

    public enum BatteryState {
        LOW, HIGH
    }
}
