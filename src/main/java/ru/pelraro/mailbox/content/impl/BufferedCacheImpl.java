package ru.pelraro.mailbox.content.impl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "BufferedCacheImpl")
public abstract class BufferedCacheImpl<T extends Comparable<T>, ID> extends SimpleCacheImpl<T, ID> {
    private static final Log LOG = Log.forClass(BufferedCacheImpl.class);

    private final List<ItemEntry<ID, T>> mAddBuffer = new LinkedList<ItemEntry<ID, T>>();
    private final List<ID> mRemoveBuffer = new LinkedList<ID>();
    private int mLockCount;

    public BufferedCacheImpl(MailboxContext context, ResourceObservable resourceObservable) {
        super(context, resourceObservable);
    }

    @Override
    public void lockNotification() {
        // Locks nest: each lock needs a matching unlock before buffered writes are applied.
        ++mLockCount;
    }

    @Override
    public void unLockNotification() {
        // flushBuffer runs only when the outermost lock is released.
        --mLockCount;
        if (mLockCount == 0) {
            flushBuffer();
        }
    }

    protected boolean isWriteToCacheLocked() {
        return mLockCount > 0;
    }

    @Override
    public void put(ID id, T item) {
        if (isWriteToCacheLocked()) {
            mAddBuffer.add(new ItemEntry<ID, T>(id, item));
        } else {
            putInternal(id, item);
            notifyAdd(id, item);
        }
    }

    protected void putInternal(ID id, T item) {
        super.put(id, item);
    }
    @Override
    public void remove(ID id) {
        if (isWriteToCacheLocked()) {
            for (Iterator<ItemEntry<ID, T>> it = mAddBuffer.iterator(); it.hasNext(); ) {
                if (id.equals(it.next().key)) {
                    it.remove();
                }
            }
            mRemoveBuffer.add(id);
        } else {
            removeInternal(id);
            notifyRemove(id);
        }
    }

    protected void removeInternal(ID id) {
        super.remove(id);
    }

    protected abstract void notifyAdd(ID id, T item);

    protected abstract void notifyRemove(ID id);

    protected abstract void notifyChanged();


    /**
     * All buffered removes are applied before any buffered add; a buffered remove drops earlier
     * buffered puts of the same id, so a put followed by a remove of the same id leaves it removed,
     * and a remove followed by a put keeps the new item. A whole flush sends one notifyChanged in place of per-item
     * notifications.
     */
    protected void flushBuffer() {
        boolean changed = false;
        if (!mRemoveBuffer.isEmpty()) {
            for (ID id : mRemoveBuffer) {
                removeInternal(id);
            }
            mRemoveBuffer.clear();
            changed = true;
        }
        if (!mAddBuffer.isEmpty()) {
            for (ItemEntry<ID, T> item : mAddBuffer) {
                putInternal(item.key, item.value);
            }
            mAddBuffer.clear();
            changed = true;
        }
        if (changed) {
            notifyChanged();
        }
    }

    private static class ItemEntry<ID, T extends Comparable<T>> {
        private final ID key;
        private final T value;

        ItemEntry(ID key, T value) {
            this.key = key;
            this.value = value;
        }
    }

}
