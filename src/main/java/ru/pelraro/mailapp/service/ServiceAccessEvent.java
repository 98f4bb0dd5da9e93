/*
 * Base for access events that keep a reference to their service: onAttach stores it, onDetach
 * clears it, and the other callbacks do nothing.
 */
package ru.pelraro.mailapp.service;

import android.app.Service;

import ru.pelraro.mailbox.content.AccessEvent;

public abstract class ServiceAccessEvent<T extends Service> implements AccessEvent {
    /**
     * transient keeps the service out of any Java serialization of the event.
     */
    private transient T service;

    @Override
    public void onAttach(Object o) {
        setService((T) o);
    }

    public void setService(T service) {
        this.service = service;
    }

    @Override
    public void onDetach() {
        service = null;
    }

    public T getService() {
        return service;
    }

    @Override
    public void onAccessDenied() {
    }

    @Override
    public void onAccessed() {
    }

    @Override
    public boolean onCancelled() {
        return false;
    }
}
