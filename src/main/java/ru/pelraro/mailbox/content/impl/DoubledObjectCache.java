/*
 * Keeps objects in one synchronized map per class, created on first use and held in a concurrent
 * map keyed by class, and reports changes to a CacheHandler as android Messages. Mutating methods
 * other than update first change the type map and then post a message. Its what code names the
 * operation (1 put, 2 remove, 3 id change, 4 clear one class, 5 clear all, 6 update), and its obj
 * carries a CacheOperationInfo. Reads touch only the maps and send nothing.
 */
package ru.pelraro.mailbox.content.impl;

import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.RawId;
import ru.pelraro.util.log.Log;

@Log.LogConfig(
        level = Log.Level.V,
        tag = "DoubledObjectCache"
)
public class DoubledObjectCache implements UpdatableObjectsCache {
    private static final Log LOG = Log.forClass(DoubledObjectCache.class);

    /**
     * Class to a map of id to object; each inner map is a Collections.synchronizedMap created
     * lazily by getTypeCache.
     */
    private final ConcurrentHashMap<Class<?>, Map<?, ?>> mObjects;

    private final CacheHandler mUiCacheHandler;

    public DoubledObjectCache(CacheHandler uiCacheHandler) {
        mUiCacheHandler = uiCacheHandler;
        mObjects = new ConcurrentHashMap<Class<?>, Map<?, ?>>();
    }

    CacheHandler getUiCacheHandler() {
        return mUiCacheHandler;
    }
    @Override
    public <T> void registerClass(Class<T> clazz) {
        getTypeCache(clazz);
    }

    /**
     * Returns the live values view of the type map, so later puts and removes show through it; the
     * class's map is created if it did not exist yet.
     */
    public <T, ID> Collection<T> getAll(Class<T> clazz) {
        return getTypeCache(clazz).values();
    }

    @Override
    public <T, ID> T get(Class<T> clazz, ID  id) {
        return getTypeCache(clazz).get(id);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T object) {
        getTypeCache(clazz).put(id, object);
        sendMessage(clazz, object, id, null, 1);
    }

    @Override
    public <T, ID> void remove(Class<T> clazz, ID id) {
        getTypeCache(clazz).remove(id);
        // Remove is reported with the bulk form of CacheOperationInfo, carrying a one-element id
        // list instead of a single key.
        sendBulkMessage(clazz, Arrays.asList(id), 2);
    }

    @Override
    public <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId) {
        Map<ID, T> typeCache = getTypeCache(clazz);
        // The object is moved under the new key; the message carries both ids but no object.
        T object = typeCache.remove(oldId);
        typeCache.put(newId, object);
        sendMessage(clazz, null, oldId, newId, 3);
        return object;
    }

    @Override
    public <T> void update(Class<T> clazz, T object) {
        // Only posts a type 6 message; the stored map is not touched.
        sendMessage(clazz, object, null, null, 6);
    }

    @Override
    public <T> void clear(Class<T> clazz) {
        getTypeCache(clazz).clear();
        sendMessage(clazz, null, null, null, 4);
    }

    @Override
    public void clearAll() {
        for (Map<?, ?> objects : mObjects.values()) {
            objects.clear();
        }
        sendMessage(null, null, null, null, 5);
    }

    @Override
    public <T> int size(Class<T> clazz) {
        return getTypeCache(clazz).size();
    }

    @Override
    public int sizeAll() {
        int count = 0;
        for (Map<?, ?> objects : mObjects.values()) {
            count += objects.size();
        }
        return count;
    }

    /**
     * Builds a fresh synchronized map on each call and offers it with putIfAbsent; a non-null
     * result means another map is already stored, and that one is used instead, so concurrent
     * first callers all share one map per class.
     */
    private <T, ID> Map<ID, T> getTypeCache(Class<T> clazz) {
        Map<ID, T> typeObjects = Collections.synchronizedMap(new HashMap<ID, T>());
        Map<?, ?> typeCache = mObjects.putIfAbsent(clazz, typeObjects);
        if (typeCache != null) {
            typeObjects = (Map<ID, T>) typeCache;
        }
        return typeObjects;

    }

    <T extends RawId<ID>, ID> void remove(Class<T> clazz, final Collection<T> currentValues) {
        // Ids are gathered from getGeneratedId first and then removed one by one; unlike the
        // public remove, no message is sent.
        List<ID> toRemove = new ArrayList<ID>();
        for (T currentMails : currentValues) {
            toRemove.add(currentMails.getGeneratedId());
        }
        Map<ID, T> typeCache = getTypeCache(clazz);
        for (ID id : toRemove) {
            typeCache.remove(id);
        }
    }

    private <T, ID> void sendMessage(Class<T> clazz, T object, ID key, ID newId, int msgType) {
        Message msg = Message.obtain();
        msg.what = msgType;
        msg.obj = new CacheHandler.CacheOperationInfo<T, ID>(object, key, newId, clazz);
        performSendingMessage(msg);
    }

    private <T, ID> void sendBulkMessage(Class<T> clazz, Collection<ID> ids, int msgType) {
        Message msg = Message.obtain();
        msg.what = msgType;
        msg.obj = new CacheHandler.CacheOperationInfo<T, ID>(clazz, ids);
        performSendingMessage(msg);
    }

    private void performSendingMessage(Message message) {
        // On the handler looper's own thread the message goes through sendMessageBlocking; from
        // any other thread it is queued with sendMessage.
        if (mUiCacheHandler.getLooper().getThread() == Thread.currentThread()) {
            mUiCacheHandler.sendMessageBlocking(message);
        } else {
            mUiCacheHandler.sendMessage(message);
        }
    }

    /**
     * Drops pending messages of types 1, 3 and 2 (put, id change, remove) from the handler queue;
     * clear, clear-all and update messages stay queued.
     */
    void clearAllUiMessages() {
        mUiCacheHandler.removeMessages(1);
        mUiCacheHandler.removeMessages(3);
        mUiCacheHandler.removeMessages(2);
    }
}
