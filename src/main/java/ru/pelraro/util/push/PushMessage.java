/*
 * Base of every push message. Being Serializable lets subclasses put themselves into intent
 * extras, and getIntent decides which service receives them.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * A received push message of one account; it travels to the service that shows it.
 */
public abstract class PushMessage implements Serializable {

    public abstract String getProfileId();

    /**
     * The service intent that handles this message, or null when nothing is to be done.
     */
    public abstract Intent getIntent(Context context);
}
