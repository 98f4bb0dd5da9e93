/*
 * Applies cache operations to an UpdatableObjectsCache on the main thread. Callers wrap an
 * operation in a CacheOperationInfo, put it in Message.obj, and set Message.what to one of the
 * MSG_ codes. Queued messages are handled on the main looper, while sendMessageBlocking applies
 * the message immediately on the calling thread. Either path ends in performCoherence, which picks
 * the cache method from the code.
 */
package ru.pelraro.mailbox.content.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Collection;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "CacheHandler")
public class CacheHandler extends Handler {
    private static final Log LOG = Log.forClass(CacheHandler.class);

    final static int MSG_PUT = 1;
    final static int MSG_REMOVE = 2;
    final static int MSG_CHANGE_ID = 3;
    final static int MSG_CLEAR = 4;
    final static int MSG_CLEAR_ALL = 5;
    final static int MSG_UPDATE = 6;
    final UpdatableObjectsCache mUiCache;

    public CacheHandler(UpdatableObjectsCache cache) {
        // Binding to the main looper makes every queued operation run on the UI thread, whichever
        // thread sent it.
        super(Looper.getMainLooper());
        mUiCache = cache;
    }

    public void sendMessageBlocking(final Message message) {
        // Nothing is queued here; the operation runs synchronously on whatever thread calls this
        // method.
        performCoherence(message);
    }

    @Override
    public void handleMessage(final Message msg) {
        super.handleMessage(msg);
        performCoherence(msg);
    }

    private <T, ID> void performCoherence(final Message msg) {
        // msg.obj must be a CacheOperationInfo, because the cast is unchecked.
        performCoherence((CacheOperationInfo<T, ID>) msg.obj, msg.what);
    }

    private <T, ID> void performCoherence(final CacheOperationInfo<T, ID> info, int msgKey) {
        switch (msgKey) {
            case MSG_PUT:
                mUiCache.put(info.clazz, info.id, info.item);
                break;
            case MSG_REMOVE:
                // Removal reads the ids collection, which only the two-argument constructor fills;
                // the other constructor leaves it null.
                for (ID id : info.ids) {
                    mUiCache.remove(info.clazz, id);
                }
                break;
            case MSG_CHANGE_ID:
                // Uses id as the old key and newId as its replacement.
                mUiCache.updateId(info.clazz, info.id, info.newId);
                break;
            case MSG_UPDATE:
                mUiCache.update(info.clazz, (T) info.item);
                break;
            case MSG_CLEAR:
                mUiCache.clear(info.clazz);
                break;
            case MSG_CLEAR_ALL:
                mUiCache.clearAll();
                break;
            default:
                // Any what value other than 1 to 6 throws here, with the operation included in the
                // message.
                throw new IllegalArgumentException("Unknown argument " + msgKey + ", " + info);
        }
    }

    /**
     * Carries one operation's arguments. One constructor holds a single item, its id and an
     * optional new id; the other holds a collection of ids for bulk removal.
     */
    final static class CacheOperationInfo<T, ID> {
        private final T item;
        private final ID id;
        private final Class<T> clazz;
        private final Collection<ID> ids;
        private final ID newId;

        public CacheOperationInfo(T item, ID id, ID newId, Class<T> clazz) {
            this.item = item;
            this.id = id;
            this.newId = newId;
            this.clazz = clazz;
            this.ids = null;
        }

        public CacheOperationInfo(Class<T> clazz, Collection<ID> ids) {
            this.clazz = clazz;
            this.ids = ids;
            this.item = null;
            this.id = null;
            this.newId = null;
        }

        public T getItem() {
            return item;
        }

        public ID getId() {
            return id;
        }

        public Class<T> getClazz() {
            return clazz;
        }

        public ID getNewId() {
            return newId;
        }
    }


}
