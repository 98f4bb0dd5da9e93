/*
 * The boolean result tells the caller whether this handler used the intent.
 */
package ru.pelraro.share;

import android.content.Intent;

/**
 * Takes what it can use from an incoming intent; true when it took something.
 */
public interface IntentHandler {
    boolean handle(Intent intent);
}
