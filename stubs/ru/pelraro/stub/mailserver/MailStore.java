/*
 * Replacement for the mail servers (stand-in, runs on this machine): the in-memory state of the replacement mail
 * server - accounts, folders, messages, attachments, filters, address books, sessions and one-time codes - seeded from
 * mailserver-data.json. A letter that lands in a mailbox is pushed to the account's device through the cloud-messaging
 * stand-in.
 */
package ru.pelraro.stub.mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds all mailbox state in memory, built from a JSON object: accounts with five system folders,
 * plus seeded folders, filters, contacts and messages, whose ids follow date order across all
 * accounts. Sessions, mpop tokens, OAuth tokens, one-time logins and proofs are random hex strings
 * mapped to a login and resolved back through account(), so removing an account's entries ends
 * them all. Codes are six digits, printed to standard output and kept per address for lastCode.
 * send puts the letter in Sent or Drafts and delivers one copy to each local recipient. Each copy
 * goes through the first enabled matching filter, then a new-mail push if the account's push
 * settings allow it. Most methods synchronize on the store.
 */
public class MailStore {

    public static final long INBOX = 0;
    public static final long SPAM = 950;
    public static final long SENT = 500000;
    public static final long DRAFTS = 500001;
    public static final long TRASH = 500002;
    /** Target folder of a permanent delete (cgi-bin/movemsg). */
    public static final long DELETE = -1;

    private static final Pattern ADDRESS = Pattern.compile("[^\\s<>,;\"]+@[^\\s<>,;\"]+");
    private final SecureRandom random = new SecureRandom();

    final String domain;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Mpop cookie -> login. */
    final Map<String, String> sessions = new HashMap<>();
    /** mpop token (api/v1/tokens) -> login. */
    final Map<String, String> mpopTokens = new HashMap<>();
    /** OAuth access / refresh token -> login. */
    final Map<String, String> accessTokens = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    /** Second-step token, registration cookie token -> login. */
    final Map<String, String> oneTimeLogins = new HashMap<>();
    /** Codes sent by "SMS": reg token id -> token. */
    final Map<String, RegToken> regTokens = new HashMap<>();
    /** Proofs handed out after a checked code (tokens/check, SMS login): token -> phone or login. */
    final Map<String, String> proofs = new HashMap<>();
    /** Registrations waiting for their code: id -> signup. */
    final Map<String, Signup> signups = new HashMap<>();
    /** The last code sent to each address (phone or e-mail), for tests and the log. */
    final Map<String, String> lastCodes = new HashMap<>();
    /** Accounts of the Google and Outlook sign-in stand-ins ("google:<e-mail>" -> password), and what their codes and
     * tokens stand for ("code:", "access:", "refresh:" + token -> "google:<e-mail>"). */
    final Map<String, String> providerAccounts = new ConcurrentHashMap<>();
    final Map<String, String> providerGrants = new ConcurrentHashMap<>();
    /** App start reports (cgi-bin/appstart). */
    int appStarts;
    /** Showcase statistics received (stat/show/<banner id>, stat/click/<banner id>), in order. */
    public final List<String> showcaseStatistics = new ArrayList<>();
    /** Install tracker events received, each its query parameters. */
    public final List<Map<String, String>> trackerEvents = new ArrayList<>();
    private long nextMessageId = 10000000001L;
    private long nextPart = 1;

