/*
 * Fetches address-book suggestions for a session and turns the reply, a JSON array of strings,
 * into FilterData entries. onPrepareUrl adds fixed query flags and the session id from Params. The
 * inherited request flow then runs the call and passes the response through onPostExecuteRequest
 * to parseResponse. The custom delegate reports every reply as "OK", so parsing is reached
 * whatever the body holds, and a malformed body yields a partial or empty list instead of an
 * exception.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.fragments.mailbox.FilterData;
import ru.pelraro.mailbox.content.MailboxContext;

@UrlPath(value = {"cgi-bin", "abjs"})
public class SearchPeopleCommand extends PagedServerCommand<SearchPeopleCommand.Params, SearchPeopleCommand.SearchResult, ServerCommandBase.PostExecuteException> {

    public static class Params extends MailboxParams {
        /**
         * Sent as the "id" query parameter and part of equality, so requests that differ only by
         * session are not equal.
         */
        private final String mSessionId;

        public Params(MailboxContext mailboxContext, String sessionId) {
            super(mailboxContext);
            mSessionId = sessionId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            // Null-safe comparison: two null session ids count as equal.
            if (mSessionId != null ? !mSessionId.equals(params.mSessionId) : params.mSessionId != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // A null session id contributes 0, which keeps hashing consistent with equals.
            result = 31 * result + (mSessionId != null ? mSessionId.hashCode() : 0);
            return result;
        }
    }

    @Override
    protected SearchResult onPostExecuteRequest(Response response) throws PostExecuteException {
        return parseResponse(response);
    }

    public static class SearchResult {
        private final List<FilterData> items;

        public SearchResult(List<FilterData> items) {
            // A read-only view over the given list; parseResponse keeps no other reference to it.
            this.items = Collections.unmodifiableList(items);
        }

        public List<FilterData> getItems() {
            return items;
        }
    }

    public SearchPeopleCommand(Context context, Params params) {
        super(context, params);
    }

    // Entries are either a bare address or of the form "Name <address>".
    protected SearchResult parseResponse(Response response) {
        // Created outside the try so entries parsed before a JSONException are still returned.
        List<FilterData> lst = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(response.getBody());

            for (int i = 0; i < array.length(); ++i) {
                String item = array.get(i).toString();
                FilterData data = new FilterData();
                if (item.contains("<")) {
                    data.setDisplayName(item.substring(0, item.indexOf("<")).trim());
                    data.setEmailAddress(item.substring(item.indexOf("<") + 1, item.length() - 1).trim());
                } else {
                    // Without "<" the whole entry becomes the name and the address stays empty.
                    data.setDisplayName(item);
                    data.setEmailAddress("");
                }
                // A literal "null" address, as in "Bob <null>", is normalised to empty.
                if (data.getEmailAddress().equals("null")) {
                    data.setEmailAddress("");
                }
                lst.add(data);
            }
        } catch (JSONException e) {
            // The error is only printed, and the list keeps whatever was parsed so far.
            e.printStackTrace();
        }

        return new SearchResult(lst);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder
                .appendQueryParameter("nojs", String.valueOf(1))
                .appendQueryParameter("show_version", String.valueOf(0))
                .appendQueryParameter("id", getParams().mSessionId)
                .build();
    }

    @Override
    protected CommandDelegate getCustomDelegate() {
        // The response carries no status, so it is always treated as successful.
        return new DelegateBase() {

            @Override
            public String extractStatusCode(String response) {
                // The body is a bare JSON array with no status field, so a fixed code is returned.
                return "OK";
            }
        };
    }

}
