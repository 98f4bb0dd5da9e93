/*
 * Callers pair onDetach and onAttach around the owner's recreation. The owner type is left open
 * through T.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Holds a reference to an owner (fragment or activity) that is dropped on detach and given back
 * after the owner is recreated; kept in a Bundle, so it is Serializable.
 */
public interface Detachable<T> extends Serializable {

    void onAttach(T owner);

    void onDetach();
}
