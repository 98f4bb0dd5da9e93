/*
 * Fetches the user record from api/v1/user, passing the login as "email". It copies the server's
 * first and last name into the Android account's user data and returns an EmptyResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Asks the server for the account's user data; an answer that refuses the session shows the
 * account is no longer signed in.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "user"})
public class RefreshUserDataCommand extends GzipServerCommand<MailboxParams, EmptyResult> {

    public RefreshUserDataCommand(Context context, MailboxParams params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin()).build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        // The names kept on the server are the ones the account screens show.
        try {
            // Expects {"body": {"name": {...}}}; if "body" or "name" is missing, the JSONException
            // fails the command.
            JSONObject name = new JSONObject(response.getBody()).getJSONObject("body").getJSONObject("name");
            // The type literal is the same one ServerCommandBase uses for its token lookup, so the
            // names land on the account whose token signed this request.
            Account account = new Account(getMailboxContext().getProfile().getLogin(), "com.my.mail");
            // The fallback is null, so a missing "first" or "last" key stores null rather than a
            // string.
            AccountManager.get(getContext()).setUserData(account, MailboxProfile.ACCOUNT_KEY_FIRST_NAME, name.optString("first", null));
            AccountManager.get(getContext()).setUserData(account, MailboxProfile.ACCOUNT_KEY_LAST_NAME, name.optString("last", null));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
        return new EmptyResult();
    }
}
