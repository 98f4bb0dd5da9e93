/*
 * Base type for an analytics event that can be serialized, held until later, and sent by calling
 * track.
 */
package ru.pelraro.util;

import java.io.Serializable;

/**
 * An analytics event that a screen hands to a dialog (in its arguments) and that is sent only when
 * the user confirms the action there.
 */
public abstract class FlurryEvent implements Serializable {

    public abstract void track();
}
