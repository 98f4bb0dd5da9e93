/*
 * Keeps a list of Detachable callbacks tied to an owner of type T and carries them across the
 * owner's recreation through a Bundle. save writes the list into the bundle, and attach on the new
 * owner reads it back, calls onAttach with the new owner on each callback and re-adds it. detach
 * calls onDetach on every callback and then drops those added as single-detach, while the rest
 * stay for later saves and attaches. Entries are matched by their detachable alone, so add skips a
 * detachable that is already listed.
 */
package ru.pelraro.mailbox.content;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "DetachableWatcher")
public class DetachableWatcher<T> {
    private static final Log LOG = Log.forClass(DetachableWatcher.class);

    /**
     * Bundle key shared by save and attach; restoration finds the list only because both use this
     * same value.
     */
    private final String EXTRA_CALLBACKS = "access_callback";

    private final List<DetachableEntry<T>> mCallbacks = new ArrayList<DetachableEntry<T>>();

    public void attach(T owner, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The bundle must hold a holder written by save under this key, and the cast is
            // unchecked, so the type parameter is not verified.
            final DetachableHolder<T> callbacksHolder = (DetachableHolder<T>) savedInstanceState.getSerializable(EXTRA_CALLBACKS);
            for (DetachableEntry<T> callback : callbacksHolder.mDetachables) {
                callback.getDetachable().onAttach(owner);
                // The flag is carried over, so a restored single-detach callback is still dropped
                // by the next detach.
                add(callback.getDetachable(), callback.isSingleDetach());
            }
        }
    }

    public void save(Bundle bundle) {
        for (DetachableEntry<T> detachable : mCallbacks) {
            if (detachable.isSingleDetach()) {
                continue;
            }
        }

        // The holder wraps the list itself, and the wrapped detachables are serialized along with
        // their entries.
        bundle.putSerializable(EXTRA_CALLBACKS, new DetachableHolder<T>(mCallbacks));
    }

    public void detach() {
        Iterator<DetachableEntry<T>> iterator = mCallbacks.iterator();
        while (iterator.hasNext()) {
            DetachableEntry<T> d = iterator.next();
            d.getDetachable().onDetach();
            // Removal goes through the iterator so the list can shrink while it is being walked.
            if (d.isSingleDetach()) {
                iterator.remove();
            }
        }
    }

    public void add(Detachable<T> detachable) {
        add(detachable, false);
    }

    public void add(Detachable<T> detachable, boolean isSingleDetach) {
        DetachableEntry<T> entry = new DetachableEntry<T>(detachable, isSingleDetach);
        if (!mCallbacks.contains(entry)) {
            mCallbacks.add(entry);
        }
    }

    public void remove(Detachable<T> detachable) {
        mCallbacks.remove(new DetachableEntry<T>(detachable));
    }

    public int size() {
        return mCallbacks.size();
    }

    private static class DetachableEntry<T> implements Serializable {
        private static final long serialVersionUID = -4169745635089849L;

        private final Detachable<T> mDetachable;
        private final boolean mSingleDetach;

        private DetachableEntry(Detachable<T> detachable, boolean isSingleDetach) {
            mDetachable = detachable;
            mSingleDetach = isSingleDetach;
        }

        private DetachableEntry(Detachable<T> detachable) {
            mDetachable = detachable;
            mSingleDetach = false;
        }

        public Detachable<T> getDetachable() {
            return mDetachable;
        }

        public boolean isSingleDetach() {
            return mSingleDetach;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode use only the wrapped detachable, so add and remove match
            // entries whatever their single-detach flag.
            return o != null && o instanceof DetachableEntry ? mDetachable.equals(((DetachableEntry<?>) o).getDetachable())
                    : false;
        }

        @Override
        public int hashCode() {
            return mDetachable.hashCode();
        }
    }

    private static class DetachableHolder<T> implements Serializable {
        private static final long serialVersionUID = -1169369815253089849L;
        public final List<DetachableEntry<T>> mDetachables;

        private DetachableHolder(List<DetachableEntry<T>> detachables) {
            mDetachables = detachables;
        }
    }
}
