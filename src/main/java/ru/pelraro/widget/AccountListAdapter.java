/*
 * Wraps a list adapter and exposes the auth callback held by it, so the wrapped adapter must be a
 * MailServiceAdapter.
 */
package ru.pelraro.widget;

import android.widget.ListAdapter;

import ru.pelraro.auth.AuthResultCallback;
import ru.pelraro.filemanager.widget.AdapterWrapper;

class AccountListAdapter extends AdapterWrapper<ListAdapter> {
    private final MailServiceAdapter adapter;

    public AccountListAdapter(ListAdapter listAdapter) {
        super(listAdapter);
        // The cast throws ClassCastException if any other ListAdapter is passed.
        adapter = (MailServiceAdapter) listAdapter;
    }

    AuthResultCallback getAuthService() {
        return adapter.getAuthService();
    }
}
