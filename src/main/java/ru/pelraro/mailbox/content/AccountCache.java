/*
 * Caches mailbox profiles by string key and notifies the observable after each change: put reports
 * the profile's URI as changed, remove reports it as invalidated, and clear invalidates the
 * keyless profile URI.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.impl.ResourceObservable;
import ru.pelraro.mailbox.content.impl.SimpleCacheImpl;

public class AccountCache extends SimpleCacheImpl<MailboxProfile, String> {
    public AccountCache(ResourceObservable observable) {
        super(null, observable);
    }

    @Override
    public void put(String key, MailboxProfile value) {
        super.put(key, value);
        notifyResourceChanged(MailboxProfile.getContentUri(key));
    }

    @Override
    public void remove(String key) {
        super.remove(key);
        notifyResourceInvalidated(MailboxProfile.getContentUri(key));
    }

    @Override
    public void clear() {
        super.clear();
        notifyResourceInvalidated(MailboxProfile.getContentUri());
    }

    public List<MailboxProfile> getAll() {
        Map<String, MailboxProfile> items = getItems();
        // Copies the values into a new list because Collections.sort needs a List; each call
        // returns a fresh list sorted by MailboxProfile's natural ordering.
        List<MailboxProfile> profiles = new ArrayList<MailboxProfile>(items.values());
        Collections.sort(profiles);
        return profiles;
    }
}
