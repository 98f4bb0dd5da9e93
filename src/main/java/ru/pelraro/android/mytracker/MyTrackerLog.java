/*
 * Static logging front end: debug messages pass only while debugEnabled is set, info and error
 * always pass, and a null message is logged as the text null.
 */
package ru.pelraro.android.mytracker;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.ALL, tag = "[MyTracker]")
public class MyTrackerLog {
    private static final Log logger = Log.forClass(MyTrackerLog.class);

    protected static boolean debugEnabled = false;

    private MyTrackerLog() {
    }

    public static void debug(String m) {
        if (!debugEnabled) return;
        logger.debug(m == null ? "null" : m);
    }

    public static void info(String m) {
        logger.info(m == null ? "null" : m);
    }

    public static void error(String m) {
        logger.error(m == null ? "null" : m);
    }
}
