/*
 * Sends a new filter to the server as a JSON query parameter and reads back its id. onPrepareUrl
 * puts the login and the JSON from Params.buildFilter into the URL. An OK answer is parsed into a
 * FilterIdResult from body.id. An error answer goes through a custom delegate that turns an
 * "over_limit" body into a DataResult and leaves every other error to the base handling. Params
 * also carries an optional filter id, which is null with the two-argument constructor and takes
 * part in equality.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Adds a filter: messages from the given senders go to a folder and may be marked read. The
 * answer body holds the new filter's id; a full filter list answers status 400 with body
 * "over_limit", which gives DataResult("over_limit").
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "filters", "add"})
@Log.LogConfig(level = Log.Level.D, tag = "AddFilterCommand")
public class AddFilterCommand extends GzipServerCommand<AddFilterCommand.Params, AddFilterCommand.FilterIdResult> {

    private static final Log LOG = Log.forClass(AddFilterCommand.class);

    public AddFilterCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The whole filter goes into the URL query as the string form of the JSON object, not into
        // a request body.
        return builder
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("filter", getParams().buildFilter().toString())
                .build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // A missing "body" or "id", or an answer that is not JSON, throws JSONException, which
            // is rethrown as PostExecuteException.
            return new FilterIdResult(new JSONObject(response.getBody()).getJSONObject("body").getString("id"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    @Override
    protected CommandDelegate getCustomDelegate() {
        return new DelegateBase() {
            @Override
            CommandResult<?> onError(Response response) {
                try {
                    // optString gives "" when "body" is missing, so only the exact string
                    // "over_limit" matches; any other body falls through.
                    if ("over_limit".equals(new JSONObject(response.getBody()).optString("body"))) {
                        return new CommandResult.DataResult<String>("over_limit");
                    }
                } catch (JSONException e) {
                    // An error body that is not JSON is only logged, and the base handler then
                    // decides the result.
                    LOG.warn("error answer is not json");
                }
                return super.onError(response);
            }
        };
    }

    public static class Params extends MailboxParams {
        private final FilterParameters parameters;
        private final String filterId;

        public Params(MailboxContext mailboxContext, FilterParameters parameters) {
            // filterId is null here, so getFilterId returns null for Params built this way.
            this(mailboxContext, parameters, null);
        }

        public Params(MailboxContext mailboxContext, FilterParameters parameters, String filterId) {
            super(mailboxContext);
            this.parameters = parameters;
            this.filterId = filterId;
        }

        public String getFilterId() {
            return filterId;
        }

        /**
         * {"from": [senders], "folder": target folder id, "read": mark read, "enabled": true,
         * "apply": [folders whose present messages the filter is applied to]}.
         */
        protected JSONObject buildFilter() {
            JSONObject filter = new JSONObject();
            try {
                // getNames becomes the "from" sender array and getIds becomes the "apply" array.
                filter.put("from", new JSONArray(parameters.getNames()));
                // FilterParameters carries the target folder id under the name dateLimit.
                filter.put("folder", parameters.getFolderId());
                filter.put("read", parameters.isMarkAsRead());
                // Every filter sent by this command is created enabled.
                filter.put("enabled", true);
                filter.put("apply", new JSONArray(parameters.getIds()));
            } catch (JSONException e) {
                // Keys put before the failure stay in the object, so a partly filled filter is
                // returned rather than null.
                LOG.errorWithThrowable("cannot build filter", e);
            }
            return filter;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            // After the base fields, the parameters and the filter id are compared null-safely.
            return (parameters != null ? parameters.equals(params.parameters) : params.parameters == null)
                    && (filterId != null ? filterId.equals(params.filterId) : params.filterId == null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
            result = 31 * result + (filterId != null ? filterId.hashCode() : 0);
            return result;
        }
    }

    public static class FilterIdResult {
        private final String id;

        public FilterIdResult(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
