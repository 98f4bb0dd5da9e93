/*
 * Requests the abjs endpoint and reads the "AbjsHash" string from the JSON body, returning it
 * wrapped in Result. The custom delegate reports every response as "OK", so status parsing never
 * rejects a reply, and only the JSON step can fail.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

@UrlPath(path = {"cgi-bin", "abjs"})
public class AbjsCommand extends GzipServerCommand {

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return parseHash(response);
    }

    public AbjsCommand(Context context, MailboxParams params) {
        super(context, params);
    }

    // getString throws JSONException both for a malformed body and for a missing "AbjsHash" key,
    // and both are rethrown as PostExecuteException with the cause kept.
    protected Result parseHash(Response response) throws PostExecuteException {
        try {
            String hash = new JSONObject(response.getBody()).getString("AbjsHash");
            return new Result(hash);
        } catch (JSONException e) {
            throw new PostExecuteException("bad json ?", e);
        }
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // Adds nojs=1, and sends "now" as the literal text "TIMESTAMP" rather than a computed
        // time.
        return builder
                .appendQueryParameter("nojs", String.valueOf(1))
                .appendQueryParameter("now", "TIMESTAMP")
                .build();
    }

    @Override
    protected CommandDelegate getCustomDelegate() {
        return new DelegateBase() {
            @Override
            public String extractStatusCode(String response) {
                return "OK";
            }
        };
    }

    public static class Result {
        private final String hash;

        public Result(String hash) {
            this.hash = hash;
        }

        public String getHash() {
            return hash;
        }
    }
}
