/*
 * Sends the cloud file's download link with the account login and reads the url from the body
 * object of the answer. The result pairs that url with the same AttachCloud from the params, so
 * the caller gets both back together without keeping its own reference.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks where a cloud file is downloaded from; the answer body {"url": ...} gives the scheme, host
 * and path that the file's download link is appended to.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "cloud", "url"})
public class GetCloudAttachUrlCommand extends GzipServerCommand<GetCloudAttachUrlCommand.Params, GetCloudAttachUrlCommand.AttachUrlResult> {

    public GetCloudAttachUrlCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // Uri.Builder escapes the download link as a query value.
        return builder
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("link", getParams().attachCloud.getDownloadLink())
                .build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A missing body or url key turns into PostExecuteException rather than an empty url.
            String url = new JSONObject(response.getBody()).getJSONObject("body").getString("url");
            return new AttachUrlResult(url, getParams().attachCloud);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends MailboxParams {
        private final AttachCloud attachCloud;

        public Params(MailboxContext mailboxContext, AttachCloud attachCloud) {
            super(mailboxContext);
            this.attachCloud = attachCloud;
        }

        @Override
        public boolean equals(Object o) {
            // Two requests match only for the same mailbox and an equal AttachCloud, and hashCode
            // mixes the same two parts.
            return super.equals(o) && attachCloud.equals(((Params) o).attachCloud);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + attachCloud.hashCode();
        }
    }

    // Holds the server url and the attachment it was asked for; both are set once in the
    // constructor.
    public static class AttachUrlResult {
        private final String url;
        private final AttachCloud attachCloud;

        public AttachUrlResult(String url, AttachCloud attachCloud) {
            this.url = url;
            this.attachCloud = attachCloud;
        }

        public String getUrl() {
            return url;
        }

        public AttachCloud getAttachCloud() {
            return attachCloud;
        }
    }
}
