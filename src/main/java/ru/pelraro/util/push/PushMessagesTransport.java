/*
 * Keeps two lists of listeners that subclasses notify as registration events and messages come in.
 * Each notify method calls every listener in its list, in the order they were added. Subclasses
 * supply the token, the availability check, and register and unregister. isRegistered treats the
 * device as registered whenever getToken returns a non-null token.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A push back end: registers the device for push messages and tells its listeners about the
 * registration and about received messages.
 */
public abstract class PushMessagesTransport {

    /**
     * Result of asking whether the back end can be used, and whether the user can fix it when it
     * cannot.
     */
    public interface AvailabilityCheckResult {
        boolean isAvailable();

        boolean isUserRecoverable();

        void showUserRecoveryNotification(Context context);
    }

    public interface RegistrationListener {
        void onRegistered();

        void onCannotRegister(Exception e);

        void onUnregistered();

        void onCannotUnregister(Exception e);
    }

    public interface MessageListener {
        void onPushMessageReceived(PushMessage message);
    }

    /**
     * CopyOnWriteArrayList lets listeners be added from any thread while a notify loop runs. Each
     * loop walks a snapshot, so a listener added during a loop is first called on the next
     * notification.
     */
    private final List<RegistrationListener> mRegistrationListeners = new CopyOnWriteArrayList<RegistrationListener>();
    private final List<MessageListener> mMessageListeners = new CopyOnWriteArrayList<MessageListener>();

    public abstract AvailabilityCheckResult getAvailability();

    @Nullable
    public abstract String getToken();

    public abstract void clearToken();

    public abstract void register();

    public abstract void unregister();

    public boolean isRegistered() {
        return getToken() != null;
    }

    public void addListener(RegistrationListener listener) {
        mRegistrationListeners.add(listener);
    }

    public void addListener(MessageListener listener) {
        mMessageListeners.add(listener);
    }

    /**
     * An exception thrown by a listener leaves the loop, so the listeners after it are not called.
     */
    protected void notifyRegistered() {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onRegistered();
        }
    }

    protected void notifyCannotRegister(Exception e) {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onCannotRegister(e);
        }
    }

    protected void notifyUnregistered() {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onUnregistered();
        }
    }

    protected void notifyCannotUnregister(Exception e) {
        for (RegistrationListener listener : mRegistrationListeners) {
            listener.onCannotUnregister(e);
        }
    }

    protected void notifyPushMessageReceived(PushMessage message) {
        for (MessageListener listener : mMessageListeners) {
            listener.onPushMessageReceived(message);
        }
    }
}
