/*
 * Session cache that also notifies observers. After each change it tells the ResourceObservable
 * which content URI changed: put reports the single session's URI as changed, remove reports it as
 * invalidated, and clear invalidates the URI covering all of the login's sessions. Each URI is
 * built through a UriBuilder from the login of the context's current profile.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;

import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

/**
 * Sessions of the current account keyed by cookie value; writes notify the session's content URI.
 */
public class SessionCache extends SimpleCacheImpl<Session, String> {

    public SessionCache(MailboxContext context, ResourceObservable observable) {
        super(context, observable);
    }

    @Override
    public void put(final String key, Session value) {
        // The cache is updated first, so the notification goes out after the new value is stored.
        super.put(key, value);
        notifyResourceChanged(new UriBuilder() {
            @Override
            public Uri getUri() {
                // key is final so the anonymous builder can capture it. The login is read inside
                // getUri, not when put is called.
                return Session.getContentUri(getContext().getProfile().getLogin(), key);
            }
        });
    }

    @Override
    public void remove(final String key) {
        super.remove(key);
        notifyResourceInvalidated(new UriBuilder() {
            @Override
            public Uri getUri() {
                return Session.getContentUri(getContext().getProfile().getLogin(), key);
            }
        });
    }

    @Override
    public void clear() {
        super.clear();
        notifyResourceInvalidated(new UriBuilder() {
            @Override
            public Uri getUri() {
                // No key is given, so the URI covers every session of the login.
                return Session.getContentUri(getContext().getProfile().getLogin());
            }
        });
    }
}
