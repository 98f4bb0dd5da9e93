/*
 * Posts a send-mail form to cgi-bin/sentmsg in ajax mode and reads the JSON array the server
 * returns. Only the object at index 2 is examined. A nonzero ShowSecurityImage becomes a no-auth
 * payload result, a non-empty Error becomes a wrapped error string, and anything else succeeds
 * with createResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.util.log.Log;

@Authorization(api = Authorization.Api.LEGACY_MPOP)
@UrlPath({"cgi-bin", "sentmsg"})
@Log.LogConfig(level = Log.Level.I, tag = "SendMessage")
public class SendMessageCommand extends FormPostCmd<SendMailParameters, EmptyResult> {

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return createResult(response);
    }

    private static final Log LOG = Log.forClass(SendMessageCommand.class);

    public SendMessageCommand(Context context, SendMailParameters params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // Both flags are set to 1 so the server answers in its ajax mode, whose reply onSuccess
        // parses as a JSON array.
        return builder.appendQueryParameter("ajaxmode", "1").appendQueryParameter("ajax_call", "1").build();
    }


    @Override
    protected CommandDelegate getCustomDelegate() {
        return new DelegateBase() {
            @Override
            CommandResult<?> onSuccess(Response response) {
                CommandResult<?> result;
                try {
                    // A body that is not a JSON array, or one with no object at index 2, throws
                    // JSONException, which is caught below.
                    JSONObject parameters = (new JSONArray(response.getBody())).getJSONObject(2);
                    // Checked before Error, so a security-image demand wins even when an error
                    // text is also present.
                    if (parameters.has("ShowSecurityImage") && parameters.getInt("ShowSecurityImage") != 0) {
                        result = new CommandResult.PayloadResult(getNoAuthInfo());
                    } else if (parameters.has("Error") && !TextUtils.isEmpty(parameters.getString("Error"))) {
                        result = new CommandResult.WrappedResult<>(parameters.getString("Error"));
                    } else {
                        result = new CommandResult.OptionalDataResult<>(createResult(response));
                    }
                } catch (PostExecuteException e) {
                    result = new CommandResult.DataResult<>(e);
                } catch (JSONException e) {
                    result = new CommandResult.DataResult<>(e);
                }
                return result;
            }
        };
    }

    // A hook shared by onPostExecuteRequest and onSuccess. The base version ignores the response
    // and returns an EmptyResult.
    protected EmptyResult createResult(Response response) throws PostExecuteException {
        return new EmptyResult();
    }
}
