/*
 * Routes change and invalidation notices to registered ResourceObservers by content type. A Uri is
 * turned into a type string through the UriMapper, and each observer whose type set contains that
 * string is called. setUriMapper must run before the Uri-based methods, because getType uses the
 * mapper without a null check.
 */
package ru.pelraro.mailbox.content.impl;

import android.database.Observable;
import android.net.Uri;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "ResourceObservable")
public abstract class ResourceObservable extends Observable<ResourceObserver> {
    private static final Log LOG = Log.forClass(ResourceObservable.class);
    
    private UriMapper mUriMapper;

    public void notifyResourceChanged(Uri pUri) {
        changedUri(getType(pUri));
    }

    public void notifyResourceInvalidated(Uri pUri) {
        invalidatedUri(getType(pUri));
    }

    protected String getType(Uri pShippedUri) {
        return mUriMapper.getContentType(pShippedUri);
    }

    /**
     * pUri holds a content type string from getType, not a Uri. Iterating from the last observer
     * lets an observer unregister itself during its callback without skipping the rest.
     */
    public void changedUri(String pUri) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            final ResourceObserver observer = mObservers.get(i);
            if (observer.getObserverTypes().contains(pUri)) {
                observer.onChanged();
            }
        }
    }

    public void invalidatedUri(String pUri) {
        for (int i = mObservers.size() - 1; i >= 0; i--) {
            final ResourceObserver observer = mObservers.get(i);
            if (observer.getObserverTypes().contains(pUri)) {
                observer.onInvalidated();
            }
        }
    }

    public void setUriMapper(UriMapper pUriMapper) {
        mUriMapper = pUriMapper;
    }

}
