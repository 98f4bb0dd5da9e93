/*
 * Refreshes a letter's linked-file records from the server. The URL carries the login and the
 * group id. Each entry of the answer's links array becomes an AttachLink, and every link in Params
 * with the same full name takes its values through updateAttachLink. The result wraps the Params'
 * links, so links absent from the answer stay as they were.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads file id, size, preview and download link of a letter's linked files (one group); answer
 * body {"links": [{"file_id", "name", "size", "static_file", "download_link"}]}. Each link of the
 * letter is updated from the entry of the same name.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "attachlinks"})
public class AttachLinkLoadCommand extends GzipServerCommand<AttachLinkLoadCommand.Params, AttachLinkLoadCommand.LinkLoadResult> {

    public AttachLinkLoadCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("group", getParams().groupId)
                .build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            JSONArray array = new JSONObject(response.getBody()).getJSONObject("body").getJSONArray("links");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // static_file may be absent and then becomes null. The other four fields are
                // required, and a missing one throws JSONException, which ends as
                // PostExecuteException.
                AttachLink loaded = new AttachLink(json.getLong("file_id"), json.getString("name"), json.getLong("size"),
                        json.optString("static_file", null), json.getString("download_link"));
                // Links are matched by full name, not by file id, so two links with the same name
                // both receive the same values.
                for (AttachLink link : getParams().links) {
                    if (link.getFullName().equals(loaded.getFullName())) {
                        link.updateAttachLink(loaded);
                    }
                }
            }
            // The Params' own collection is returned, and its AttachLink objects were changed in
            // place above.
            return new LinkLoadResult(getParams().links);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends MailboxParams {
        private final Collection<AttachLink> links;
        private final String groupId;

        public Params(MailboxContext mailboxContext, Collection<AttachLink> links, String groupId) {
            super(mailboxContext);
            // The copy is shallow: the list is new but its AttachLink objects are the caller's, so
            // the in-place updates are also seen through the caller's references.
            this.links = new ArrayList<AttachLink>(links);
            this.groupId = groupId;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            // Beyond the base fields, the links must be equal in the same order and the group id
            // must be equal, compared null-safely.
            return links.equals(params.links) && (groupId != null ? groupId.equals(params.groupId) : params.groupId == null);
        }

        @Override
        public int hashCode() {
            // This gives the same value as combining base hash, links and group id step by step
            // with factor 31.
            return 31 * (31 * super.hashCode() + links.hashCode()) + (groupId != null ? groupId.hashCode() : 0);
        }
    }

    public static class LinkLoadResult {
        private final Collection<AttachLink> links;

        public LinkLoadResult(Collection<AttachLink> links) {
            this.links = links;
        }

        public Collection<AttachLink> getLinks() {
            return links;
        }
    }
}
