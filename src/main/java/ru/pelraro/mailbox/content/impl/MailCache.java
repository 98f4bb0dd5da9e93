/*
 * Groups five typed caches behind the UpdatableObjectsCache interface and routes each call by
 * class to the cache built for it in initCache. The set of supported classes is fixed.
 * registerClass only checks membership, and the typed getters hand the concrete caches to the rest
 * of the package. clearAll, sizeAll and the notification locks walk that fixed set.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.AccountCache;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Session;
import ru.pelraro.mailbox.content.SessionCache;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Mailbox cache holding one {@link Cache} per supported class: folders, messages, accounts, sessions and filters.
 */
class MailCache implements UpdatableObjectsCache {
    /**
     * The maps filled in initCache use exactly these keys, so loops over this set find a cache for
     * each class.
     */
    private static final Set<Class<?>> sClasses = new HashSet<Class<?>>() {
        private static final long serialVersionUID = -5900103594866552299L;

        {
            add(MailBoxFolder.class);
            add(MailMessage.class);
            add(MailboxProfile.class);
            add(Session.class);
            add(Filter.class);
        }
    };
    private final ConcurrentHashMap<Class<?>, Cache<?, ?>> mObjects;
    private final ResourceObservable mObservable;
    private final MailboxContext mContext;

    public MailCache(MailboxContext context, ResourceObservable observable) {
        mContext = context;
        mObservable = observable;
        mObjects = new ConcurrentHashMap<Class<?>, Cache<?, ?>>();
        initCache();
    }

    @Override
    public <T> void registerClass(Class<T> clazz) {
        // Throws IllegalArgumentException for any class outside the fixed set; nothing is stored
        // for supported ones.
        if(!sClasses.contains(clazz)){
            throw new IllegalArgumentException("Unsupported class for mailbox cache " + clazz);
        }
    }

    private void initCache() {
        FoldersCache foldersCache = new FoldersCache(mContext, mObservable);
        mObjects.put(MailBoxFolder.class, foldersCache);
        // The message cache receives the same FoldersCache instance that is registered for
        // folders, and reads each folder's last message id from it when listing messages.
        mObjects.put(MailMessage.class, new MailMessageCacheMap(mContext, mObservable, foldersCache));
        mObjects.put(MailboxProfile.class, new AccountCache(mObservable));
        mObjects.put(Session.class, new SessionCache(mContext, mObservable));
        mObjects.put(Filter.class, new FiltersCache(mContext, mObservable));
    }

    @Override
    public <T, ID> T get(Class<T> clazz, ID id) {
        // Raw casts let any id type reach the typed cache; the cast of the result to T is
        // unchecked.
        return (T) ((Cache) mObjects.get(clazz)).get(id);
    }

    public void lockNotification() {
        // Locks notifications on each of the five caches; unlockNotification walks the same set.
        for (Class<?> aClass : sClasses) {
            Cache<?, ?> cache = mObjects.get(aClass);
            cache.lockNotification();
        }
    }

    public void unlockNotification() {
        for (Class<?> aClass : sClasses) {
            Cache<?, ?> cache = mObjects.get(aClass);
            cache.unLockNotification();
        }
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T object) {
        ((Cache) mObjects.get(clazz)).put(id, object);
    }

    @Override
    public <T, ID> void remove(Class<T> clazz, ID id) {
        ((Cache) mObjects.get(clazz)).remove(id);
    }

    @Override
    public <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId) {
        // The object is moved only when it exists; remove and then put go through the typed cache,
        // so that cache's own remove and put logic runs for both steps.
        Cache<T, ID> cache = getTypeCache(clazz);
        T object = cache.get(oldId);
        if (object != null) {
            cache.remove(oldId);
            cache.put(newId, object);
        }
        return object;
    }

    @Override
    public <T> void update(Class<T> clazz, T object) {
        getTypeCache(clazz).update(object);
    }

    @Override
    public <T> void clear(Class<T> clazz) {
        getTypeCache(clazz).clear();
    }

    @Override
    public void clearAll() {
        for (Class<?> aClass : sClasses) {
            getTypeCache(aClass).clear();

        }
    }

    @Override
    public <T> int size(Class<T> clazz) {
        return getTypeCache(clazz).size();
    }

    @Override
    public int sizeAll() {
        int count = 0;
        for (Class<?> aClass : sClasses) {
            // Sum of the five caches' sizes, read one after another.
            count += getTypeCache(aClass).size();
        }
        return count;
    }

    MailMessageCacheMap getMailHeadersCache() {
        return getTypeCache(MailMessage.class);
    }

    FoldersCache getFoldersCache() {
        return getTypeCache(MailBoxFolder.class);
    }

    AccountCache getAccountsCache() {
        return getTypeCache(MailboxProfile.class);
    }

    FiltersCache getFiltersCache() {
        return getTypeCache(Filter.class);
    }

    SessionCache getSessionsCache() {
        return getTypeCache(Session.class);
    }


    /**
     * Unchecked cast whose target D is inferred from the caller, for example FoldersCache in
     * getFoldersCache; a mismatched target fails with ClassCastException where the result is used.
     */
    private <D extends Cache<T, ?>, T> D getTypeCache(Class<T> clazz) {
        return (D) mObjects.get(clazz);
    }

}
