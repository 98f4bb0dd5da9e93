/*
 * Maps a server response to a CommandResult, first by HTTP status and then by a status code the
 * delegate pulls from the body. A non-200 HTTP status goes to onError. Inside a 200 response, code
 * 200 goes to onSuccess and 403 is split by the JSON "body" field. Any other code goes to onError.
 */
package ru.pelraro.mailbox.cmd.server;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "TornadoResponseProcessor")
public class TornadoResponseProcessor extends ServerCommandHandler {

    private static final Log LOG = Log.forClass(TornadoResponseProcessor.class);

    TornadoResponseProcessor(ServerCommandBase.Response response, ServerCommandBase.CommandDelegate callback) {
        super(response, callback);
    }

    @Override
    CommandResult<?> createResult() {
        CommandResult<?> result;
        if (getResponse().getStatusCode() != HttpURLConnection.HTTP_OK) {
            result = getCallback().onError(getResponse());
        } else {
            getResponse().validate();
            // The delegate's code string is parsed as a decimal integer and compared with HTTP
            // constants; for example, "403" takes the forbidden branch.
            switch (Integer.parseInt(getCallback().extractStatusCode(getResponse().getBody()))) {
                case HttpURLConnection.HTTP_OK:
                    result = (getCallback().onSuccess(getResponse()));
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    String stat = extractBody();
                    // "folder" maps to a folder error, and "user" or "token" map to an auth error.
                    // Any other value, including the "" returned for an unreadable body, maps to a
                    // generic error.
                    if (stat.equals("folder")) {
                        result = getCallback().onFolderError();
                    } else if (stat.equals("user") || "token".equals(stat)) {
                        result = getCallback().onAuthError();
                    } else {
                        result = getCallback().onError(getResponse());
                    }
                    break;
                default:
                    result = getCallback().onError(getResponse());
                    break;
            }
        }
        return result;
    }

    /**
     * Returns "" when the body is not a JSON object or has no "body" string, so callers always get
     * a non-null value.
     */
    private String extractBody() {
        String ret = "";
        try {
            JSONObject json = new JSONObject(getResponse().getBody());
            ret = json.getString("body");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

}
