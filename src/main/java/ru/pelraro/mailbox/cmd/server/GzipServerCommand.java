/*
 * Base class for server commands that ask for gzip-encoded responses. After the parent prepares
 * the connection, it adds an Accept-Encoding: gzip header.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.net.HttpURLConnection;

import ru.pelraro.HostProvider;

public abstract class GzipServerCommand<P extends MailboxParams, T> extends ServerCommandBase<P, T> {

    public GzipServerCommand(Context context, P params) {
        super(context, params);
    }

    public GzipServerCommand(Context context, P params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    @Override
    protected void onPrepareConnection(HttpURLConnection connection) throws BadSessionException
    {
        // The parent setup runs first, so the gzip header is added on top of whatever it
        // configured.
        super.onPrepareConnection(connection);
        setGzipHeader(connection);
    }

    /**
     * Subclasses can override this to change or drop the header.
     */
    protected void setGzipHeader(HttpURLConnection connection) {
        connection.addRequestProperty("Accept-Encoding", "gzip");
    }
}
