/*
 * Holds a fixed set of content type names next to the DataSetObserver callbacks. Both callbacks do
 * nothing here, so a subclass must override them to react to changes.
 */
package ru.pelraro.mailbox.content.impl;

import android.database.DataSetObserver;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Observer of the content types it names; {@link ResourceObservable} calls it only for those types.
 */
public class ResourceObserver extends DataSetObserver {

    private final Collection<String> mObserverTypes;

    public ResourceObserver(String... contentTypes) {
        // The HashSet drops duplicate names, so types "a", "a", "b" give a set of two. The
        // unmodifiable view keeps callers of getObserverTypes from changing it.
        mObserverTypes = Collections.unmodifiableCollection(new HashSet<String>(Arrays.asList(contentTypes)));
    }

    public Collection<String> getObserverTypes() {
        return mObserverTypes;
    }

    @Override
    public void onChanged() {
    }

    @Override
    public void onInvalidated() {
    }
}
