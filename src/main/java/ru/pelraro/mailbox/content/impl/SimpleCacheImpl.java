/*
 * Keeps items in memory in a HashMap keyed by ID and returns filtered, naturally sorted lists of
 * them through getElements. Change and invalidation notices for a Uri go to the shared
 * ResourceObservable. The UriBuilder forms of these notices are skipped while the mailbox context
 * has no profile.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailboxContext;

public class SimpleCacheImpl<T extends Comparable<T>, ID> implements Cache<T, ID> {

    /**
     * Defers building the Uri, so getUri is called only after the profile check passes.
     */
    public interface UriBuilder {
        Uri getUri();
    }

    public interface SelectCondition<T> {
        boolean suits(T pItem);
    }

    private Map<ID, T> mItems;

    private final ResourceObservable mResourceObservable;

    private final MailboxContext mContext;

    public SimpleCacheImpl(MailboxContext pContext, ResourceObservable pResourceObservable) {
        mResourceObservable = pResourceObservable;
        mContext = pContext;
        mItems = new HashMap<ID, T>();
    }

    private ResourceObservable getResourceObservable() {
        return mResourceObservable;
    }

    @Override
    public void put(ID pId, T pItem) {
        mItems.put(pId, pItem);
    }

    @Override
    public T get(ID pId) {
        return mItems.get(pId);
    }

    @Override
    public void remove(ID pId) {
        mItems.remove(pId);
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public void update(T pItem) {

    }

    protected Map<ID, T> getItems() {
        return mItems;
    }

    /**
     * HashMap order is arbitrary, so matches are sorted by compareTo before they are returned; the
     * result is a new list, empty when nothing suits.
     */
    public List<T> getElements(SelectCondition<T> pSelectCondition) {
        List<T> elements = new ArrayList<T>();
        for (ID key : mItems.keySet()) {
            final T element = mItems.get(key);
            if (pSelectCondition.suits(element)) {
                elements.add(element);
            }
        }
        Collections.sort(elements);
        return elements;
    }

    @Override
    public void lockNotification() {
    }

    @Override
    public void unLockNotification() {
    }

    /**
     * Without a profile nothing is sent and the builder's getUri is never called.
     */
    protected void notifyResourceChanged(UriBuilder pUriBuilder) {
        if (mContext.getProfile() != null) {
            notifyResourceChanged(pUriBuilder.getUri());
        }
    }

    protected void notifyResourceInvalidated(UriBuilder pUriBuilder) {
        if (mContext.getProfile() != null) {
            notifyResourceInvalidated(pUriBuilder.getUri());
        }
    }

    /**
     * Unlike the UriBuilder forms, these Uri forms notify without checking the profile.
     */
    protected void notifyResourceChanged(final Uri pUri) {
        getResourceObservable().notifyResourceChanged(pUri);
    }

    protected void notifyResourceInvalidated(final Uri pUri) {
        getResourceObservable().notifyResourceInvalidated(pUri);
    }

    public MailboxContext getContext() {
        return mContext;
    }

}
