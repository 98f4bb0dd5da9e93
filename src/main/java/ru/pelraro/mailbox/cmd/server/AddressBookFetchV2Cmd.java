/*
 * Fetches the user's address book from the server and turns the JSON reply into a list of Contact
 * objects, each with its phones. The request URL carries the profile login as the "email" query
 * parameter. When the request finishes, onPostExecuteRequest hands the response to parseResponse,
 * which returns a ContactListResult. Contacts that have no email are skipped. Any JSON error
 * aborts the whole page with a PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.util.log.Log;

@UrlPath(segments = {"api", "v1", "ab"})
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@Log.LogConfig(tag = "AddressBookFetchV2", level = Log.Level.D)
public class AddressBookFetchV2Cmd extends PagedServerCommand {

    private final Log LOG = Log.forClass(AddressBookFetchV2Cmd.class);

    // Treats the literal four-letter text "null" as absent. Any other string, including an empty
    // one, passes through unchanged.
    private static String nullIfNull(String s) {
        return "null".equals(s) ? null : s;
    }

    public AddressBookFetchV2Cmd(Context context, MailboxParams params) {
        super(context, params);
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return parseResponse(response);
    }

    // Expects the reply shape {"body":{"contacts":[...]}}. A missing "body" or "contacts" key
    // throws JSONException, which is rethrown as PostExecuteException.
    protected ContactListResult parseResponse(Response response) throws PostExecuteException {
        final List<Contact> result = new ArrayList<Contact>();
        try {
            JSONObject json = new JSONObject(response.getBody());
            json = json.getJSONObject("body");
            JSONArray contactArray = json.getJSONArray("contacts");
            final int count = contactArray.length();
            for (int i = 0; i < count; i++) {
                json = contactArray.getJSONObject(i);
                // "priority" is required. A single contact without an integer priority fails the
                // whole response, not just that contact.
                final int priority = json.getInt("priority");
                String first = null;
                String last = null;
                // The name object is optional, but when it is present, both "first" and "last" are
                // required by getString.
                final JSONObject name = json.optJSONObject("name");
                if (name != null) {
                    first = ru.pelraro.util.StringUtils.normalize(name.getString("first"));
                    last = ru.pelraro.util.StringUtils.normalize(name.getString("last"));
                }
                // optString returns an empty string rather than null when "nick" is missing.
                String nick = ru.pelraro.util.StringUtils.normalize(json.optString("nick"));

                String email = null;
                JSONArray emails = json.optJSONArray("emails");
                if (emails != null && emails.length() > 0) {
                    // Only the first address is kept. Any further emails in the array are dropped.
                    email = emails.getString(0);
                }
                // A contact with no emails, or an empty emails array, is silently left out of the
                // result.
                if (email == null) {
                    continue;
                }
                // Each contact is tagged with the current profile login as its owner.
                final Contact contact = new Contact(email, nullIfNull(first), nullIfNull(last), nullIfNull(nick), priority, getMailboxContext().getProfile().getLogin());
                // Phones are attached after construction because every Phone holds a reference to
                // its Contact.
                contact.setPhones(parsePhones(json, contact));
                result.add(contact);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new PostExecuteException(e);
        }
        return new ContactListResult(result);
    }

    // A missing "phones" key yields an empty list. Each entry present must have both "type" and
    // "phone", or a JSONException propagates.
    private List<Phone> parsePhones(JSONObject contactJson, Contact contact) throws JSONException {
        final ArrayList<Phone> result = new ArrayList<Phone>();
        JSONArray phones = contactJson.optJSONArray("phones");
        if (phones != null) {
            for (int i = 0; i < phones.length(); i++) {
                final JSONObject phone = phones.getJSONObject(i);
                final String type = phone.getString("type");
                final String number = phone.getString("phone");
                result.add(new Phone(contact, phoneType(type), number));
            }
        }
        return result;
    }

    // Maps the server's phone type name to a numeric phone type; unknown types fall back to 7
    private int phoneType(String type) {
        // For example, "fax" gives 13, while "pager" or a null type keeps the default 7.
        int result = 7;
        if ("mobile".equals(type)) {
            result = 2;
        } else if ("home".equals(type)) {
            result = 1;
        } else if ("work".equals(type)) {
            result = 3;
        } else if ("fax".equals(type)) {
            result = 13;
        } else if ("other".equals(type)) {
            result = 7;
        }
        return result;
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // Reuses the same profile login that parseResponse stores on each contact.
        return builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin()).build();
    }


    // Holds the parsed contacts in server order, minus the entries that had no email.
    public static class ContactListResult {
        private final List<Contact> contacts;

        public ContactListResult(List<Contact> contacts) {
            this.contacts = contacts;
        }

        public List<Contact> getContacts() {
            return contacts;
        }
    }
}
