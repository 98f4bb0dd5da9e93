/*
 * Wraps android.util.Log with a fixed tag and a level threshold. forClass reads a class's
 * LogConfig annotation and the global enabled switch once, then fixes the tag and threshold in a
 * new instance. Each method forwards to the platform call only when the threshold is at or below
 * that method's level.
 */
package ru.pelraro.util.log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Log {

    private final String tag;
    private final int level;

    /**
     * Read only inside forClass, so changing it affects only loggers created afterwards; static
     * LOG fields that are already initialised keep their threshold.
     */
    private static boolean enabled = true;

    public static void setEnabled(final boolean isEnabled) {
        enabled = isEnabled;
    }

    private Log(final String tag, final int level) {
        this.tag = tag;
        this.level = level;
    }

    public void verbose(final String message) {
        // A threshold of D(2) passes debug, info, warn and error but blocks verbose, since 2 <= 1
        // is false. ALL(0) passes everything, and OFF(6) passes nothing because no method compares
        // against a value above 5.
        if (level <= Level.V.value) {
            android.util.Log.v(tag, message);
        }
    }

    public void info(final String message) {
        if (level <= Level.I.value) {
            android.util.Log.i(tag, message);
        }
    }

    public void debug(final String message) {
        if (level <= Level.D.value) {
            android.util.Log.d(tag, message);
        }
    }

    public void debugWithThrowable(final String message, final Throwable e) {
        if (level <= Level.D.value) {
            android.util.Log.d(tag, message, e);
        }
    }

    public void warn(final String message) {
        if (level <= Level.W.value) {
            android.util.Log.w(tag, message);
        }
    }

    public void warnWithThrowable(final String message, final Throwable e) {
        if (level <= Level.W.value) {
            android.util.Log.w(tag, message, e);
        }
    }

    public void error(final String message) {
        if (level <= Level.E.value) {
            android.util.Log.e(tag, message);
        }
    }

    public void errorWithThrowable(final String message, final Throwable t) {
        if (level <= Level.E.value) {
            android.util.Log.e(tag, message, t);
        }
    }

    public static final Log forClass(final Class<?> clazz) {
        final LogConfig config = clazz.getAnnotation(LogConfig.class);
        // Disabling overrides any annotation. Without an annotation the threshold is ALL and the
        // tag falls back to the same default the annotation declares.
        int actualLevel = Level.ALL.value;
        if (!enabled) {
            actualLevel = Level.OFF.value;
        } else if (config != null) {
            actualLevel = config.level().value;
        }
        final String logCategory = config == null ? "MailApplication" : config.tag();
        return new Log(logCategory, actualLevel);
    }

    /**
     * Runtime retention is required for getAnnotation in forClass to find it.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface LogConfig {
        String tag() default "MailApplication";
        Level level() default Level.ALL;
    }

    public enum Level {
        ALL(0),
        V(1),
        D(2),
        I(3),
        W(4),
        E(5),
        OFF(6);

        private final int value;

        Level(final int value) {
            this.value = value;
        }
    }
}
