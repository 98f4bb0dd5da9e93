/*
 * A FormPostCmd narrowed to MailboxParams. Both constructors only forward their arguments, and the
 * second also forwards a HostProvider.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.HostProvider;

/**
 * A cgi-bin command that posts its @Param(method = POST) fields as a form.
 */
public abstract class BaseServerCommand<P extends MailboxParams, T> extends FormPostCmd<P, T> {

    public BaseServerCommand(Context context, P params) {
        super(context, params);
    }

    public BaseServerCommand(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }
}
