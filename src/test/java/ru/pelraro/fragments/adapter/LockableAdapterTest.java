/*
 * Wraps a plain adapter in LockableAdapter and counts the onChanged calls that reach a registered
 * observer. Locks nest: notifications from the inner adapter while any lock is held are held back.
 * They reach observers as a single onChanged once the last lock is released, and afterwards
 * notifications pass straight through. Unlocking without a lock throws IllegalStateException.
 */
package ru.pelraro.fragments.adapter;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;

/**
 * The message list locks its adapter while it lays out or scrolls: changes made meanwhile reach the
 * list as one notification after the last unlock.
 */
public class LockableAdapterTest {

    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        int count;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The list is never laid out here, so no view holder is created and null does no harm.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    /**
     * Only onChanged is counted. The default range callbacks do nothing, so a forwarded insert or
     * item change would not count, and the counts below show the held-back changes arriving as one
     * full change.
     */
    private static class Counter extends RecyclerView.AdapterDataObserver {
        int changes;

        @Override
        public void onChanged() {
            changes++;
        }
    }

    @Test
    public void changesWhileLockedArriveOnceAfterTheLastUnlock() {
        Rows rows = new Rows();
        LockableAdapter<RecyclerView.ViewHolder> adapter = new LockableAdapter<RecyclerView.ViewHolder>(rows);
        Counter counter = new Counter();
        adapter.registerAdapterDataObserver(counter);

        adapter.lockUpdates();
        adapter.lockUpdates();
        rows.count = 3;
        // Both notifications come while two locks are held, so neither reaches the counter yet.
        rows.notifyItemRangeInserted(0, 3);
        rows.notifyItemChanged(1);
        adapter.unlockUpdates();
        // After one of two unlocks a lock is still held, so nothing is delivered.
        assertEquals(0, counter.changes);
        adapter.unlockUpdates();
        // The last unlock delivers one onChanged for the insert and the change together, and the
        // wrapper then reports the inner adapter's three items.
        assertEquals(1, counter.changes);
        assertEquals(3, adapter.getItemCount());

        // With no lock held, a direct change reaches the observer at once, bringing the count to
        // 2.
        rows.notifyDataSetChanged();
        assertEquals(2, counter.changes);
    }

    @Test(expected = IllegalStateException.class)
    public void unlockWithoutLockFails() {
        new LockableAdapter<RecyclerView.ViewHolder>(new Rows()).unlockUpdates();
    }
}
