/*
 * Resets DateFormatHelper's time zone and then its formats on every broadcast this receiver gets,
 * whatever the intent's action or extras.
 */
package ru.pelraro.timezone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.util.DateFormatHelper;
import ru.pelraro.util.log.Log;

public class TimeZoneChangedReceiver extends BroadcastReceiver {

    private static final Log log = Log.forClass(TimeZoneChangedReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        DateFormatHelper.resetTimeZone();
        DateFormatHelper.resetFormats();
    }
}
