/*
 * Sends a user's new first and last name to the server by encoding them, plus a matching active
 * signature, into the query string of an api/v1/user/edit request authorized under TORNADO_MPOP.
 * Params carry the mailbox context and both names, and onPrepareUrl reads them to build the URL.
 * The post-execute step ignores the response content and yields an EmptyResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;

@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "user", "edit"})
public class ChangeNameCommand extends GzipServerCommand {

    public ChangeNameCommand(Context context, Params params) {
        super(context, params);
    }

    // Nothing in the response is inspected, so reaching this step is itself the result.
    protected EmptyResult buildResult(ServerCommandBase.Response response) throws ServerCommandBase.PostExecuteException {
        return new EmptyResult();
    }

    @Override
    protected Object onPostExecuteRequest(ServerCommandBase.Response response) throws ServerCommandBase.PostExecuteException {
        return buildResult(response);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws ServerCommandBase.BadSessionException {
        // Null or empty names are left out of the name object. With only the first name Anna, name
        // is {"first":"Anna"} and the single signature has sign and name both Anna with active
        // true. With neither name, name is {} and both signature fields are empty strings.
        JSONObject nameObject = new JSONObject();
        JSONArray signs = new JSONArray();
        JSONObject sign = new JSONObject();

        try {
            if (!TextUtils.isEmpty(((Params) getParams()).getFirstName())) {
                nameObject.put("first", ((Params) getParams()).getFirstName());
            }
            if (!TextUtils.isEmpty(((Params) getParams()).getLastName())) {
                nameObject.put("last", ((Params) getParams()).getLastName());
            }

            String fullName = buildFullName();
            sign.put("sign", fullName);
            sign.put("name", fullName);
            sign.put("active", true);
            signs.put(sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The email comes from the mailbox profile login, not from Params.
        builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("name", nameObject.toString())
                .appendQueryParameter("signs", signs.toString());

        return builder.build();
    }

    // Joins the non-empty names with one space. Anna and Smith give "Anna Smith", a null last name
    // gives "Anna", and two missing names give an empty string.
    private String buildFullName() {
        List<String> names = new ArrayList<String>();
        if (!TextUtils.isEmpty(((Params) getParams()).getFirstName())) {
            names.add(((Params) getParams()).getFirstName());
        }
        if (!TextUtils.isEmpty(((Params) getParams()).getLastName())) {
            names.add(((Params) getParams()).getLastName());
        }

        return TextUtils.join(" ", names);
    }

    public static class Params extends MailboxParams {

        private final String mNewFirstName;
        private final String mNewLastName;

        public Params(MailboxContext mailboxContext, String newFirstName, String newLastName) {
            super(mailboxContext);
            mNewFirstName = newFirstName;
            mNewLastName = newLastName;
        }

        public String getFirstName() {
            return mNewFirstName;
        }

        public String getLastName() {
            return mNewLastName;
        }

        /**
         * Equality compares the parent params and both names, treating null names safely. hashCode
         * mixes the same fields, so equal params hash alike.
         */
        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (mNewFirstName != null ? !mNewFirstName.equals(params.mNewFirstName) : params.mNewFirstName != null)
                return false;
            return !(mNewLastName != null ? !mNewLastName.equals(params.mNewLastName) : params.mNewLastName != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mNewFirstName != null ? mNewFirstName.hashCode() : 0);
            result = 31 * result + (mNewLastName != null ? mNewLastName.hashCode() : 0);
            return result;
        }
    }
}
