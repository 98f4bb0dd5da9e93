/*
 * Turns one cgi-bin response into a command result by calling the command's delegate for the
 * success, auth, folder or error outcome.
 */
package ru.pelraro.mailbox.cmd.server;

import java.net.HttpURLConnection;

import ru.pelraro.util.log.Log;

/**
 * Sorts cgi-bin answers by their status word: "OK" is success, "NoAuth" a missing or refused
 * session, "SecureFolder" a folder that needs its password; any other word or HTTP status is an
 * error.
 */
@Log.LogConfig(level = Log.Level.D, tag = "LegacyRequestHandler")
public class LegacyRequestHandler extends ServerCommandHandler {

    private static final Log LOG = Log.forClass(LegacyRequestHandler.class);

    public LegacyRequestHandler(ServerCommandBase.Response response, ServerCommandBase.CommandDelegate delegate) {
        super(response, delegate);
    }

    @Override
    CommandResult<?> createResult() {
        // A non-200 status is an error before the body is validated or read, so a 500 never
        // reaches the status word.
        if (getResponse().getStatusCode() != HttpURLConnection.HTTP_OK) {
            return getCallback().onError(getResponse());
        }
        getResponse().validate();
        // The delegate decides how the status word is taken from the body, so a command can
        // override it.
        String status = getCallback().extractStatusCode(getResponse().getBody());
        if ("OK".equals(status)) {
            return getCallback().onSuccess(getResponse());
        } else if ("NoAuth".equals(status)) {
            // The comparisons are exact and case-sensitive; a null or unknown word falls through
            // to onError.
            return getCallback().onAuthError();
        } else if ("SecureFolder".equals(status)) {
            return getCallback().onFolderError();
        }
        LOG.debug("status " + status);
        return getCallback().onError(getResponse());
    }
}
