/*
 * Loads the account's mail filters and turns each JSON entry into a Filter with one "from"
 * condition per sender. The answer object keeps its data under body, and the filters array is read
 * from there in order.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.content.Filter;

/**
 * Answer body: {"filters": [{"id", "from": [senders], "folder", "folder_name", "read",
 * "enabled", "order"}]}.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "filters"})
public class FiltersRequestCommand extends GzipServerCommand<MailboxParams, List<Filter>> {

    public FiltersRequestCommand(Context context, MailboxParams params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin()).build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        String login = getMailboxContext().getProfile().getLogin();
        try {
            // A missing body or filters key, like any JSON error below, ends in
            // PostExecuteException, so one bad entry fails the whole list.
            JSONArray array = new JSONObject(response.getBody()).getJSONObject("body").getJSONArray("filters");
            List<Filter> filters = new ArrayList<Filter>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // id and folder are required; when absent, folder_name defaults to an empty
                // string, read to false and enabled to true.
                Filter filter = new Filter(login, json.getString("id"), json.getLong("folder"),
                        json.optString("folder_name"), json.optBoolean("read"), json.optBoolean("enabled", true));
                // Without an order key the position in the array becomes the order index, so the
                // third entry gets 2.
                filter.setOrderIndex(json.optInt("order", i));
                ArrayList<FilterCondition> conditions = new ArrayList<FilterCondition>();
                // from is required; an empty array gives a filter with no conditions.
                JSONArray from = json.getJSONArray("from");
                for (int j = 0; j < from.length(); j++) {
                    conditions.add(new FilterCondition("from", from.getString(j), filter));
                }
                filter.setConditions(conditions);
                filters.add(filter);
            }
            return filters;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
