/*
 * Sends an edited mail filter to the filters edit endpoint, reusing AddFilterCommand's request
 * building and adding the filter id to the JSON body. Its response processor gives a body status
 * of 400 inside an HTTP 200 reply special handling and leaves every other case to the default
 * processing.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;

@UrlPath({"api", "v1", "filters", "edit"})
public class UpdateFilterCommand extends  AddFilterCommand{


    public UpdateFilterCommand(Context context, UpdateFilterCommand.Params params) {
        super(context, params);
    }

    @Override
    ServerCommandHandler getResponseProcessor(Response response, Authorization.AuthStrategy authStrategy, CommandDelegate callback) {
        return new TornadoResponseProcessor(response, callback) {
            @Override
            CommandResult<?> createResult() {
                if (getResponse().getStatusCode() == HttpURLConnection.HTTP_OK) {
                    getResponse().validate();
                    // Example: an HTTP 200 reply whose body status is "400" yields an empty
                    // DataResult instead of the default result. parseInt throws
                    // NumberFormatException if the extracted status is not an integer.
                    if (Integer.parseInt(getCallback().extractStatusCode(getResponse().getBody())) == HttpURLConnection.HTTP_BAD_REQUEST) {
                        return new CommandResult.DataResult<>();
                    }
                }
                return super.createResult();
            }
        };

    }

    public static class Params extends AddFilterCommand.Params {

        public Params(MailboxContext mailboxContext, FilterParameters parameters) {
            super(mailboxContext, parameters);
        }
        public Params(MailboxContext mailboxContext, FilterParameters parameters, String filterId) {
            super(mailboxContext, parameters, filterId);
        }

        @Override
        protected JSONObject buildFilter() {
            JSONObject jsonObject = super.buildFilter();
            try {
                // If getFilterId() returns null, org.json's put removes the "id" key; any
                // JSONException is caught and the object is returned without the id.
                jsonObject.put("id", getFilterId());
            } catch (JSONException e) {
            }
            return jsonObject;
        }
    }
}
