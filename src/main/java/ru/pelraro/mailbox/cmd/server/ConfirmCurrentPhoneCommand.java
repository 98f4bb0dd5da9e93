/*
 * Confirms the account's current phone on the confirm-current path, using TORNADO_MPOP
 * authorization. Parsing is inherited from RemoveMobileCommand, so a success body yields
 * RegTokenData. The URL carries the same email and lang parameters that the parent adds. The
 * response processor adds a single case: a body status of 403 whose "body" equals "user" maps to
 * an account-not-found error.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(value = {"api", "v1", "user", "mobile", "phone", "change", "confirm-current"})
public class ConfirmCurrentPhoneCommand extends RemoveMobileCommand {

    public ConfirmCurrentPhoneCommand(Context context, MailboxParams params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws ServerCommandBase.BadSessionException {
        return builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("lang", String.valueOf(getContext().getResources().getConfiguration().locale))
                .build();
    }

    @Override
    ServerCommandHandler getResponseProcessor(ServerCommandBase.Response response, Authorization.AuthStrategy strategy, ServerCommandBase.CommandDelegate delegate)  {
        return new TornadoResponseProcessor2(response, delegate) {
            @Override
            CommandResult<?> processStatusCode(int statusCode) {
                try {
                    // Thanks to && short-circuiting, the body is parsed only when the status is
                    // 403. A body that is not JSON, or lacks "body", throws JSONException and ends
                    // in the default mapping.
                    if(statusCode == HttpURLConnection.HTTP_FORBIDDEN && new JSONObject(getResponse().getBody()).getString("body").equals("user")) {
                        return errorResult("account not found", R.string.change_phone_user_not_found);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Every status other than the user case, including 403 with any other body, keeps
                // the Tornado mapping.
                return super.processStatusCode(statusCode);
            }
        };
    }

}
