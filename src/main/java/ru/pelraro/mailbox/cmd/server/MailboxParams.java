/*
 * Holds the MailboxContext a server command runs against, and compares params by that context
 * alone.
 */
package ru.pelraro.mailbox.cmd.server;

import ru.pelraro.mailbox.content.MailboxContext;

public class MailboxParams {

    private final MailboxContext mMailboxContext;

    public MailboxParams(MailboxContext mMailboxContext) {
        this.mMailboxContext = mMailboxContext;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals a plain MailboxParams, even
        // with the same context.
        if (o == null || getClass() != o.getClass()) return false;

        final MailboxParams that = (MailboxParams) o;

        return mMailboxContext != null ? mMailboxContext.equals(that.mMailboxContext)
                : that.mMailboxContext == null;
    }

    @Override
    public int hashCode() {
        // A null context hashes to 0, which matches equals treating two null contexts as equal.
        return mMailboxContext != null ? mMailboxContext.hashCode() : 0;
    }
}
