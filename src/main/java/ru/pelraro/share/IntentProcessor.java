/*
 * A single conversion from an incoming Intent to the NewMailParameters that a new mail is built
 * from.
 */
package ru.pelraro.share;

import android.content.Intent;

/**
 * Turns an incoming intent into the parameters of a new mail.
 */
public interface IntentProcessor {
    NewMailParameters parseIntent(Intent intent);
}
