/*
 * Runs one page of a mail search and turns the JSON reply into messages. The query starts with
 * whatever the MailboxSearch appends, followed by page, count, mobile=1 and json=Y. The reply is
 * read as a top-level array whose element 2 holds the total count at index 1 and the message rows
 * at index 2. Each row becomes a MailMessage through one shared priority parser and is tagged with
 * the account login. The rows and the total are then wrapped in an immutable SearchResult, and a
 * JSON structure error becomes a PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@UrlPath(segments = {"cgi-bin", "gosearch"})
@Log.LogConfig(level = Log.Level.I, tag = "SearchMailsRequestCommand")
public class SearchMailsRequestCommand extends PagedServerCommand {

    private static final Log log = Log.forClass(SearchMailsRequestCommand.class);
    // Field initializers run after the super constructor returns, so getParams() already yields
    // the params passed in. The login is read once per command, and a params object without a
    // profile fails during construction.
    private final String accountLogin = ((Params) getParams()).getMailboxContext().getProfile().getLogin();

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return parseResponse(response);
    }

    public SearchMailsRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @NonNull
    protected SearchResult parseResponse(Response response) throws PostExecuteException {
        try {
            JSONArray content = new JSONArray(response.getBody());
            // For a body shaped like [x, y, [z, 57, [[...],[...]]]], totalCount is 57 and two
            // messages are built.
            final JSONArray parametersArray = content.getJSONArray(2);
            // The total is read separately from the row count, so it can differ from the number of
            // messages on this page.
            final int totalCount = parametersArray.getInt(1);
            final JSONArray linesArray = parametersArray.getJSONArray(2);

            final int size = linesArray.length();
            final List<MailMessage> messages = new ArrayList<MailMessage>(size);
            // One parser instance is reused for every row of this response.
            final MailPriority.SearchPriorityParser priorityParser = new MailPriority.SearchPriorityParser();
            for (int i = 0; i < size; i++) {
                final JSONArray lineArray = linesArray.getJSONArray(i);
                MailMessage message = new MailMessage(lineArray, priorityParser);
                // Every message is stamped with the login captured when the command was built.
                message.setAccountName(accountLogin);
                messages.add(message);
            }
            return new SearchResult(messages, totalCount);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    @Override
    @NonNull
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The search criteria are appended first, then the paging values. For example, page 2 with
        // count 20 adds page=2&count=20.
        return ((Params) getParams()).getSearch().appendToUri(builder)
                .appendQueryParameter("page", String.valueOf(((Params) getParams()).getPage()))
                .appendQueryParameter("count", String.valueOf(((Params) getParams()).getCount()))
                .appendQueryParameter("mobile", String.valueOf(1))
                .appendQueryParameter("json", "Y")
                .build();
    }

    public static class Params extends MailboxParams {
        private final int mCount;
        private final int mPage;
        private final MailboxSearch mSearch;

        public Params(MailboxContext mailboxContext, int page, int count, MailboxSearch search) {
            super(mailboxContext);
            this.mCount = count;
            this.mPage = page;
            this.mSearch = search;
        }

        public int getCount() {
            return mCount;
        }

        public int getPage() {
            return mPage;
        }

        public MailboxSearch getSearch() {
            return mSearch;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (mCount != params.mCount) return false;
            if (mPage != params.mPage) return false;
            // The search is compared null-safely after count and page.
            return !(mSearch != null ? !mSearch.equals(params.mSearch) : params.mSearch != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mCount;
            result = 31 * result + mPage;
            result = 31 * result + (mSearch != null ? mSearch.hashCode() : 0);
            return result;
        }
    }

    public static class SearchResult {
        private final List<MailMessage> messages;
        private final int totalCount;

        public SearchResult(List<MailMessage> messages, int totalCount) {
            // The list is wrapped, not copied, so callers of getMessages cannot modify it.
            this.messages = Collections.unmodifiableList(messages);
            this.totalCount = totalCount;
        }

        public List<MailMessage> getMessages() {
            return messages;
        }

        public int getTotalCount() {
            return totalCount;
        }
    }
}
