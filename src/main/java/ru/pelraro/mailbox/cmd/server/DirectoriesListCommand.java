/*
 * Fetches the folder list from cgi-bin/checknew with the force and mobile flags set. The ninth
 * element of the JSON array response is read as a list of folder arrays. Each folder becomes a
 * MailBoxFolder tagged with the account login and its position, the folder with id 500003 is
 * dropped, and the rest are appended to a shared synchronized list. The caller gets a read-only
 * view of that list.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@UrlPath(value = {"cgi-bin", "checknew"})
@Log.LogConfig(level = Log.Level.I, tag = "DirectoriesListRequest")
public class DirectoriesListCommand extends GzipServerCommand {
    private static final Log LOG = Log.forClass(DirectoriesListCommand.class);
    // This list is never cleared, so each call to parseResponse appends again.
    private final List<MailBoxFolder> folders = Collections.synchronizedList(new ArrayList<MailBoxFolder>());
    // Field initializers run after the super constructor returns, so getParams must already return
    // the MailboxParams passed in.
    private final String accountLogin = ((MailboxParams) getParams()).getMailboxContext().getProfile().getLogin();

    public DirectoriesListCommand(Context context, MailboxParams params) {
        super(context, params);
    }

    private List<MailBoxFolder> getFolders() {
        return folders;
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return parseResponse(response);
    }

    protected FoldersResult parseResponse(Response response) throws PostExecuteException {
        String res = response.getBody();
        try {
            // For a body such as [a,b,c,d,e,f,g,h,[[...],[...]]], index 8 is the folder array. A
            // shorter array, or a non-array at that index, throws JSONException.
            JSONArray foldersArray = new JSONArray(res).getJSONArray(8);
            int size = foldersArray.length();
            Vector<MailBoxFolder> published = new Vector<MailBoxFolder>();
            for (int f = 0; f < size; f++) {
                JSONArray folder = foldersArray.getJSONArray(f);
                MailBoxFolder folderItem = new MailBoxFolder(folder);
                folderItem.setAccountName(accountLogin);
                // The index is the position in the server array and is taken before filtering, so
                // a skipped folder leaves a gap. For example, if folder 1 is dropped, the next
                // kept folder still has index 2.
                folderItem.setIndex(f);

                long id = folderItem.getId();
                // the folder with id 500003 is left out of the list
                if (id != 500003L) {
                    published.addElement(folderItem);
                }
            }
            getFolders().addAll(published);

            // unmodifiableList is a view rather than a copy, so later appends to the live list
            // show through the returned result.
            return new FoldersResult(getFolders());
        } catch (JSONException e) {
            throw new PostExecuteException();
        }

    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder
                .appendQueryParameter("force", String.valueOf(1))
                .appendQueryParameter("mobile", String.valueOf(1))
                .build();
    }

    public static class FoldersResult {
        private final List<MailBoxFolder> folders;

        public FoldersResult(List<MailBoxFolder> folders) {
            this.folders = Collections.unmodifiableList(folders);
        }

        public List<MailBoxFolder> getFolders() {
            return folders;
        }
    }
}