    MailStore(JSONObject data) throws JSONException {
        domain = data.optString("domain", "pelraro.test");
        JSONArray providers = data.optJSONArray("providerAccounts");
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONObject p = providers.getJSONObject(i);
            providerAccounts.put(p.getString("provider") + ":" + p.getString("email"), p.getString("password"));
        }
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            Account account = addAccount(a.getString("login"), a.getString("password"), a.optString("first"), a.optString("last"));
            account.phone = a.optString("phone", null);
            account.secondStepCode = a.optString("secondStepCode", null);
            JSONArray folders = a.optJSONArray("folders");
            for (int f = 0; folders != null && f < folders.length(); f++) {
                JSONObject fo = folders.getJSONObject(f);
                Folder folder = new Folder(fo.getLong("id"), fo.getString("name"), fo.optLong("parent", -1));
                folder.password = fo.optString("password", null);
                account.folders.put(folder.id, folder);
                account.nextFolderId = Math.max(account.nextFolderId, folder.id + 1);
            }
            JSONArray filters = a.optJSONArray("filters");
            for (int f = 0; filters != null && f < filters.length(); f++) {
                account.filters.add(Filter.fromJson(filters.getJSONObject(f), String.valueOf(account.nextFilterId++)));
            }
            JSONArray contacts = a.optJSONArray("contacts");
            for (int c = 0; contacts != null && c < contacts.length(); c++) {
                account.contacts.add(contacts.getJSONObject(c));
            }
        }
        // messages get ids in date order over all accounts, so a newer message always has a larger id
        List<Object[]> seeded = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            JSONArray messages = a.optJSONArray("messages");
            for (int m = 0; messages != null && m < messages.length(); m++) {
                seeded.add(new Object[]{account(a.getString("login")), messages.getJSONObject(m)});
            }
        }
        seeded.sort(Comparator.comparingLong(o -> ((JSONObject) o[1]).optLong("date")));
        for (Object[] s : seeded) {
            JSONObject mo = (JSONObject) s[1];
            Message message = new Message(newMessageId(), mo.getLong("folder"));
            message.from = mo.getString("from");
            message.to = mo.getString("to");
            message.cc = mo.optString("cc", "");
            message.subject = mo.getString("subject");
            message.text = mo.getString("text");
            message.html = mo.optString("html", null);
            message.date = mo.getLong("date");
            message.unread = mo.optBoolean("unread", false);
            message.flagged = mo.optBoolean("flagged", false);
            message.priority = mo.optInt("priority", 3);
            readFiles(mo.optJSONArray("attachments"), message.attachments, null);
            if (mo.has("links")) {
                readFiles(mo.getJSONArray("links"), message.links, randomHex(10));
            }
            if (mo.has("cloud")) {
                readFiles(mo.getJSONArray("cloud"), message.cloud, randomHex(12));
            }
            ((Account) s[0]).messages.add(message);
        }
    }

    /** Seeds files: attachments (key null), files sent as links (one key = the link group) or cloud files (key per letter). */
    private void readFiles(JSONArray list, List<Attachment> into, String key) throws JSONException {
        for (int t = 0; list != null && t < list.length(); t++) {
            JSONObject at = list.getJSONObject(t);
            byte[] bytes = at.has("base64") ? Base64.getDecoder().decode(at.getString("base64"))
                    : at.getString("text").getBytes(StandardCharsets.UTF_8);
            Attachment attachment = newAttachment(at.getString("name"), at.getString("type"), bytes);
            attachment.key = key;
            into.add(attachment);
        }
    }

    /** A file sent as a link or kept in the cloud, by its key (link group or cloud key) and name; public. */
    synchronized Attachment publicFile(String key, String name) {
        for (Account a : accounts.values()) {
            for (Message m : a.messages) {
                for (List<Attachment> list : List.of(m.links, m.cloud)) {
                    for (Attachment at : list) {
                        if (key.equals(at.key) && at.name.equals(name)) {
                            return at;
                        }
                    }
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts and sessions

    synchronized Account addAccount(String login, String password, String first, String last) {
        Account account = new Account(login.toLowerCase(Locale.ROOT), password, first, last);
        accounts.put(account.login, account);
        return account;
    }

    /** Deletes the account: its mailbox, sessions and tokens. */
    synchronized void removeAccount(Account account) {
        dropSessions(account);
        accounts.remove(account.login);
    }

    public synchronized Account account(String login) {
        return login == null ? null : accounts.get(login.trim().toLowerCase(Locale.ROOT));
    }

    /** The account when login and password match, else null. */
    synchronized Account checkPassword(String login, String password) {
        Account account = account(login);
        return account != null && account.password.equals(password) ? account : null;
    }

    synchronized String newSession(Account account) {
        return put(sessions, account, 32);
    }

    synchronized String newMpopToken(Account account) {
        return put(mpopTokens, account, 32);
    }

    synchronized String[] newOAuthTokens(Account account) {
        return new String[]{put(accessTokens, account, 40), put(refreshTokens, account, 40)};
    }

    synchronized String newOneTimeLogin(Account account) {
        return put(oneTimeLogins, account, 24);
    }

    /** Takes a one-time token (second step, registration cookie link): it answers once. */
    synchronized Account useOneTimeLogin(String token) {
        return token == null ? null : account(oneTimeLogins.remove(token));
    }

    public synchronized Account bySession(String cookie) {
        return cookie == null ? null : account(sessions.get(cookie));
    }

    synchronized Account byMpopToken(String token) {
        return token == null ? null : account(mpopTokens.get(token));
    }

    synchronized Account byAccessToken(String token) {
        return token == null ? null : account(accessTokens.get(token));
    }

    synchronized Account byRefreshToken(String token) {
        return token == null ? null : account(refreshTokens.get(token));
    }

    /** Ends every session and token of the account (terminate all sessions). */
    synchronized void dropSessions(Account account) {
        for (Map<String, String> map : List.of(sessions, mpopTokens, accessTokens, refreshTokens)) {
            map.values().removeIf(account.login::equals);
        }
        account.unlocked.clear();
    }

    synchronized void dropSession(String cookie) {
        sessions.remove(cookie);
    }

    private String put(Map<String, String> map, Account account, int length) {
        String token = randomHex(length);
        map.put(token, account.login);
        return token;
    }

    String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- one-time codes ("SMS")

    /** Sends a code to an address (phone or e-mail); the code goes to the log and to {@link #lastCode}. */
    synchronized RegToken sendCode(String target, String address, String login, String id) {
        RegToken token = new RegToken(id != null ? id : randomHex(16), target, address, login,
                String.format(Locale.ROOT, "%06d", random.nextInt(1000000)));
        regTokens.put(token.id, token);
        lastCodes.put(address, token.code);
        System.out.println("[mailserver] code for " + address + " (" + target + "): " + token.code);
        return token;
    }

    /** The last code "sent" to a phone number or address. */
    public synchronized String lastCode(String address) {
        return lastCodes.get(address);
    }

    /** Checks a code; a right code uses the token up. */
    synchronized RegToken checkCode(String id, String value) {
        RegToken token = id == null ? null : regTokens.get(id);
        if (token == null || value == null || !token.code.equals(value.trim())) {
            return null;
        }
        regTokens.remove(id);
        return token;
    }

    synchronized String newProof(String subject) {
        String proof = randomHex(32);
        proofs.put(proof, subject);
        return proof;
    }

    synchronized String useProof(String proof) {
        return proof == null ? null : proofs.remove(proof);
    }

    synchronized List<String> loginsByPhone(String phone) {
        List<String> logins = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (phone != null && phone.equals(a.phone)) {
                logins.add(a.login);
            }
        }
        return logins;
    }

    // ---------------------------------------------------------------- messages

    synchronized String newMessageId() {
        return String.valueOf(nextMessageId++);
    }

    synchronized Attachment newAttachment(String name, String type, byte[] data) {
        Attachment attachment = new Attachment();
        attachment.partId = String.valueOf(nextPart++);
        attachment.fileId = "f" + attachment.partId;
        attachment.name = name;
        attachment.type = type;
        attachment.data = data;
        return attachment;
    }

    /** Finds an attachment of the account by its PartID (the message may be anywhere but in a locked folder). */
    synchronized Object[] attachment(Account account, String partId) {
        for (Message m : account.messages) {
            for (Attachment a : m.attachments) {
                if (a.partId.equals(partId)) {
                    return new Object[]{m, a};
                }
            }
        }
        return null;
    }

    /**
     * Sends or saves a letter. Sending puts it in the sender's Sent and in the Inbox of every local recipient (after
     * their filters); a draft goes to Drafts, replacing the draft of the same compose id.
     */
    public synchronized Message send(Account sender, String to, String cc, String bcc, String subject, String body,
                              boolean html, String composeId, boolean draft) {
        Message message = new Message(newMessageId(), draft ? DRAFTS : SENT);
        message.from = display(sender) + " <" + sender.login + ">";
        message.to = nz(to);
        message.cc = nz(cc);
        message.subject = nz(subject);
        message.html = html ? nz(body) : null;
        message.text = html ? stripTags(nz(body)) : nz(body);
        message.date = System.currentTimeMillis() / 1000;
        message.composeId = composeId;
        List<Attachment> uploads = composeId == null ? null : sender.uploads.remove(composeId);
        if (uploads != null) {
            message.attachments.addAll(uploads);
        }
        if (draft) {
            sender.messages.removeIf(m -> m.folder == DRAFTS && composeId != null && composeId.equals(m.composeId));
            sender.messages.add(message);
            return message;
        }
        sender.messages.removeIf(m -> m.folder == DRAFTS && composeId != null && composeId.equals(m.composeId));
        sender.messages.add(message);
        Set<String> delivered = new HashSet<>();
        for (String address : addresses(nz(to) + "," + nz(cc) + "," + nz(bcc))) {
            Account recipient = account(address);
            if (recipient != null && delivered.add(recipient.login)) {
                deliver(recipient, message);
            }
        }
        return message;
    }

    /** Puts a copy of a letter in the recipient's Inbox, or where the first matching filter says. */
    synchronized void deliver(Account recipient, Message original) {
        Message copy = original.copy(newMessageId(), INBOX);
        copy.unread = true;
        copy.flagged = false;
        for (Filter filter : recipient.filters) {
            if (filter.enabled && filter.matches(copy.from)) {
                copy.folder = recipient.folders.containsKey(filter.folder) ? filter.folder : INBOX;
                copy.unread = !filter.read;
                break;
            }
        }
        recipient.messages.add(copy);
        push(recipient, copy);
    }

    /**
     * Sends the new-mail push for a letter that landed in the account to the device token of its push settings,
     * through the push service (the cloud-messaging stand-in): none when push is off for the account ("can_mail" 0)
     * or the letter's folder is in its enabled folder filter.
     */
    private void push(Account recipient, Message m) {
        JSONObject settings;
        try {
            settings = recipient.pushSettings == null ? null : new JSONObject(recipient.pushSettings);
        } catch (JSONException e) {
            settings = null;
        }
        JSONObject capabilities = settings == null || settings.optJSONObject("settings") == null ? null
                : settings.optJSONObject("settings").optJSONObject("capabilities");
        JSONObject canMail = capabilities == null ? null : capabilities.optJSONObject("can_mail");
        if (canMail == null || settings.optInt("status") != 0 || recipient.pushToken == null) {
            return;
        }
        JSONObject folders = canMail.optJSONObject("Filter") == null ? null : canMail.optJSONObject("Filter").optJSONObject("Folder");
        JSONArray filtered = folders == null || !folders.optBoolean("enabled") ? null : folders.optJSONArray("filterList");
        for (int i = 0; filtered != null && i < filtered.length(); i++) {
            if (filtered.optLong(i, Long.MIN_VALUE) == m.folder) {
                return;
            }
        }
        int unread = 0;
        for (Message other : recipient.messages) {
            unread += other.unread && other.folder != SPAM && other.folder != TRASH ? 1 : 0;
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "new_mail");
        data.put("account", recipient.login);
        data.put("message_id", m.id);
        data.put("folder_id", String.valueOf(m.folder));
        data.put("sender", m.from);
        data.put("subject", m.subject);
        data.put("snippet", m.text.length() > 100 ? m.text.substring(0, 100) : m.text);
        data.put("time", String.valueOf(m.date * 1000)); // the push gives milliseconds
        data.put("has_attachments", m.attachments.isEmpty() ? "0" : "1");
        data.put("important", m.priority < 3 ? "1" : "0");
        data.put("counter", String.valueOf(unread));
        data.put("counter_account", String.valueOf(unread));
        com.google.android.gms.a.a.send(recipient.pushToken, data);
    }

    static List<String> addresses(String text) {
        List<String> list = new ArrayList<>();
        Matcher m = ADDRESS.matcher(text == null ? "" : text);
        while (m.find()) {
            list.add(m.group().toLowerCase(Locale.ROOT));
        }
        return list;
    }

    static String display(Account account) {
        String name = (nz(account.first) + " " + nz(account.last)).trim();
        return name.isEmpty() ? account.login : name;
    }

    static String stripTags(String html) {
        return html.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&").trim();
    }

    static String nz(String s) {
        return s == null || "null".equals(s) ? "" : s;
    }

    // ---------------------------------------------------------------- model

    public static class Account {
        public final String login;
        String password;
        public String first;
        String last;
        public String phone;
        /** The secret question and its answer of a mailbox registered without a phone. */
        public String question;
        String answer;
        /** Set when the account signs in with a second step (a code typed on the second-step page). */
        String secondStepCode;
        String signature = "";
        byte[] avatar;
        public String pushSettings;
        String pushToken;
        final TreeMap<Long, Folder> folders = new TreeMap<>();
        final List<Message> messages = new ArrayList<>();
        public final List<Filter> filters = new ArrayList<>();
        final List<JSONObject> contacts = new ArrayList<>();
        /** Password folders opened by cgi-bin/folderlogin. */
        final Set<Long> unlocked = new HashSet<>();
        /** Uploaded attachments waiting for their letter: compose id -> files. */
        final Map<String, List<Attachment>> uploads = new HashMap<>();
        final List<String> invites = new ArrayList<>();
        long nextFolderId = 1;
        int nextFilterId = 1;

        Account(String login, String password, String first, String last) {
            this.login = login;
            this.password = password;
            this.first = first;
            this.last = last;
            for (Object[] f : new Object[][]{{INBOX, "Inbox"}, {SPAM, "Spam"}, {SENT, "Sent"}, {DRAFTS, "Drafts"}, {TRASH, "Trash"}}) {
                folders.put((Long) f[0], new Folder((Long) f[0], (String) f[1], -1));
            }
        }

        public List<Message> messages(long folder) {
            List<Message> list = new ArrayList<>();
            for (Message m : messages) {
                if (m.folder == folder) {
                    list.add(m);
                }
            }
            list.sort((a, b) -> Long.compare(Long.parseLong(b.id), Long.parseLong(a.id)));
            return list;
        }

        public Message message(String id) {
            for (Message m : messages) {
                if (m.id.equals(id)) {
                    return m;
                }
            }
            return null;
        }

        /** True when the folder has a password and this account has not opened it. */
        boolean locked(long folderId) {
            Folder folder = folders.get(folderId);
            return folder != null && folder.password != null && !unlocked.contains(folderId);
        }
    }

    public static class Folder {
        final long id;
        String name;
        long parent;
        String password;

        Folder(long id, String name, long parent) {
            this.id = id;
            this.name = name;
            this.parent = parent;
        }

        boolean system() {
            return id == INBOX || id == SPAM || id == SENT || id == DRAFTS || id == TRASH;
        }
    }

    public static class Message {
        public final String id;
        public long folder;
        public String from = "";
        public String to = "";
        public String cc = "";
        public String subject = "";
        String html;
        public String text = "";
        long date;
        public boolean unread;
        public boolean flagged;
        boolean replied;
        boolean forwarded;
        /** 1 high, 3 normal, 5 low. */
        int priority = 3;
        String composeId;
        public final List<Attachment> attachments = new ArrayList<>();
        /** Big files sent as download links (one link group per letter). */
        final List<Attachment> links = new ArrayList<>();
        /** Files kept in the cloud and linked from the letter. */
        final List<Attachment> cloud = new ArrayList<>();

        Message(String id, long folder) {
            this.id = id;
            this.folder = folder;
        }

        Message copy(String newId, long newFolder) {
            Message m = new Message(newId, newFolder);
            m.from = from;
            m.to = to;
            m.cc = cc;
            m.subject = subject;
            m.html = html;
            m.text = text;
            m.date = date;
            m.priority = priority;
            m.attachments.addAll(attachments);
            m.links.addAll(links);
            m.cloud.addAll(cloud);
            return m;
        }
    }

    public static class Attachment {
        String partId;
        String fileId;
        public String name;
        String type;
        public byte[] data;
        /** Link group or cloud key; null for an attachment. */
        String key;
    }

    public static class Filter {
        String id;
        public final List<String> from = new ArrayList<>();
        public long folder;
        boolean read;
        boolean enabled = true;
        int order;

        static Filter fromJson(JSONObject o, String id) throws JSONException {
            Filter filter = new Filter();
            filter.id = o.has("id") ? o.getString("id") : id;
            filter.update(o);
            return filter;
        }

        /** Takes the filter fields that are present: from (array or comma text), folder, read, enabled, order. */
        void update(JSONObject o) throws JSONException {
            Object list = o.opt("from");
            if (list instanceof JSONArray) {
                from.clear();
                for (int i = 0; i < ((JSONArray) list).length(); i++) {
                    from.add(((JSONArray) list).getString(i).trim().toLowerCase(Locale.ROOT));
                }
            } else if (list instanceof String) {
                from.clear();
                for (String s : ((String) list).split(",")) {
                    if (!s.trim().isEmpty()) {
                        from.add(s.trim().toLowerCase(Locale.ROOT));
                    }
                }
            }
            folder = o.optLong("folder", folder);
            read = o.optBoolean("read", read);
            enabled = o.optBoolean("enabled", enabled);
            order = o.optInt("order", order);
        }

        boolean matches(String fromText) {
            String f = fromText.toLowerCase(Locale.ROOT);
            for (String s : from) {
                if (f.contains(s)) {
                    return true;
                }
            }
            return false;
        }

        JSONObject toJson(Account account) throws JSONException {
            Folder f = account.folders.get(folder);
            return new JSONObject().put("id", id).put("from", new JSONArray(from)).put("folder", folder)
                    .put("folder_name", f == null ? "" : f.name).put("read", read).put("enabled", enabled).put("order", order);
        }
    }

    static class RegToken {
        final String id;
        final String target;
        final String address;
        final String login;
        final String code;

        RegToken(String id, String target, String address, String login, String code) {
            this.id = id;
            this.target = target;
            this.address = address;
            this.login = login;
            this.code = code;
        }
    }

    static class Signup {
        String id;
        String login;
        String password;
        String first;
        String last;
        String phone;
        String question;
        String answer;
        /** Set once the code (or a phone proof) is checked. */
        boolean confirmed;
    }
}
