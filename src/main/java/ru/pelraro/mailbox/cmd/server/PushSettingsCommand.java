/*
 * Uploads push settings in one POST. The host and scheme come from the "push" HostConfig, falling
 * back to resource defaults, and the path is mail_filter. The form body is written in
 * onPrepareConnection, before the base class reads the answer. setUpSession is empty, so no
 * account session is attached, and the answer always becomes an EmptyResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.my.mail.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.MultiAccountSettings;

/**
 * Posts the push settings of every account to the push host as the form field "settings" (a JSON
 * array; each entry carries its account's own cookie, so the request has no session of its own).
 */
@Authorization(api = Authorization.Api.TORNADO)
@UrlPath(value = "mail_filter")
@HostConfig(key = "push",
        defaultHost = R.string.push_default_host,
        defaultScheme = R.string.push_default_scheme)
@Log.LogConfig(level = Log.Level.D, tag = "PushSettingsCommand")
public class PushSettingsCommand extends ServerCommandBase<MultiAccountSettings, EmptyResult> {

    private static final Log LOG = Log.forClass(PushSettingsCommand.class);

    public PushSettingsCommand(Context context, MultiAccountSettings settings) {
        super(context, settings);
    }

    /**
     * Left empty so the base signer adds no token header; that also means no token lookup and no
     * BadSessionException at this step.
     */
    @Override
    protected void setUpSession(URLConnection connection) throws BadSessionException {
    }

    @Override
    protected void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
        // The value is getParams().toString(); UrlEncodedFormEntity writes it as settings=<value>,
        // URL-encoded in UTF-8.
        List<NameValuePair> form = Collections.<NameValuePair>singletonList(new BasicNameValuePair("settings", getParams().toString()));
        OutputStream out = null;
        try {
            // The method and doOutput must be set before getOutputStream, which opens the
            // connection.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            out = connection.getOutputStream();
            new UrlEncodedFormEntity(form, "UTF-8").writeTo(out);
        } catch (IOException e) {
            // A write failure is only logged; onExecute still goes on to read the response.
            LOG.errorWithThrowable("cannot write settings", e);
        } finally {
            // Closing the stream finishes the body before onExecute asks for the response code.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return new EmptyResult();
    }
}
