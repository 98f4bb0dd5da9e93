/*
 * Accumulates changes per folder, creating a zero counter on the first change; readers get the
 * live map.
 */
package ru.pelraro.mailbox.cmd;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-folder deltas of the message and unread counts, keyed by folder id.
 */
public class FolderCounters {

    private final Map<Long, Counter> counts = new HashMap<Long, Counter>();

    /**
     * Returns the map itself, so later changes show through it.
     */
    public Map<Long, Counter> getCounts() {
        return counts;
    }

    public void changeUnreadCount(long folderId, int delta) {
        // Deltas add up and may be negative: two calls with -1 leave -2.
        getCounter(folderId).unreadCount += delta;
    }

    public void changeMessageCount(long folderId, int delta) {
        getCounter(folderId).messagesCount += delta;
    }

    private Counter getCounter(long folderId) {
        // The counter is created and stored on first use, so both change methods update the same
        // one.
        Counter counter = counts.get(folderId);
        if (counter == null) {
            counter = new Counter();
            counts.put(folderId, counter);
        }
        return counter;
    }

    public static class Counter {
        private int messagesCount;
        private int unreadCount;

        public int getMessagesCount() {
            return messagesCount;
        }

        public int getUnreadCount() {
            return unreadCount;
        }
    }
}
