/*
 * Builds a request that has the server send an SMS invitation to each chosen contact. onPrepareUrl
 * turns the contacts in Params into a JSON array of phone, first and last name objects. It sends
 * that array as a query parameter along with the account login, the device locale and the
 * template. onPostExecuteRequest never reads the response and returns an empty CommandResult.
 * Params holds the contact list and the template, and defines value equality over them on top of
 * the MailboxParams fields.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.log.Log;

/**
 * Invites contacts by SMS, the phone twin of ShareMailCommand: the server sends the template's
 * text to each number; the answer is not read.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(value = {"api", "v1", "invites", "sms"})
@Log.LogConfig(level = Log.Level.D, tag = "ShareSmsCommand")
public class ShareSmsCommand extends PagedServerCommand<ShareSmsCommand.Params, CommandResult, ServerCommandBase.PostExecuteException> {

    private static final Log LOG = Log.forClass(ShareSmsCommand.class);

    public ShareSmsCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // Each contact becomes one JSON object whose phone is taken from getConnectData. A missing
        // first or last name is sent as an empty string instead of being left out, so every object
        // carries all three keys.
        JSONArray addresses = new JSONArray();
        for (Contact contact : getParams().contacts) {
            JSONObject address = new JSONObject();
            try {
                address.put("phone", contact.getConnectData());
                address.put("first", contact.getName() != null ? contact.getName() : "");
                address.put("last", contact.getLastName() != null ? contact.getLastName() : "");
            } catch (JSONException e) {
                LOG.errorWithThrowable("cannot build address", e);
            }
            // The object is added even when a put failed, so the array always holds one entry per
            // contact, in list order.
            addresses.put(address);
        }
        // appendQueryParameter URL-encodes the JSON text. The lang value is the Locale's toString
        // form, for example "en_US".
        return builder
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("addresses", addresses.toString())
                .appendQueryParameter("lang", String.valueOf(getContext().getResources().getConfiguration().locale))
                .appendQueryParameter("template", getParams().template)
                .build();
    }

    @Override
    protected CommandResult onPostExecuteRequest(Response response) throws PostExecuteException {
        // Any response that reaches this method counts as success, because nothing in the body is
        // checked.
        return new CommandResult();
    }

    public static class Params extends MailboxParams {
        /**
         * Iterated in onPrepareUrl, so it must not be null by the time the URL is built.
         */
        private final List<Contact> contacts;
        private final String template;

        public Params(MailboxContext mailboxContext, List<Contact> contacts, String template) {
            super(mailboxContext);
            this.contacts = contacts;
            this.template = template;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            // List.equals compares element by element, so two lists holding equal contacts in the
            // same order match. A null field equals only another null field.
            return (contacts != null ? contacts.equals(params.contacts) : params.contacts == null)
                    && (template != null ? template.equals(params.template) : params.template == null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Uses the same fields as equals, so Params that are equal also get equal hashes.
            result = 31 * result + (contacts != null ? contacts.hashCode() : 0);
            result = 31 * result + (template != null ? template.hashCode() : 0);
            return result;
        }
    }
}
