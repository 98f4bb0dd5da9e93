/*
 * Loads one page of a folder's message list together with the account's folders. onPrepareUrl
 * takes folder, offset and limit from Params. onPostExecuteRequest parses the JSON answer into
 * MailMessage and MailBoxFolder objects stamped with the account login. StatusResult then hands
 * those objects out as read-only lists. A folder error is mapped by the custom delegate to the
 * folder that was requested.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

/**
 * One page of a folder's message list, newest first, together with the account's folders and
 * their counts. Answer data: {"Messages": [message line, ...], "Folders": [folder object, ...]}.
 */
@Authorization(api = Authorization.Api.LEGACY_MPOP)
@UrlPath(segments = {"cgi-bin", "msglist"})
@Log.LogConfig(level = Log.Level.D, tag = "MessagesStatusCommand")
public class MessagesStatusCommand extends GzipServerCommand<MessagesStatusCommand.Params, MessagesStatusCommand.StatusResult> {

    private static final Log LOG = Log.forClass(MessagesStatusCommand.class);

    public MessagesStatusCommand(Context context, Params params, RequestInitiator initiator) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // limit carries pageSize. For example, offset 40 with pageSize 20 asks for the 21 messages
        // after the first 40, that is items 41 to 60. mobile=1 and json=Y are always sent.
        return builder
                .appendQueryParameter("folder", String.valueOf(getParams().folderId))
                .appendQueryParameter("offset", String.valueOf(getParams().offset))
                .appendQueryParameter("limit", String.valueOf(getParams().pageSize))
                .appendQueryParameter("mobile", String.valueOf(1))
                .appendQueryParameter("json", "Y")
                .build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        // The login is read once and then set on every message and folder, tying them all to this
        // account.
        String login = getMailboxContext().getProfile().getLogin();
        try {
            // The body is a JSON array with the data object at index 2; LegacyCommandDelegate
            // reads the status word from index 1 of such an array. A shorter array, or something
            // other than an object at index 2, raises JSONException.
            JSONObject data = new JSONArray(response.getBody()).getJSONObject(2);
            JSONArray lines = data.getJSONArray("Messages");
            List<MailMessage> messages = new ArrayList<MailMessage>(lines.length());
            // One priority parser is shared by every line of the page.
            MailPriority.MailsListPriorityParser priorityParser = new MailPriority.MailsListPriorityParser();
            for (int i = 0; i < lines.length(); i++) {
                // Each message arrives as a JSON array (a line), not as an object.
                MailMessage message = new MailMessage(lines.getJSONArray(i), priorityParser);
                message.setAccountName(login);
                messages.add(message);
            }
            JSONArray foldersArray = data.getJSONArray("Folders");
            List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>(foldersArray.length());
            for (int i = 0; i < foldersArray.length(); i++) {
                MailBoxFolder folder = new MailBoxFolder(foldersArray.getJSONObject(i));
                folder.setAccountName(login);
                // The index records the folder's position in the answer (first folder 0, second
                // 1), which keeps the server's order.
                folder.setIndex(i);
                folders.add(folder);
            }
            return new StatusResult(messages, folders);
        } catch (JSONException e) {
            // Any missing key or wrong type fails the whole page, not just one message;
            // DelegateBase.onSuccess turns this into a DataResult.
            throw new PostExecuteException(e);
        }
    }

    /**
     * A locked folder is reported as the folder asked for.
     */
    @Override
    protected CommandDelegate getCustomDelegate() {
        // Only onFolderError is overridden. DelegateBase's version reports
        // getMailboxContext().getFolderId(), which need not be the folder this page asked for.
        return new DelegateBase() {
            @Override
            CommandResult<?> onFolderError() {
                return new CommandResult.FolderAccessDenied(getParams().folderId);
            }
        };
    }

    // equals and hashCode cover all four fields, so two requests differing only in offset are
    // unequal.
    public static class Params extends MailboxParams {
        private final int pageSize;
        private final int offset;
        private final long folderId;
        private final int messagesPerPage;

        public Params(MailboxContext mailboxContext, int pageSize, int offset, long folderId, int messagesPerPage) {
            super(mailboxContext);
            this.pageSize = pageSize;
            this.offset = offset;
            this.folderId = folderId;
            this.messagesPerPage = messagesPerPage;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return pageSize == params.pageSize && offset == params.offset && folderId == params.folderId
                    && messagesPerPage == params.messagesPerPage;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + pageSize;
            result = 31 * result + offset;
            // Folds the high and low 32 bits of the long id together, as Long.hashCode does.
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            result = 31 * result + messagesPerPage;
            return result;
        }
    }

    public static class StatusResult {
        private final List<MailMessage> messages;
        private final List<MailBoxFolder> folders;

        public StatusResult(List<MailMessage> messages, List<MailBoxFolder> folders) {
            // Collections.unmodifiableList wraps the given lists without copying them; callers can
            // read the lists but cannot change them.
            this.messages = Collections.unmodifiableList(messages);
            this.folders = Collections.unmodifiableList(folders);
        }

        public List<MailMessage> getMessages() {
            return messages;
        }

        public List<MailBoxFolder> getFolders() {
            return folders;
        }
    }
}
