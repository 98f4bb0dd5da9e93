/*
 * Sends a gzip request to the "mail_filter" path on the host configured under "push". It stores
 * the raw response body in the default shared preferences and returns an empty result. The custom
 * delegate reports status "OK" for every body. setUpSession does nothing, so no session data is
 * put on the connection.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.my.mail.R;

import java.net.URLConnection;

import ru.pelraro.mailbox.cmd.EmptyResult;

@UrlPath(value = "mail_filter")
@HostConfig(key = "push",
        defaultHost = R.string.push_default_host,
        defaultScheme = R.string.push_default_scheme)
public class PushIdCommand extends GzipServerCommand<MailboxParams, EmptyResult> {

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return storeSocialNetworksId(response);
    }

    public PushIdCommand(Context context, MailboxParams params) {
        super(context, params);
    }

    protected EmptyResult storeSocialNetworksId(Response response) throws PostExecuteException {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // commit() writes to disk synchronously on the calling thread, and its boolean result is
        // ignored here.
        sp.edit().putString("push_social_networks_and_services_id", response.getBody()).commit();
        return new EmptyResult();
    }

    @Override
    protected CommandDelegate getCustomDelegate() {
        return new DelegateBase() {
            @Override
            public String extractStatusCode(String response) {
                // The body is never examined for a status, so any response counts as "OK".
                return "OK";
            }
        };
    }

    /**
     * Left empty on purpose, so this request carries no session from the mailbox context.
     */
    @Override
    protected void setUpSession(URLConnection connection) throws BadSessionException {

    }
}
