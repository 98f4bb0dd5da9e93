/*
 * Sends a sharing invitation for a letter to a list of contacts through an authorized API
 * endpoint. All input travels as query parameters built in onPrepareUrl: the profile login, a JSON
 * array built from the contacts, the current locale and a template name that defaults to "invite".
 * The reply body is never read. createResult returns an empty CommandResult, and it is a protected
 * hook that a subclass can replace.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;

@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(value = {"api", "v1", "invites", "letter"})
public class ShareMailCommand extends PagedServerCommand<ShareMailCommand.Params, CommandResult, ServerCommandBase.PostExecuteException> {

    public static class Params extends MailboxParams {
        /**
         * Must be non-null when the URL is built, because buildAddressesJson iterates it directly.
         */
        private final List<Contact> contacts;
        private final String template;

        public Params(MailboxContext mailboxContext, List<Contact> contacts, String template) {
            super(mailboxContext);
            this.contacts = contacts;
            this.template = template;
        }

        public Params(MailboxContext mailboxContext, List<Contact> contacts) {
            this(mailboxContext, contacts, "invite");
        }

        public String getTemplate() {
            return template;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (contacts != null ? !contacts.equals(params.contacts) : params.contacts != null)
                return false;
            // True only when both templates are null or they are equal.
            return !(template != null ? !template.equals(params.template) : params.template != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (contacts != null ? contacts.hashCode() : 0);
            result = 31 * result + (template != null ? template.hashCode() : 0);
            return result;
        }
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) throws PostExecuteException {
        return createResult(response);
    }

    public ShareMailCommand(Context context, Params params) {
        super(context, params);
    }

    // The response is ignored, so any reply that reaches this point yields an empty result.
    protected CommandResult createResult(Response response) throws PostExecuteException {
        return new CommandResult();
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        builder
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("addresses", buildAddressesJson())
                .appendQueryParameter("lang", String.valueOf(getContext().getResources().getConfiguration().locale))
                .appendQueryParameter("template", getParams().getTemplate());
        return builder.build();
    }

    private String buildAddressesJson() {
        JSONArray array = new JSONArray();

        // Contacts keep their list order in the array.
        for (Contact contact : getParams().contacts) {
            JSONObject object = new JSONObject();

            try {
                object.put("email", contact.getConnectData());

                // Empty connect data skips the name split, so the object carries only "email".
                if (!TextUtils.isEmpty(contact.getConnectData())) {
                    // Example: "John Smith" gives first "John" and last "Smith"; "John" gives last
                    // ""; words after the second are dropped.
                    String[] names = contact.getConnectData().split(" ");
                    object.put("first", (names.length > 0) ? names[0] : "");
                    object.put("last", (names.length > 1) ? names[1] : "");
                }
            } catch (JSONException e) {
                // Only printed; the object is still appended with whatever fields were set before
                // the failure.
                e.printStackTrace();
            }

            array.put(object);
        }

        // The serialised array becomes the "addresses" query value, which Uri.Builder encodes.
        return array.toString();
    }
}
