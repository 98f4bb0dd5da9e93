/*
 * Sends the typed text as the query parameter with the account login and turns the suggestions
 * array inside the answer's body into LabeledValue items. Each item keeps the suggestion as its
 * title and its position in the answer as its index. The list is then wrapped in
 * SuggestionsResult. Params make two requests equal only for the same mailbox and the same text.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.LabeledValue;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Search suggestions for the text typed so far; answer body {"suggestions": [text, ...]}.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "search", "suggest"})
public class GetSuggestionsRequestCommand extends GzipServerCommand<GetSuggestionsRequestCommand.Params, GetSuggestionsRequestCommand.SuggestionsResult> {

    public GetSuggestionsRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("query", getParams().text)
                .build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A missing key or a non-string entry throws JSONException, which becomes
            // PostExecuteException, so a partly bad answer gives no suggestions at all.
            JSONArray array = new JSONObject(response.getBody()).getJSONObject("body").getJSONArray("suggestions");
            List<LabeledValue> suggestions = new ArrayList<LabeledValue>(array.length());
            for (int i = 0; i < array.length(); i++) {
                LabeledValue value = new LabeledValue();
                value.setTitle(array.getString(i));
                // Index follows server order: for ["mail", "maps"] the items are mail at 0 and
                // maps at 1. An empty array gives an empty list, not an error.
                value.setIndex(i);
                suggestions.add(value);
            }
            return new SuggestionsResult(suggestions);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends MailboxParams {
        private final String text;

        public Params(MailboxContext mailboxContext, String text) {
            super(mailboxContext);
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            // Null texts compare equal, and hashCode gives null 0 to match.
            return text != null ? text.equals(params.text) : params.text == null;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (text != null ? text.hashCode() : 0);
        }
    }

    public static class SuggestionsResult {
        private final List<LabeledValue> suggestions;

        public SuggestionsResult(List<LabeledValue> suggestions) {
            this.suggestions = suggestions;
        }

        public List<LabeledValue> getSuggestions() {
            return suggestions;
        }
    }
}
