/*
 * Replacement for the mail servers (stand-in, runs on this machine): the api/v1 part of the replacement mail server -
 * tokens and one-time codes, registration, user data and name, phone change and removal, invites, address book,
 * filters, folders, avatars (pic and upload), OAuth tokens (/token) and push settings (mail_filter).
 */
package ru.pelraro.stub.mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import ru.pelraro.stub.mailserver.MailServer.Req;
import ru.pelraro.stub.mailserver.MailServer.Res;
import ru.pelraro.stub.mailserver.MailStore.Account;
import ru.pelraro.stub.mailserver.MailStore.Filter;
import ru.pelraro.stub.mailserver.MailStore.Folder;
import ru.pelraro.stub.mailserver.MailStore.Message;
import ru.pelraro.stub.mailserver.MailStore.RegToken;
import ru.pelraro.stub.mailserver.MailStore.Signup;

class TornadoApi {

    static final int FILTER_LIMIT = 10;
    static final int CODE_LENGTH = 6;
    static final int CODE_WAIT = 60;

    private final MailServer server;

    TornadoApi(MailServer server) {
        this.server = server;
    }

    Res handle(Req req, String method) {
        try {
            MailStore store = server.store();
            synchronized (store) {
                switch (method) {
                    case "user/exists":
                    case "user/exists/phone":
                        return userExists(req, method.endsWith("phone"));
                    case "user/signup":
                    case "user/signup/mobile":
                        return signup(req, method.endsWith("mobile"));
                    case "user/signup/confirm":
                    case "user/signup/mobile/confirm":
                        return signupConfirm(req);
                    case "tokens/send":
                        return sendToken(req);
                    case "tokens":
                        return mpopToken(req);
                    default:
                        break;
                }
                Account account = server.caller(req);
                if (account == null) {
                    return reply(403, "token", null);
                }
                String email = req.param("email");
                if (email != null && store.account(email) != account) {
                    return reply(403, "user", null);
                }
                switch (method) {
                    case "tokens/check":
                        return checkToken(req, account);
                    case "user":
                        return user(req, account);
                    case "user/edit":
                        return userEdit(req, account);
                    case "user/avatar":
                        return avatarUpload(req, account);
                    case "user/sessions/terminate":
                        store.dropSessions(account);
                        return reply(200, new JSONObject(), account);
                    case "user/mobile/remove":
                        return sendCodeToPhone(account, "user/mobile/remove", account.phone);
                    case "user/mobile/remove/confirm":
                        return removePhone(req, account);
                    case "user/mobile/phone/change/confirm-current":
                        return sendCodeToPhone(account, "user/mobile/phone/change/current", account.phone);
                    case "user/mobile/phone/change":
                        return changePhone(req, account);
                    case "user/mobile/phone/change/confirm":
                        return changePhoneConfirm(req, account);
                    case "invites/letter":
                    case "invites/sms":
                        return invite(req, account, method.endsWith("letter"));
                    case "ab":
                        return reply(200, new JSONObject().put("contacts", new JSONArray(account.contacts)), account);
                    case "filters":
                        return filters(account);
                    case "filters/add":
                        return filterAdd(req, account);
                    case "filters/edit":
                        return filterEdit(req, account);
                    case "filters/delete":
                    case "filters/remove":
                        return filterDelete(req, account);
                    case "search/suggest":
                        return suggest(req, account);
                    case "cloud/url":
                        return cloudUrl(req, account);
                    case "attachlinks":
                        return attachLinks(req, account);
                    case "folders/add":
                        return folderAdd(req, account);
                    case "folders/edit":
                        return folderEdit(req, account);
                    case "folders/delete":
                    case "folders/remove":
                        return folderDelete(req, account);
                    default:
                        return reply(404, "method", account);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {"status": status, "body": body, "email": login}; always HTTP 200. */
    static Res reply(int status, Object body, Account account) throws JSONException {
        JSONObject json = new JSONObject().put("status", status).put("body", body == null ? JSONObject.NULL : body);
        if (account != null) {
            json.put("email", account.login);
        }
        return Res.json(json);
    }

    static Res fieldError(String field, String error) throws JSONException {
        return reply(400, new JSONObject().put(field, new JSONObject().put("error", error)), null);
    }

    private static JSONObject json(String text) {
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- tokens and codes

    /** api/v1/tokens?email with the Mpop cookie: a fresh mpop token. */
    private Res mpopToken(Req req) throws JSONException {
        MailStore store = server.store();
        Account account = store.bySession(req.cookies.get("Mpop"));
        if (account == null || (req.param("email") != null && store.account(req.param("email")) != account)) {
            return reply(403, "user", null);
        }
        return reply(200, new JSONObject().put("token", store.newMpopToken(account)), account);
    }

    private static JSONObject regTokenBody(RegToken token) throws JSONException {
        return new JSONObject().put("reg_token", new JSONObject().put("id", token.id).put("length", CODE_LENGTH).put("wait", CODE_WAIT));
    }

    private Res sendCodeToPhone(Account account, String target, String phone) throws JSONException {
        if (phone == null) {
            return fieldError("phone", "required");
        }
        return reply(200, regTokenBody(server.store().sendCode(target, phone, account.login, null)), account);
    }

    /**
     * api/v1/tokens/send: reg_token {id, target, address}. For a registration (target user/signup...) the id is the
     * registration; otherwise it sends the code of an earlier token again.
     */
    private Res sendToken(Req req) throws JSONException {
        MailStore store = server.store();
        JSONObject token = json(req.param("reg_token"));
        if (token == null) {
            return fieldError("reg_token", "required");
        }
        String id = token.optString("id");
        String target = token.optString("target");
        if (target.startsWith("user/signup")) {
            Signup signup = store.signups.get(id);
            String phone = LegacyApi.normalizePhone(token.optString("address", null));
            if (signup == null) {
                return fieldError("reg_token.id", "invalid");
            }
            if (phone == null) {
                return fieldError("reg_token.address", "invalid");
            }
            signup.phone = phone;
            return reply(200, regTokenBody(store.sendCode(target, phone, null, id)), null);
        }
        RegToken old = store.regTokens.get(id);
        Account caller = server.caller(req);
        if (old == null || (old.login != null && (caller == null || !caller.login.equals(old.login)))) {
            return fieldError("reg_token.id", "invalid");
        }
        return reply(200, regTokenBody(store.sendCode(old.target, old.address, old.login, old.id)), caller);
    }

    /** api/v1/tokens/check: reg_token {id, value}; the right code gives a one-time proof token as body. */
    private Res checkToken(Req req, Account account) throws JSONException {
        RegToken token = checkedCode(req, account);
        if (token == null) {
            return fieldError("reg_token.value", "invalid");
        }
        return reply(200, server.store().newProof(token.target + ":" + account.login), account);
    }

    /** The code in reg_token {id, value} when it is right and was sent for this account; null otherwise. */
    private RegToken checkedCode(Req req, Account account) {
        MailStore store = server.store();
        JSONObject token = json(req.param("reg_token"));
        if (token == null) {
            return null;
        }
        RegToken sent = store.regTokens.get(token.optString("id"));
        if (sent == null || sent.login == null || !sent.login.equals(account.login)) {
            return null;
        }
        return store.checkCode(sent.id, token.optString("value"));
    }

    // ---------------------------------------------------------------- phone

    private Res removePhone(Req req, Account account) throws JSONException {
        RegToken token = checkedCode(req, account);
        if (token == null || !token.target.equals("user/mobile/remove")) {
            return fieldError("reg_token.value", "invalid");
        }
        // Removing the phone deletes the account.
        server.store().removeAccount(account);
        return reply(200, new JSONObject(), account);
    }

    /**
     * api/v1/user/mobile/phone/change: phone = the new number; when the account has a phone, auth_token must be the
     * proof from checking the code sent to the current one. Sends a code to the new number.
     */
    private Res changePhone(Req req, Account account) throws JSONException {
        MailStore store = server.store();
        String phone = LegacyApi.normalizePhone(req.param("phone"));
        if (phone == null) {
            return fieldError("phone", "invalid");
        }
        if (account.phone != null) {
            String proof = store.useProof(req.param("auth_token"));
            if (proof == null || !proof.equals("user/mobile/phone/change/current:" + account.login)) {
                return fieldError("auth_token", "invalid");
            }
        }
        return reply(200, regTokenBody(store.sendCode("user/mobile/phone/change/new", phone, account.login, null)), account);
    }

    /** api/v1/user/mobile/phone/change/confirm: reg_token {id, value} of the new number; body = the new number. */
    private Res changePhoneConfirm(Req req, Account account) throws JSONException {
        RegToken token = checkedCode(req, account);
        if (token == null || !token.target.equals("user/mobile/phone/change/new")) {
            return fieldError("reg_token.value", "invalid");
        }
        account.phone = token.address;
        // The body gives the number in the phone editor's form: digits, no "+".
        return reply(200, token.address.substring(1), account);
    }

    // ---------------------------------------------------------------- user

    private JSONObject userJson(Req req, Account account) throws JSONException {
        JSONArray phones = new JSONArray();
        if (account.phone != null) {
            phones.put(new JSONObject().put("phone", account.phone).put("mobile", true));
        }
        return new JSONObject().put("email", account.login)
                .put("name", new JSONObject().put("first", MailStore.nz(account.first)).put("last", MailStore.nz(account.last)))
                .put("phones", phones)
                .put("avatar", "http://" + req.host + "/pic?email=" + LegacyApi.enc(account.login))
                .put("signs", new JSONArray().put(new JSONObject().put("sign", account.signature)
                        .put("name", MailStore.display(account)).put("active", true)));
    }

    private Res user(Req req, Account account) throws JSONException {
        return reply(200, userJson(req, account), account);
    }

    /** api/v1/user/edit: name {"first","last"} and signs [{"sign","name","active"}]. */
    private Res userEdit(Req req, Account account) throws JSONException {
        JSONObject name = json(req.param("name"));
        if (req.param("name") != null && name == null) {
            return fieldError("name", "invalid");
        }
        if (name != null) {
            account.first = name.optString("first", account.first);
            account.last = name.optString("last", account.last);
        }
        String signs = req.param("signs");
        if (signs != null) {
            try {
                JSONArray list = new JSONArray(signs);
                account.signature = list.length() > 0 ? list.getJSONObject(0).optString("sign", "") : "";
            } catch (JSONException e) {
                return fieldError("signs", "invalid");
            }
        }
        return reply(200, userJson(req, account), account);
    }

    /** api/v1/user/avatar: multipart image (part "file" or "avatar"); JPEG, PNG or GIF of at least 32x32 bytes' worth. */
    private Res avatarUpload(Req req, Account account) throws JSONException {
        MailServer.Part part = req.files.containsKey("file") ? req.files.get("file") : req.files.get("avatar");
        if (part == null) {
            return fieldError("file", "required");
        }
        byte[] d = part.data;
        boolean png = d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
        boolean jpeg = d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8;
        boolean gif = d.length > 6 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F';
        if (!png && !jpeg && !gif) {
            return fieldError("file", "unknown_format");
        }
        if (png && d.length > 24) {
            int w = ((d[16] & 0xff) << 24) | ((d[17] & 0xff) << 16) | ((d[18] & 0xff) << 8) | (d[19] & 0xff);
            int h = ((d[20] & 0xff) << 24) | ((d[21] & 0xff) << 16) | ((d[22] & 0xff) << 8) | (d[23] & 0xff);
            if (w < 32 || h < 32) {
                return fieldError("file", "photo_too_small");
            }
        }
        if (d.length > 3 * 1024 * 1024) {
            return fieldError("file", "size_limit_exceeded");
        }
        account.avatar = d;
        return reply(200, new JSONObject().put("avatar", "http://" + req.host + "/pic?email=" + LegacyApi.enc(account.login)), account);
    }

    /** /pic?email&name&width&height: the uploaded avatar, else a square in a colour made from the address. */
    Res avatar(Req req) {
        String email = req.param("email", "");
        Account account = server.store().account(email);
        if (account != null && account.avatar != null) {
            return Res.bytes(account.avatar, "image/png");
        }
        int size = (int) Math.min(180, Math.max(1, req.longParam("width", 90)));
        int hash = (email.isEmpty() ? req.param("name", "") : email).toLowerCase(Locale.ROOT).hashCode();
        return Res.bytes(png(size, size, 0x40 + (hash & 0x7f), 0x40 + ((hash >> 8) & 0x7f), 0x40 + ((hash >> 16) & 0x7f)), "image/png");
    }

    static byte[] png(int w, int h, int r, int g, int b) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        return png(w, h, raw);
    }

    /** A picture of the digits of a code, dark on light (a 3x5 font, 8 pixels a dot). */
    static byte[] captcha(String code) {
        int[] font = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf};
        int w = code.length() * 32 + 8;
        int h = 56;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int digit = (x - 8) / 32;
                int col = (x - 8) % 32 / 8;
                int row = (y - 8) / 8;
                boolean dot = x >= 8 && col < 3 && y >= 8 && row < 5
                        && (font[code.charAt(digit) - '0'] >> (14 - row * 3 - col) & 1) == 1;
                raw.write(dot ? 0x20 : 0xf0);
                raw.write(dot ? 0x20 : 0xf0);
                raw.write(dot ? 0x60 : 0xf0);
            }
        }
        return png(w, h, raw);
    }

    private static byte[] png(int w, int h, ByteArrayOutputStream raw) {
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                d.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
            chunk(out, "IHDR", ihdr);
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    // ---------------------------------------------------------------- invites

    /**
     * api/v1/invites/letter: addresses [{"email","first","last"}], template; a local address gets an invitation letter.
     * api/v1/invites/sms: the same with phone numbers, which are only recorded.
     */
    private Res invite(Req req, Account account, boolean letter) throws JSONException {
        JSONArray addresses;
        try {
            addresses = new JSONArray(req.param("addresses", ""));
        } catch (JSONException e) {
            return fieldError("addresses", "invalid");
        }
        if (addresses.length() == 0) {
            return fieldError("addresses", "required");
        }
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject a = addresses.getJSONObject(i);
            String to = letter ? a.optString("email") : a.optString("phone", a.optString("email"));
            account.invites.add(req.param("template", "invite") + ":" + to);
            Account local = letter ? server.store().account(to) : null;
            if (local != null) {
                Message invitation = new Message(server.store().newMessageId(), MailStore.INBOX);
                invitation.from = MailStore.display(account) + " <" + account.login + ">";
                invitation.to = to;
                invitation.subject = MailStore.display(account) + " invites you";
                invitation.text = MailStore.display(account) + " (" + account.login + ") invites you to the mail app.";
                invitation.date = System.currentTimeMillis() / 1000;
                server.store().deliver(local, invitation);
            }
        }
        return reply(200, new JSONObject(), account);
    }

    // ---------------------------------------------------------------- filters

    private Res filters(Account account) throws JSONException {
        JSONArray list = new JSONArray();
        for (Filter f : account.filters) {
            list.put(f.toJson(account));
        }
        return reply(200, new JSONObject().put("filters", list), account);
    }

    /** The filter fields from param filter (JSON) or from plain params from / folder / read / enabled. */
    private static JSONObject filterParams(Req req) throws JSONException {
        JSONObject filter = json(req.param("filter"));
        if (filter == null) {
            filter = new JSONObject();
            for (String key : new String[]{"id", "from", "folder", "read", "enabled", "order"}) {
                if (req.param(key) != null) {
                    filter.put(key, req.param(key));
                }
            }
        }
        return filter;
    }

    private static Res checkFilter(Account account, Filter f) throws JSONException {
        if (f.from.isEmpty()) {
            return fieldError("from", "required");
        }
        if (!account.folders.containsKey(f.folder)) {
            return fieldError("folder", "invalid");
        }
        return null;
    }

    private Res filterAdd(Req req, Account account) throws JSONException {
        if (account.filters.size() >= FILTER_LIMIT) {
            return reply(400, "over_limit", account);
        }
        Filter f = Filter.fromJson(filterParams(req), String.valueOf(account.nextFilterId));
        f.id = String.valueOf(account.nextFilterId);
        Res bad = checkFilter(account, f);
        if (bad != null) {
            return bad;
        }
        account.nextFilterId++;
        f.order = account.filters.size();
        account.filters.add(f);
        JSONArray apply = filterParams(req).optJSONArray("apply");
        for (int i = 0; apply != null && i < apply.length(); i++) {
            long folder = apply.optLong(i, Long.MIN_VALUE);
            for (Message m : account.messages) {
                if (m.folder == folder && !account.locked(folder) && f.matches(m.from)) {
                    m.folder = f.folder;
                    m.unread = m.unread && !f.read;
                }
            }
        }
        return reply(200, new JSONObject().put("id", f.id), account);
    }

    private Res filterEdit(Req req, Account account) throws JSONException {
        JSONObject params = filterParams(req);
        for (Filter f : account.filters) {
            if (f.id.equals(params.optString("id"))) {
                Filter changed = Filter.fromJson(f.toJson(account), f.id);
                changed.update(params);
                Res bad = checkFilter(account, changed);
                if (bad != null) {
                    return bad;
                }
                f.update(params);
                // An edited filter is kept under a new id, which the answer gives.
                f.id = String.valueOf(account.nextFilterId++);
                return reply(200, new JSONObject().put("id", f.id), account);
            }
        }
        return fieldError("id", "invalid");
    }

    /** ids: repeated id, or ids as a JSON array or comma list. */
    private static List<String> ids(Req req) {
        List<String> ids = new ArrayList<>(req.params("id"));
        String list = req.param("ids");
        if (list != null) {
            try {
                JSONArray array = new JSONArray(list);
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getString(i));
                }
            } catch (JSONException e) {
                for (String s : list.split(",")) {
                    ids.add(s.trim());
                }
            }
        }
        return ids;
    }

    private Res filterDelete(Req req, Account account) throws JSONException {
        List<String> ids = ids(req);
        if (ids.isEmpty()) {
            return fieldError("id", "required");
        }
        account.filters.removeIf(f -> ids.contains(f.id));
        return reply(200, new JSONObject(), account);
    }

    // ---------------------------------------------------------------- search suggestions, cloud and link files

    /** api/v1/search/suggest?query: contact names and addresses, correspondents and subjects that contain the text. */
    private Res suggest(Req req, Account account) throws JSONException {
        String query = req.param("query", "").trim().toLowerCase(Locale.ROOT);
        java.util.LinkedHashSet<String> found = new java.util.LinkedHashSet<>();
        List<String> candidates = new ArrayList<>();
        for (JSONObject c : account.contacts) {
            JSONObject name = c.optJSONObject("name");
            if (name != null) {
                candidates.add((name.optString("first") + " " + name.optString("last")).trim());
            }
            JSONArray emails = c.optJSONArray("emails");
            for (int i = 0; emails != null && i < emails.length(); i++) {
                candidates.add(emails.getString(i));
            }
        }
        for (Message m : account.messages) {
            if (!account.locked(m.folder)) {
                candidates.add(LegacyApi.name(m.from));
                candidates.add(m.subject);
            }
        }
        for (String c : candidates) {
            if (!query.isEmpty() && !c.isEmpty() && c.toLowerCase(Locale.ROOT).contains(query) && found.size() < 10) {
                found.add(c);
            }
        }
        return reply(200, new JSONObject().put("suggestions", new JSONArray(found)), account);
    }

    /** api/v1/cloud/url?link: where the cloud file of that link is served; the link is appended to it. */
    private Res cloudUrl(Req req, Account account) throws JSONException {
        String link = req.param("link", "").replaceFirst("^/?public/", "");
        String[] parts = link.split("/");
        if (parts.length != 2 || server.store().publicFile(parts[0], java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8)) == null) {
            return fieldError("link", "invalid");
        }
        return reply(200, new JSONObject().put("url", "http://" + req.host + "/cloud"), account);
    }

    /** api/v1/attachlinks?group: the files sent as links in that group (a letter of the caller). */
    private Res attachLinks(Req req, Account account) throws JSONException {
        String group = req.param("group", "");
        JSONArray links = new JSONArray();
        for (Message m : account.messages) {
            for (MailStore.Attachment a : m.links) {
                if (group.equals(a.key)) {
                    links.put(new JSONObject().put("file_id", Long.parseLong(a.partId)).put("name", a.name)
                            .put("size", a.data.length).put("static_file", a.type.startsWith("image/") ? LegacyApi.linkUrl(req, a) : "")
                            .put("download_link", LegacyApi.linkUrl(req, a)));
                }
            }
        }
        if (links.length() == 0) {
            return fieldError("group", "invalid");
        }
        return reply(200, new JSONObject().put("links", links), account);
    }

    // ---------------------------------------------------------------- folders

    private static boolean nameTaken(Account account, String name, long parent, long except) {
        for (Folder f : account.folders.values()) {
            if (f.id != except && f.parent == parent && f.name.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** api/v1/folders/add: name, parent (default -1), password (optional). */
    private Res folderAdd(Req req, Account account) throws JSONException {
        String name = req.param("name", "").trim();
        long parent = req.longParam("parent", -1);
        if (name.isEmpty()) {
            return fieldError("name", "required");
        }
        if (parent != -1 && !account.folders.containsKey(parent)) {
            return fieldError("parent", "invalid");
        }
        if (nameTaken(account, name, parent, Long.MIN_VALUE)) {
            return fieldError("name", "exists");
        }
        Folder folder = new Folder(account.nextFolderId++, name, parent);
        String password = req.param("password");
        folder.password = password == null || password.isEmpty() ? null : password;
        account.folders.put(folder.id, folder);
        return reply(200, new JSONObject().put("id", folder.id), account);
    }

    /** api/v1/folders/edit: id, name. System folders keep their names. */
    private Res folderEdit(Req req, Account account) throws JSONException {
        Folder folder = account.folders.get(req.longParam("id", Long.MIN_VALUE));
        String name = req.param("name", "").trim();
        if (folder == null || folder.system()) {
            return fieldError("id", "invalid");
        }
        if (account.locked(folder.id)) {
            return reply(403, "folder", account);
        }
        if (name.isEmpty()) {
            return fieldError("name", "required");
        }
        if (nameTaken(account, name, folder.parent, folder.id)) {
            return fieldError("name", "exists");
        }
        folder.name = name;
        return reply(200, new JSONObject().put("id", folder.id), account);
    }

    /** api/v1/folders/delete: id; its letters go to Trash, its subfolders go with it. */
    private Res folderDelete(Req req, Account account) throws JSONException {
        Folder folder = account.folders.get(req.longParam("id", Long.MIN_VALUE));
        if (folder == null || folder.system()) {
            return fieldError("id", "invalid");
        }
        if (account.locked(folder.id)) {
            return reply(403, "folder", account);
        }
        List<Long> gone = new ArrayList<>();
        gone.add(folder.id);
        for (int i = 0; i < gone.size(); i++) {
            for (Folder f : account.folders.values()) {
                if (f.parent == gone.get(i)) {
                    gone.add(f.id);
                }
            }
        }
        for (Message m : account.messages) {
            if (gone.contains(m.folder)) {
                m.folder = MailStore.TRASH;
            }
        }
        for (Long id : gone) {
            account.folders.remove(id);
            account.unlocked.remove(id);
        }
        account.filters.removeIf(f -> gone.contains(f.folder));
        return reply(200, new JSONObject(), account);
    }

    // ---------------------------------------------------------------- registration

    /**
     * api/v1/user/exists(/phone): name {"first","last"}, email (optional): whether the address is taken, and free
     * addresses made from the name.
     */
    private Res userExists(Req req, boolean phone) throws JSONException {
        MailStore store = server.store();
        JSONObject name = json(req.param("name"));
        if (name == null || name.optString("first").trim().isEmpty()) {
            return fieldError("name.first", "required");
        }
        if (name.optString("last").trim().isEmpty()) {
            return fieldError("name.last", "required");
        }
        if (phone && store.proofs.get(req.param("auth_token", "")) == null) {
            return fieldError("auth_token", "invalid");
        }
        String email = MailStore.nz(req.param("email")).trim().toLowerCase(Locale.ROOT);
        String base = (name.optString("first") + "." + name.optString("last")).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.]", "");
        JSONArray alternatives = new JSONArray();
        for (int i = 0; alternatives.length() < 3 && i < 100; i++) {
            String candidate = (i == 0 ? base : base + i) + "@" + store.domain;
            if (store.account(candidate) == null && !candidate.equals(email)) {
                alternatives.put(candidate);
            }
        }
        JSONObject body = new JSONObject().put("alternatives", alternatives).put("exists", !email.isEmpty() && store.account(email) != null);
        return Res.json(new JSONObject().put("status", 200).put("body", body).put("email", email.isEmpty() ? alternatives.optString(0) : email));
    }

    /**
     * api/v1/user/signup(/mobile): login, domain, name, password, phones. Answers the registration id; the account is
     * made when the code sent to the phone (tokens/send, then signup/confirm) or the phone proof (auth_token) is checked.
     */
    private Res signup(Req req, boolean mobile) throws JSONException {
        return signup(req, mobile, req.param("password"));
    }

    private Res signup(Req req, boolean mobile, String password) throws JSONException {
        MailStore store = server.store();
        String login = MailStore.nz(req.param("login")).trim().toLowerCase(Locale.ROOT);
        String domain = MailStore.nz(req.param("domain")).trim().toLowerCase(Locale.ROOT);
        JSONObject name = json(req.param("name"));
        if (name == null || name.optString("first").trim().isEmpty()) {
            return fieldError("name.first", "required");
        }
        if (name.optString("last").trim().isEmpty()) {
            return fieldError("name.last", "required");
        }
        if (login.isEmpty()) {
            return fieldError("login", "required");
        }
        if (!login.matches("[a-z0-9._-]+")) {
            return fieldError("login", "invalid");
        }
        String email = login + "@" + (domain.isEmpty() ? store.domain : domain.replaceFirst("^@", ""));
        if (store.account(email) != null) {
            return fieldError("login", "exists");
        }
        if (password == null || password.isEmpty()) {
            return fieldError("password", "required");
        }
        if (password.matches("[0-9]+")) {
            return fieldError("password", "invalid_only_digits");
        }
        if (password.equalsIgnoreCase(login)) {
            return fieldError("password", "invalid_as_username");
        }
        if (password.length() < 6) {
            return fieldError("password", "invalid_weak");
        }
        if (password.equals(req.param("answer"))) {
            return fieldError("password", "invalid_as_secret");
        }
        Signup signup = new Signup();
        signup.id = store.randomHex(16);
        signup.login = email;
        signup.password = password;
        signup.first = name.optString("first");
        signup.last = name.optString("last");
        signup.question = req.param("question");
        signup.answer = req.param("answer");
        JSONArray phones = null;
        try {
            phones = req.param("phones") == null ? null : new JSONArray(req.param("phones"));
        } catch (JSONException e) {
            return fieldError("phones[0].phone", "invalid");
        }
        if (phones != null && phones.length() > 0) {
            signup.phone = LegacyApi.normalizePhone(phones.getJSONObject(0).optString("phone"));
            if (signup.phone == null) {
                return fieldError("phones[0].phone", "invalid");
            }
        } else if (mobile) {
            return fieldError("phones[0].phone", "required");
        }
        store.signups.put(signup.id, signup);
        return Res.json(new JSONObject().put("status", 200).put("body", signup.id).put("email", email));
    }

    /**
     * api/v1/user/signup/confirm: reg_token {id, value} (the code sent by tokens/send), or reg_anketa {id, capcha} (the
     * code of the picture that this route gives for an empty request, cookie mrcu); signup/mobile/confirm:
     * auth_token (a phone proof) with the fields of a registration, or login/domain of an earlier one. Makes the account;
     * body = a link that signs in.
     */
    private Res signupConfirm(Req req) throws JSONException {
        MailStore store = server.store();
        Signup signup = null;
        JSONObject token = json(req.param("reg_token"));
        if (token != null) {
            RegToken checked = store.checkCode(token.optString("id"), token.optString("value"));
            if (checked == null) {
                return fieldError("reg_token.value", "invalid");
            }
            signup = store.signups.remove(checked.id);
        } else if (req.param("auth_token") != null) {
            String phone = store.proofs.get(req.param("auth_token"));
            String email = MailStore.nz(req.param("login")).toLowerCase(Locale.ROOT) + "@"
                    + MailStore.nz(req.param("domain")).replaceFirst("^@", "").toLowerCase(Locale.ROOT);
            for (Signup s : store.signups.values()) {
                if (s.login.equals(email)) {
                    signup = s;
                }
            }
            if (phone == null) {
                return fieldError("auth_token", "invalid");
            }
            if (signup == null) {
                // The phone sign-in's token proves the number: the app sends the form itself on this route, without a
                // password (the mailbox is signed in to by phone).
                Res made = signup(req, false, req.param("password", store.randomHex(16)));
                JSONObject answer = new JSONObject(new String(made.body, StandardCharsets.UTF_8));
                if (answer.getInt("status") != 200) {
                    return made;
                }
                signup = store.signups.get(answer.getString("body"));
            }
            store.useProof(req.param("auth_token"));
            store.signups.remove(signup.id);
            signup.phone = phone;
        } else if (json(req.param("reg_anketa")) != null) {
            JSONObject anketa = json(req.param("reg_anketa"));
            if (store.checkCode(req.cookies.get("mrcu"), anketa.optString("capcha")) == null) {
                return fieldError("reg_anketa.capcha", "invalid");
            }
            signup = store.signups.remove(anketa.optString("id"));
        } else if (req.param("reg_token") == null) {
            // A request without a code asks for a picture of one, named by the cookie mrcu.
            String cookie = store.randomHex(16);
            Res picture = Res.bytes(captcha(store.sendCode("user/signup/captcha", "captcha", null, cookie).code), "image/png");
            picture.headers.put("Set-Cookie", List.of("mrcu=" + cookie + "; path=/"));
            return picture;
        }
        if (signup == null) {
            return fieldError("reg_token", "required");
        }
        if (store.account(signup.login) != null) {
            return fieldError("login", "exists");
        }
        Account account = store.addAccount(signup.login, signup.password, signup.first, signup.last);
        account.phone = signup.phone;
        account.question = signup.question;
        account.answer = signup.answer;
        String link = "http://" + req.host + "/cgi-bin/auth?Login=" + LegacyApi.enc(account.login)
                + "&token=" + store.newOneTimeLogin(account) + "&simple=1&mob_json=1";
        return Res.json(new JSONObject().put("status", 200).put("body", link).put("email", account.login));
    }

    // ---------------------------------------------------------------- OAuth and push

    /**
     * POST /token: grant_type password (username, password), refresh_token (refresh_token) or authorization_code
     * (code = a one-time sign-in token). Errors: error_code 1 bad request, 3 bad credentials, 6 bad refresh token.
     */
    Res oauthToken(Req req) {
        try {
            MailStore store = server.store();
            Account account;
            int failure;
            switch (req.param("grant_type", "")) {
                case "password":
                    account = store.checkPassword(req.param("username"), req.param("password", ""));
                    failure = 3;
                    break;
                case "refresh_token":
                    account = store.byRefreshToken(req.param("refresh_token"));
                    failure = 6;
                    break;
                case "authorization_code":
                    account = store.useOneTimeLogin(req.param("code"));
                    failure = 3;
                    break;
                default:
                    return oauthError(1, "unsupported_grant_type");
            }
            if (account == null) {
                return oauthError(failure, failure == 6 ? "invalid_token" : "invalid_grant");
            }
            String[] tokens = store.newOAuthTokens(account);
            if ("refresh_token".equals(req.param("grant_type"))) {
                synchronized (store) {
                    store.refreshTokens.remove(tokens[1]);
                }
                tokens[1] = req.param("refresh_token");
            }
            return Res.json(new JSONObject().put("access_token", tokens[0]).put("refresh_token", tokens[1])
                    .put("expires_in", 3600).put("token_type", "bearer"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Res oauthError(int code, String error) throws JSONException {
        Res res = Res.json(new JSONObject().put("error_code", code).put("error", error));
        return new Res(400, res.body, res.type);
    }

    /**
     * /mail_filter: GET (no session) lists the social networks and services a push filter can name; a POST with
     * settings (a JSON array of per-account push settings, each with "account" and "mpop") stores them.
     */
    Res pushIds(Req req) {
        try {
            String settings = req.param("settings");
            if (req.param("check_token") != null) {
                boolean same = false;
                synchronized (server.store()) {
                    for (Account a : server.store().accounts.values()) {
                        same |= req.param("check_token").equals(a.pushToken);
                    }
                }
                return reply(200, new JSONObject().put("same", same), null);
            }
            if (settings == null) {
                return Res.json(new JSONObject()
                        .put("SocialNetwork", new JSONArray().put(item("Facebook", 1)).put(item("Twitter", 2)).put(item("VK", 3)))
                        .put("SocialService", new JSONArray().put(item("Shops", 11)).put(item("Games", 12)).put(item("News", 13))));
            }
            return pushSettings(settings);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Res pushSettings(String settings) throws JSONException {
        MailStore store = server.store();
        JSONArray list;
        try {
            list = new JSONArray(settings);
        } catch (JSONException e) {
            return reply(400, new JSONObject().put("settings", new JSONObject().put("error", "invalid")), null);
        }
        synchronized (store) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject s = list.getJSONObject(i);
                Account account = store.bySession(s.optString("mpop", null));
                if (account == null || !account.login.equals(s.optString("account").toLowerCase(Locale.ROOT))) {
                    return reply(403, "token", null);
                }
                account.pushSettings = s.toString();
                account.pushToken = s.optString("token", null);
            }
        }
        return reply(200, new JSONObject(), null);
    }

    private static JSONObject item(String name, int id) throws JSONException {
        return new JSONObject().put("name", name).put("id", id);
    }
}
