/*
 * Sends the confirmation code for a new phone using DeleteAccountConfirmCommand's params and
 * request, and reads the answer differently: the body string becomes the Result.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms the new phone with its code; the answer body is the phone now on the account.
 */
@UrlPath(segments = {"api", "v1", "user", "mobile", "phone", "change", "confirm"})
public class ChangePhoneConfirmCommand extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, ChangePhoneConfirmCommand.Result> {

    public ChangePhoneConfirmCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // getString reads "body" as a string; a missing key or an answer that is not JSON
            // becomes PostExecuteException.
            return new Result(new JSONObject(response.getBody()).getString("body"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Result {
        private final String phone;

        public Result(String phone) {
            this.phone = phone;
        }

        /**
         * Returns the phone read from the answer body.
         */
        public String getValue() {
            return phone;
        }
    }
}
