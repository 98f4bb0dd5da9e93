/*
 * Replacement for the mail servers (stand-in, runs on this machine): the cgi-bin part of the replacement mail server -
 * sign-in (cgi-bin/auth, second step, phone code), folders, message lists and bodies, marks, moves, spam, sending with
 * attachment upload and removal, search, address book (abjs), attachments and thumbnails.
 */
package ru.pelraro.stub.mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.stub.mailserver.MailServer.Req;
import ru.pelraro.stub.mailserver.MailServer.Res;
import ru.pelraro.stub.mailserver.MailStore.Account;
import ru.pelraro.stub.mailserver.MailStore.Attachment;
import ru.pelraro.stub.mailserver.MailStore.Folder;
import ru.pelraro.stub.mailserver.MailStore.Message;

class LegacyApi {

    private final MailServer server;

    LegacyApi(MailServer server) {
        this.server = server;
    }

    Res handle(Req req, String method) {
        try {
            switch (method) {
                case "auth":
                    return auth(req);
                case "secstep":
                    return secondStep(req);
                case "phone_code":
                    return phoneCode(req);
                case "phone_auth":
                    return phoneAuth(req);
                case "logout":
                    return logout(req);
                case "appstart":
                    synchronized (server.store()) {
                        server.store().appStarts++;
                    }
                    return ok(new JSONObject());
                default:
                    break;
            }
            Account account = server.caller(req);
            if (account == null) {
                return Res.json(new JSONArray().put("AjaxResponse").put("NoAuth").put(new JSONObject().put("Error", "NoAuth")));
            }
            synchronized (server.store()) {
                switch (method) {
                    case "checknew":
                        return checkNew(account);
                    case "msglist":
                        return messageList(req, account);
                    case "readmsg":
                        return readMessage(req, account);
                    case "markmsg":
                        return mark(req, account);
                    case "movemsg":
                        return move(req, account);
                    case "spamabuse":
                        return spam(req, account);
                    case "clearfolder":
                        return clearFolder(req, account);
                    case "folderlogin":
                        return folderLogin(req, account);
                    case "sentmsg":
                        return sentmsg(req, account);
                    case "attach_upload2":
                        return removeUpload(req, account);
                    case "gosearch":
                        return search(req, account);
                    case "abjs":
                        return abjs(req, account);
                    default:
                        return null;
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- envelopes

    static Res ok(Object data) {
        return Res.json(new JSONArray().put("AjaxResponse").put("OK").put(data));
    }

    static Res error(String text) throws JSONException {
        return Res.json(new JSONArray().put("AjaxResponse").put("Error").put(new JSONObject().put("Error", text)));
    }

    static Res denied(long folder) throws JSONException {
        return Res.json(new JSONArray().put("AjaxResponse").put("SecureFolder")
                .put(new JSONObject().put("IsSecure", 1).put("Folder", folder).put("Error", "SecureFolder")));
    }

    // ---------------------------------------------------------------- sign-in

    /**
     * cgi-bin/auth: Login with Password, with token (after the second step or from a registration link), or with
     * PhoneToken (after phone_auth). Signed in: an Mpop cookie and the form tokens.
     */
    private Res auth(Req req) throws JSONException {
        MailStore store = server.store();
        String login = req.param("Login");
        Account account;
        if (req.param("PhoneToken") != null) {
            String phone = store.useProof(req.param("PhoneToken"));
            account = store.account(login);
            if (account == null || phone == null || !phone.equals(account.phone)) {
                return Res.json(new JSONObject().put("status", "fail"));
            }
        } else if (req.param("token") != null) {
            account = store.useOneTimeLogin(req.param("token"));
            if (account == null || (login != null && store.account(login) != account)) {
                return Res.json(new JSONObject().put("status", "fail"));
            }
        } else {
            account = store.checkPassword(login, req.param("Password", ""));
            if (account == null) {
                return Res.json(new JSONObject().put("status", "fail"));
            }
            if (account.secondStepCode != null) {
                String secstep = store.newProof("secstep:" + account.login);
                return Res.json(new JSONObject().put("status", "secstep")
                                .put("secstep_url", "http://" + req.host + "/cgi-bin/secstep?Login=" + enc(account.login)))
                        .header("Set-Cookie", "secstep=" + secstep + "; path=/");
            }
        }
        return signedIn(account);
    }

    Res signedIn(Account account) throws JSONException {
        MailStore store = server.store();
        JSONObject tokens = new JSONObject();
        for (String form : new String[]{"sentmsg", "movemsg", "bouncemsg"}) {
            tokens.put("form_sign_" + form, store.randomHex(16)).put("form_token_" + form, store.randomHex(16));
        }
        return Res.json(new JSONObject().put("status", "ok").put("tokens", tokens))
                .header("Set-Cookie", "Mpop=" + store.newSession(account) + "; path=/");
    }

    /**
     * /oauth2_google_token, /oauth2_outlook_token: exchanges a refresh token that the Google / Outlook sign-in
     * stand-in (ProviderApi) handed out for a one-time sign-in, named in the X-Auth-URI header. An unknown external
     * address gets an empty mailbox (it has no password of its own).
     */
    Res externalToken(Req req) {
        try {
            return externalTokenChecked(req);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Res externalTokenChecked(Req req) throws JSONException {
        MailStore store = server.store();
        String email = server.providers.grant(req.param("refresh_token"), "refresh",
                req.path.contains("outlook") ? ProviderApi.OUTLOOK : ProviderApi.GOOGLE);
        if (email == null) {
            return Res.text(403, "bad refresh token");
        }
        Account account;
        synchronized (store) {
            account = store.account(email);
            if (account == null) {
                String name = email.substring(0, email.indexOf('@'));
                account = store.addAccount(email, store.randomHex(32), name, "");
            }
        }
        return Res.json(new JSONObject().put("status", "ok")).header("X-Auth-URI", "/cgi-bin/auth?Login=" + enc(account.login)
                + "&token=" + store.newOneTimeLogin(account) + "&simple=1&mob_json=1");
    }

    /** The second-step page: asks for the code; the right code leads to http://mobile-auth/success?token=... */
    private Res secondStep(Req req) {
        MailStore store = server.store();
        String secstep = req.cookies.get("secstep") != null ? req.cookies.get("secstep") : req.param("secstep");
        String subject;
        synchronized (store) {
            subject = secstep == null ? null : store.proofs.get(secstep);
        }
        if (subject == null || !subject.startsWith("secstep:")) {
            return Res.redirect("http://mobile-auth/fail");
        }
        Account account = store.account(subject.substring("secstep:".length()));
        String code = req.param("code");
        if (code != null && code.trim().equals(account.secondStepCode)) {
            store.useProof(secstep);
            return Res.redirect("http://mobile-auth/success?token=" + store.newOneTimeLogin(account));
        }
        return Res.html("<html><body><form method=\"post\" action=\"/cgi-bin/secstep\">"
                + (code != null ? "<p>Wrong code</p>" : "") + "<p>Code for " + account.login + "</p>"
                + "<input type=\"hidden\" name=\"secstep\" value=\"" + secstep + "\"/>"
                + "<input name=\"code\"/><input type=\"submit\" value=\"OK\"/></form></body></html>");
    }

    /** cgi-bin/phone_code: sends a sign-in code to a phone. */
    private Res phoneCode(Req req) throws JSONException {
        String phone = normalizePhone(req.param("phone"));
        if (phone == null) {
            return Res.json(new JSONObject().put("status", "error").put("error_code", 400).put("error", "invalid phone"));
        }
        server.store().sendCode("auth/phone", phone, null, "sms:" + phone);
        return Res.json(new JSONObject().put("status", "ok").put("code_size", 6).put("wait", 60).put("phone", phone));
    }

    /** cgi-bin/phone_auth: checks the code; answers the mailboxes of that phone and a one-time phone token. */
    private Res phoneAuth(Req req) throws JSONException {
        MailStore store = server.store();
        String phone = normalizePhone(req.param("phone"));
        if (phone == null || store.checkCode("sms:" + phone, req.param("code")) == null) {
            return Res.json(new JSONObject().put("status", "fail"));
        }
        return Res.json(new JSONObject().put("status", "ok").put("emails", new JSONArray(store.loginsByPhone(phone)))
                .put("phone_token", store.newProof(phone)));
    }

    static String normalizePhone(String phone) {
        if (phone == null) {
            return null;
        }
        String digits = phone.replaceAll("[^0-9]", "");
        return digits.length() < 10 || digits.length() > 15 ? null : "+" + digits;
    }

    /** cgi-bin/logout: ends the session of the Mpop cookie. */
    private Res logout(Req req) throws JSONException {
        String cookie = req.cookies.get("Mpop");
        if (cookie != null) {
            server.store().dropSession(cookie);
        }
        return ok(new JSONObject());
    }

    // ---------------------------------------------------------------- folders

    private static int unread(Account account, long folder) {
        int n = 0;
        for (Message m : account.messages) {
            if (m.folder == folder && m.unread) {
                n++;
            }
        }
        return n;
    }

    private static int total(Account account, long folder) {
        int n = 0;
        for (Message m : account.messages) {
            if (m.folder == folder) {
                n++;
            }
        }
        return n;
    }

    static JSONArray folderArray(Account account, Folder f) {
        return new JSONArray().put(f.id).put(f.name).put(unread(account, f.id)).put(total(account, f.id))
                .put(f.password != null ? 1 : 0).put(0).put(f.parent != -1 ? 1 : 0).put(f.parent);
    }

    static JSONObject folderObject(Account account, Folder f) throws JSONException {
        return new JSONObject().put("Id", f.id).put("Name", f.name).put("Unread", unread(account, f.id))
                .put("Messages", total(account, f.id)).put("Secure", f.password != null ? 1 : 0)
                .put("ParentId", f.parent).put("IsSubfolder", f.parent != -1 ? 1 : 0);
    }

    /** cgi-bin/checknew: ["AjaxResponse", status, counters, unread, total, login, time, 0, folders]. */
    private Res checkNew(Account account) throws JSONException {
        JSONArray folders = new JSONArray();
        int unread = 0;
        for (Folder f : account.folders.values()) {
            folders.put(folderArray(account, f));
            unread += f.id == MailStore.SPAM || f.id == MailStore.TRASH ? 0 : unread(account, f.id);
        }
        int total = account.messages.size();
        return Res.json(new JSONArray().put("AjaxResponse").put("OK").put(new JSONObject().put("Unread", unread).put("Messages", total))
                .put(unread).put(total).put(account.login).put(System.currentTimeMillis() / 1000).put(0).put(folders));
    }

    // ---------------------------------------------------------------- messages

    /** A message-list row (see MailMessage(JSONArray)); search rows give priority as 1 / 0 / -1. */
    static JSONArray row(Message m, boolean search) {
        boolean outgoing = m.folder == MailStore.SENT || m.folder == MailStore.DRAFTS;
        String author = name(m.from);
        int priority = search ? (m.priority < 3 ? 1 : m.priority > 3 ? -1 : 0) : m.priority;
        return new JSONArray().put(m.id).put(m.unread ? 1 : 0).put(priority).put(m.replied ? 1 : 0).put(m.forwarded ? 1 : 0)
                .put(0).put(m.attachments.isEmpty() ? 0 : 1).put(outgoing ? "" : author).put(snippet(m)).put(m.subject)
                .put(m.date).put(0).put(0).put(0).put(0).put(m.flagged ? 1 : 0).put(m.folder).put("").put("")
                .put(author).put(m.from).put(name(m.to)).put(m.to);
    }

    /** The start of the letter's text on one line, as the list shows it under the subject. */
    static String snippet(Message m) {
        String text = m.text.trim().replaceAll("\\s+", " ");
        return text.length() > 100 ? text.substring(0, 100) : text;
    }

    /** "Bob Brown <bob@x>" gives "Bob Brown"; a bare address stays as it is. */
    static String name(String address) {
        String first = address.split(",")[0].trim();
        int lt = first.indexOf('<');
        String name = lt > 0 ? first.substring(0, lt).trim().replace("\"", "") : first.replace("<", "").replace(">", "");
        return name.isEmpty() ? first : name;
    }

    /** cgi-bin/msglist?folder&offset&limit: a page of the folder, newest first, and the folder list. */
    private Res messageList(Req req, Account account) throws JSONException {
        long folder = req.longParam("folder", MailStore.INBOX);
        if (!account.folders.containsKey(folder)) {
            return error("NoSuchFolder");
        }
        if (account.locked(folder)) {
            return denied(folder);
        }
        List<Message> messages = account.messages(folder);
        int offset = (int) Math.max(0, req.longParam("offset", 0));
        int limit = (int) req.longParam("limit", 60);
        JSONArray rows = new JSONArray();
        for (int i = offset; i < messages.size() && (limit <= 0 || i < offset + limit); i++) {
            rows.put(row(messages.get(i), false));
        }
        JSONArray folders = new JSONArray();
        for (Folder f : account.folders.values()) {
            folders.put(folderObject(account, f));
        }
        return ok(new JSONObject().put("Messages", rows).put("Folders", folders).put("Total", messages.size()));
    }

    /** cgi-bin/readmsg?id: the whole letter; reading leaves it unread (the app marks a letter read with markmsg). */
    private Res readMessage(Req req, Account account) throws JSONException {
        Message m = account.message(req.param("id", ""));
        if (m == null) {
            return error("NoSuchMessage");
        }
        if (account.locked(m.folder)) {
            return denied(m.folder);
        }
        List<Message> folder = account.messages(m.folder);
        int index = folder.indexOf(m);
        List<String> replyAll = new ArrayList<>();
        for (String a : MailStore.addresses(m.from + "," + m.to)) {
            if (!a.equals(account.login) && !replyAll.contains(a)) {
                replyAll.add(a);
            }
        }
        List<String> replyAllCc = new ArrayList<>();
        for (String a : MailStore.addresses(m.cc)) {
            if (!a.equals(account.login) && !replyAll.contains(a)) {
                replyAllCc.add(a);
            }
        }
        String html = m.html != null ? m.html : "<p>" + escape(m.text).replace("\n", "<br/>") + "</p>";
        JSONObject content = new JSONObject()
                .put("Id", m.id)
                .put("NextId", index + 1 < folder.size() ? folder.get(index + 1).id : "")
                .put("PrevId", index > 0 ? folder.get(index - 1).id : "")
                .put("Unread", m.unread ? 1 : 0).put("Flagged", m.flagged ? 1 : 0).put("Reply", m.replied ? 1 : 0).put("Forward", m.forwarded ? 1 : 0)
                .put("DateFull", m.date)
                .put("From", name(m.from)).put("FromFull", m.from).put("To", m.to).put("ToList", m.to).put("Cc", m.cc)
                .put("Subject", m.subject)
                .put("ReplyTo", escape(m.from))
                .put("ReplyAllTo", String.join(", ", replyAll)).put("ReplyAllCC", String.join(", ", replyAllCc))
                .put("SubjectRe", "Re: " + m.subject).put("SubjectFwd", "Fwd: " + m.subject)
                .put("let_body", html).put("let_body_converted", m.text).put("quote_string", "> ")
                .put("has_html_part", m.html != null ? 1 : 0)
                .put("AttachmentHost", req.host)
                .put("Attachments", attachments(m.attachments))
                .put("Attachlinks", links(req, m)).put("Attachlinks_cloud", cloud(m));
        return ok(content);
    }

    static JSONArray attachments(List<Attachment> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Attachment a : list) {
            array.put(new JSONObject().put("PartID", a.partId).put("FileId", a.fileId).put("FileName", a.name)
                    .put("FileNameShow", a.name).put("FileSize", String.valueOf(Math.max(1, (a.data.length + 1023) / 1024)))
                    .put("URLFileName", enc(a.name)).put("ContentType", a.type)
                    .put("ShowThumbnail", a.type.startsWith("image/") ? 1 : 0));
        }
        return array;
    }

    /** Files sent as links: {"name","ext","size"(kB),"downloadlink":"http://host/<group>/<name>","duedate"}. */
    static JSONArray links(Req req, Message m) throws JSONException {
        JSONArray array = new JSONArray();
        for (Attachment a : m.links) {
            array.put(new JSONObject().put("name", a.name).put("ext", extension(a.name))
                    .put("size", Math.max(1, (a.data.length + 1023) / 1024))
                    .put("downloadlink", linkUrl(req, a)).put("duedate", String.valueOf(m.date + 30L * 24 * 3600)));
        }
        return array;
    }

    static String linkUrl(Req req, Attachment a) {
        return "http://" + req.host + "/" + a.key + "/" + enc(a.name);
    }

    /** Cloud files: {"name","ext","size_exact","downloadlink":"/public/<key>/<name>"}. */
    static JSONArray cloud(Message m) throws JSONException {
        JSONArray array = new JSONArray();
        for (Attachment a : m.cloud) {
            array.put(new JSONObject().put("name", a.name).put("ext", extension(a.name)).put("size_exact", a.data.length)
                    .put("downloadlink", "/public/" + a.key + "/" + enc(a.name)));
        }
        return array;
    }

    static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * A public file: /public/<key>/<name> or /cloud/<key>/<name> (cloud files), /<group>/<name> (files sent as links).
     * Null when the path names none.
     */
    Res publicFile(String path) {
        String[] parts = path.substring(1).split("/");
        int from = parts.length == 3 && ("public".equals(parts[0]) || "cloud".equals(parts[0])) ? 1 : 0;
        if (parts.length - from != 2) {
            return null;
        }
        Attachment a = server.store().publicFile(parts[from], java.net.URLDecoder.decode(parts[from + 1], StandardCharsets.UTF_8));
        return a == null ? null : Res.bytes(a.data, a.type).header("Content-Disposition", "attachment; filename=\"" + a.name + "\"");
    }

    /** Messages of the caller named by the repeated id parameter (unknown ids are skipped). */
    private static List<Message> selected(Req req, Account account) {
        List<Message> list = new ArrayList<>();
        for (String id : req.params("id")) {
            Message m = account.message(id);
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    /** cgi-bin/markmsg: POST unread_set, unread_unset, flag_set, flag_unset, each a repeated list of message ids. */
    private Res mark(Req req, Account account) throws JSONException {
        String[] marks = {"unread_set", "unread_unset", "flag_set", "flag_unset"};
        for (String mark : marks) {
            for (String id : req.params(mark)) {
                Message m = account.message(id);
                if (m != null && account.locked(m.folder)) {
                    return denied(m.folder);
                }
            }
        }
        for (String mark : marks) {
            for (String id : req.params(mark)) {
                Message m = account.message(id);
                if (m == null) {
                    continue;
                }
                if (mark.startsWith("unread")) {
                    m.unread = mark.endsWith("_set");
                } else {
                    m.flagged = mark.endsWith("_set");
                }
            }
        }
        return ok(new JSONObject());
    }

    /** cgi-bin/movemsg: ids to folder; folder -1 with remove=1 deletes; nospam=1 also takes the spam mark off. */
    private Res move(Req req, Account account) throws JSONException {
        long target = req.longParam("folder", Long.MIN_VALUE);
        if (target == MailStore.DELETE) {
            if (!"1".equals(req.param("remove"))) {
                return error("ConfirmRemove");
            }
        } else if (!account.folders.containsKey(target)) {
            return error("NoSuchFolder");
        } else if (account.locked(target)) {
            return denied(target);
        }
        List<Message> messages = selected(req, account);
        for (Message m : messages) {
            if (account.locked(m.folder)) {
                return denied(m.folder);
            }
        }
        for (Message m : messages) {
            if (target == MailStore.DELETE) {
                account.messages.remove(m);
            } else {
                m.folder = target;
            }
        }
        return ok(new JSONObject());
    }

    /** cgi-bin/spamabuse: reports the ids as spam; they go to Spam. */
    private Res spam(Req req, Account account) throws JSONException {
        for (Message m : selected(req, account)) {
            if (!account.locked(m.folder)) {
                m.folder = MailStore.SPAM;
            }
        }
        return ok(new JSONObject());
    }

    /** cgi-bin/clearfolder: empties a folder; Trash and Spam lose their letters, other folders move them to Trash. */
    private Res clearFolder(Req req, Account account) throws JSONException {
        long folder = req.longParam("folder", Long.MIN_VALUE);
        if (!account.folders.containsKey(folder)) {
            return error("NoSuchFolder");
        }
        if (account.locked(folder)) {
            return denied(folder);
        }
        if (folder == MailStore.TRASH || folder == MailStore.SPAM) {
            account.messages.removeIf(m -> m.folder == folder);
        } else {
            for (Message m : account.messages) {
                if (m.folder == folder) {
                    m.folder = MailStore.TRASH;
                }
            }
        }
        return ok(new JSONObject().put("Error", JSONObject.NULL));
    }

    /** cgi-bin/folderlogin: opens a password folder (password, folder); logout_all_folders=1 closes them all. */
    private Res folderLogin(Req req, Account account) throws JSONException {
        if ("1".equals(req.param("logout_all_folders"))) {
            account.unlocked.clear();
            return ok(new JSONObject());
        }
        long id = req.longParam("folder", Long.MIN_VALUE);
        Folder folder = account.folders.get(id);
        if (folder == null) {
            return error("NoSuchFolder");
        }
        if (folder.password != null && !folder.password.equals(req.param("password"))) {
            return error("WrongPassword");
        }
        account.unlocked.add(id);
        return ok(new JSONObject());
    }

    // ---------------------------------------------------------------- sending

    /** cgi-bin/sentmsg: func_name get_params | upload (multipart) | send | message_to_draft. */
    private Res sentmsg(Req req, Account account) throws JSONException {
        String func = req.param("func_name", "");
        switch (func) {
            case "get_params":
                return composeParams(req, account);
            case "upload":
                return upload(req, account);
            case "send":
            case "message_to_draft":
                return send(req, account, "message_to_draft".equals(func));
            default:
                return error("UnknownFunction");
        }
    }

    /**
     * get_params?id: a compose id for a letter based on message id (a draft being edited, a letter being forwarded);
     * the files of that message are put in the compose and listed with their FileId.
     */
    private Res composeParams(Req req, Account account) throws JSONException {
        MailStore store = server.store();
        String id = req.param("id", "");
        Message base = id.isEmpty() ? null : account.message(id);
        if (base != null && account.locked(base.folder)) {
            return denied(base.folder);
        }
        String composeId = base != null && base.folder == MailStore.DRAFTS && base.composeId != null
                ? base.composeId : store.randomHex(8);
        List<Attachment> files = new ArrayList<>();
        if (base != null) {
            for (Attachment a : base.attachments) {
                files.add(store.newAttachment(a.name, a.type, a.data));
            }
        }
        account.uploads.put(composeId, files);
        return ok(new JSONObject().put("MessageId", composeId).put("Attachments", attachments(files)));
    }

    /** upload (multipart, file part "file"): adds a file to the compose named by message / message_id. */
    private Res upload(Req req, Account account) throws JSONException {
        String composeId = req.param("message", req.param("message_id"));
        MailServer.Part part = req.files.get("file");
        if (composeId == null || part == null) {
            return error("NoFile");
        }
        String type = part.contentType.startsWith("multipart/") ? guessType(part.fileName) : part.contentType;
        Attachment a = server.store().newAttachment(part.fileName, type, part.data);
        account.uploads.computeIfAbsent(composeId, k -> new ArrayList<>()).add(a);
        return ok(attachments(List.of(a)).getJSONObject(0));
    }

    static String guessType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        if (n.endsWith(".txt")) {
            return "text/plain";
        }
        if (n.endsWith(".pdf")) {
            return "application/pdf";
        }
        return "application/octet-stream";
    }

    /** cgi-bin/attach_upload2 cbHardDeleteFile: removes a file (data = -FileId) from the compose (message). */
    private Res removeUpload(Req req, Account account) throws JSONException {
        String composeId = req.param("message");
        List<Attachment> files = composeId == null ? null : account.uploads.get(composeId);
        if (files == null) {
            return error("NoSuchMessage");
        }
        List<String> ids = new ArrayList<>();
        for (String data : req.params("data")) {
            if (data.startsWith("[")) {
                ids.add(new JSONArray(data).optString(0));
            } else {
                ids.add(data.startsWith("-") ? data.substring(1) : data);
            }
        }
        files.removeIf(a -> ids.contains(a.fileId));
        return ok(new JSONObject());
    }

    /** send / message_to_draft: To, CC, BCC, Subject, Body, HTMLMessage, message (compose id), draft_msg, re_msg, fwd_msg. */
    private Res send(Req req, Account account, boolean draft) throws JSONException {
        String to = MailStore.nz(req.param("To"));
        String cc = MailStore.nz(req.param("CC"));
        String bcc = MailStore.nz(req.param("BCC"));
        if (!draft) {
            if (MailStore.addresses(to + "," + cc + "," + bcc).isEmpty()) {
                return ok(new JSONObject().put("Error", "No recipients"));
            }
            for (String piece : (to + "," + cc + "," + bcc).split(",")) {
                if (!piece.trim().isEmpty() && MailStore.addresses(piece).isEmpty()) {
                    return ok(new JSONObject().put("Error", "Invalid address: " + piece.trim()));
                }
            }
        }
        String draftId = MailStore.nz(req.param("draft_msg"));
        Message oldDraft = draftId.isEmpty() ? null : account.message(draftId);
        String composeId = MailStore.nz(req.param("message"));
        Message sent = server.store().send(account, to, cc, bcc, req.param("Subject"), req.param("Body"),
                "1".equals(req.param("HTMLMessage")), composeId.isEmpty() ? null : composeId, draft);
        if (oldDraft != null && oldDraft.folder == MailStore.DRAFTS) {
            account.messages.remove(oldDraft);
        }
        Message replied = account.message(MailStore.nz(req.param("re_msg")));
        if (replied != null && !draft) {
            replied.replied = true;
        }
        Message forwarded = account.message(MailStore.nz(req.param("fwd_msg")));
        if (forwarded != null && !draft) {
            forwarded.forwarded = true;
        }
        return ok(new JSONObject().put("Error", "").put("ShowSecurityImage", 0).put("MessageId", sent.id));
    }

    // ---------------------------------------------------------------- search and address book

    /** cgi-bin/gosearch: q_query, q_flag (2 flagged, 1 not), q_read (2 unread, 1 read), q_from, q_to, q_subj, page, count. */
    private Res search(Req req, Account account) throws JSONException {
        String query = req.param("q_query", "*").trim().toLowerCase(Locale.ROOT);
        String flag = req.param("q_flag");
        String read = req.param("q_read");
        String from = req.param("q_from", "").toLowerCase(Locale.ROOT);
        String to = req.param("q_to", "").toLowerCase(Locale.ROOT);
        String subject = req.param("q_subj", "").toLowerCase(Locale.ROOT);
        List<Message> found = new ArrayList<>();
        for (Message m : account.messages) {
            if (account.locked(m.folder)) {
                continue;
            }
            String all = (m.subject + " " + m.text + " " + m.from + " " + m.to).toLowerCase(Locale.ROOT);
            if ((query.isEmpty() || "*".equals(query) || all.contains(query))
                    && (flag == null || ("2".equals(flag) == m.flagged))
                    && (read == null || ("2".equals(read) == m.unread))
                    && m.from.toLowerCase(Locale.ROOT).contains(from)
                    && m.to.toLowerCase(Locale.ROOT).contains(to)
                    && m.subject.toLowerCase(Locale.ROOT).contains(subject)) {
                found.add(m);
            }
        }
        found.sort((a, b) -> Long.compare(Long.parseLong(b.id), Long.parseLong(a.id)));
        int count = (int) Math.max(1, req.longParam("count", 60));
        int page = (int) Math.max(1, req.longParam("page", 1));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * count; i < found.size() && i < page * count; i++) {
            rows.put(row(found.get(i), true));
        }
        return ok(new JSONArray().put(0).put(found.size()).put(rows));
    }

    /**
     * cgi-bin/abjs: without id, {"AbjsHash": version of the address book}; with id = that hash, the address book as
     * "Name <address>" strings.
     */
    private Res abjs(Req req, Account account) throws JSONException {
        String hash = Integer.toHexString((account.login + account.contacts.size()).hashCode());
        if (req.param("id") == null) {
            return Res.json(new JSONObject().put("AbjsHash", hash));
        }
        JSONArray people = new JSONArray();
        if (hash.equals(req.param("id"))) {
            for (JSONObject c : account.contacts) {
                JSONObject name = c.optJSONObject("name");
                String display = name == null ? c.optString("nick")
                        : (name.optString("first") + " " + name.optString("last")).trim();
                JSONArray emails = c.optJSONArray("emails");
                for (int i = 0; emails != null && i < emails.length(); i++) {
                    people.put(display + " <" + emails.getString(i) + ">");
                }
            }
        }
        return Res.json(people);
    }

    // ---------------------------------------------------------------- attachments

    /**
     * Any path with mode=attachment&id=PartID: the file itself, or with preview=1 / .../thumbnail.jpg its preview
     * (images only).
     */
    Res attachment(Req req) {
        Account account = server.caller(req);
        if (account == null) {
            return Res.text(403, "not signed in");
        }
        Object[] found;
        synchronized (server.store()) {
            found = server.store().attachment(account, req.param("id"));
        }
        if (found == null) {
            return Res.text(404, "no such attachment");
        }
        if (account.locked(((Message) found[0]).folder)) {
            return Res.text(403, "folder is locked");
        }
        Attachment a = (Attachment) found[1];
        boolean preview = "1".equals(req.param("preview")) || req.path.endsWith("thumbnail.jpg");
        if (preview && !a.type.startsWith("image/")) {
            return Res.text(404, "no preview");
        }
        Res res = Res.bytes(a.data, a.type);
        if (!preview) {
            res.header("Content-Disposition", "attachment; filename=\"" + a.name + "\"");
        }
        return res;
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
