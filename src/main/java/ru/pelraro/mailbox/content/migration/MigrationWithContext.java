/*
 * Stores the Context given at construction and exposes it to subclasses through getContext. It
 * declares no migrate method itself.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;

/**
 * Base of the steps that also change preferences, accounts or sync settings.
 */
public abstract class MigrationWithContext {

    private final Context mContext;

    protected MigrationWithContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
