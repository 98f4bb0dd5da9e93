/*
 * Stand-in for the Google and Outlook sign-in servers (accounts.google.com, www.googleapis.com, login.live.com,
 * apis.live.net), part of the replacement mail server: their sign-in page, the code-for-token exchange, and the
 * user-info call, for the provider accounts seeded in mailserver-data.json ("providerAccounts"). The start's host part
 * routes the app's https requests to these hosts here, as /<host>/<path>. A refresh token handed out here is what the
 * mail server's oauth2_google_token / oauth2_outlook_token exchange accepts. A code that the Google sign-in stand-in on
 * the device (GoogleAuthUtil) hands out, "google-stand-in:<account>:<n>", is taken for that device account.
 */
package ru.pelraro.stub.mailserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

import ru.pelraro.stub.mailserver.MailServer.Res;

class ProviderApi {

    static final String GOOGLE = "google";
    static final String OUTLOOK = "outlook";

    private final MailServer server;

    ProviderApi(MailServer server) {
        this.server = server;
    }

    /** The request for /<host>/<path>, or null when the host is not one of the providers'. */
    Res handle(MailServer.Req req, String host, String path) {
        try {
            return handleChecked(req, host, path);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Res handleChecked(MailServer.Req req, String host, String path) throws JSONException {
        switch (host + path) {
            case "accounts.google.com/o/oauth2/auth":
                return signInPage(req, GOOGLE);
            case "login.live.com/oauth20_authorize.srf":
                return signInPage(req, OUTLOOK);
            case "accounts.google.com/o/oauth2/token":
                return token(req, GOOGLE);
            case "login.live.com/oauth20_token.srf":
                return token(req, OUTLOOK);
            case "www.googleapis.com/oauth2/v1/userinfo":
                String auth = req.header("Authorization");
                String google = grant(auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null, "access", GOOGLE);
                // Only the email field is sent back, while Google's v1 userinfo answer also
                // carries fields such as id and verified_email.
                return google == null ? error(401, "invalid_token") : Res.json(new JSONObject().put("email", google));
            case "apis.live.net/v5.0/me":
                String outlook = grant(req.param("access_token"), "access", OUTLOOK);
                // Only emails.account is filled in, while the Live Connect /me answer also carries
                // id, name and the other emails fields.
                return outlook == null ? error(401, "invalid_token")
                        : Res.json(new JSONObject().put("emails", new JSONObject().put("account", outlook)));
            case "login.live.com/oauth20_desktop.srf":
                return Res.html("<html><body></body></html>");
            default:
                return host.equals("accounts.google.com") || host.equals("login.live.com") ? Res.text(404, "not found") : null;
        }
    }

    /** The provider's sign-in page; a right e-mail and password go on to the client's redirect URI with a code. */
    private Res signInPage(MailServer.Req req, String provider) {
        String redirect = req.param("redirect_uri", "");
        String email = req.param("email", req.param("login_hint", "")).trim().toLowerCase(Locale.ROOT);
        boolean posted = "POST".equals(req.method);
        if (posted && req.param("password", "").equals(accounts().get(provider + ":" + email))) {
            String code = server.store().randomHex(20);
            grants().put("code:" + code, provider + ":" + email);
            return Res.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
        }
        return Res.html("<html><body><form method=\"post\">" + (posted ? "<p>Wrong e-mail or password</p>" : "")
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + redirect + "\"/>"
                + "<input name=\"email\" value=\"" + email + "\"/><input type=\"password\" name=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>");
    }

    /** Exchanges a code (grant_type authorization_code) or a refresh token (refresh_token) for an access token. */
    private Res token(MailServer.Req req, String provider) throws JSONException {
        // This stub never reads client_id, client_secret or redirect_uri, unlike the Google and
        // Microsoft token endpoints, which refuse a code exchange whose client or redirect URI
        // does not match.
        String grantType = req.param("grant_type", "");
        String subject = null;
        if (grantType.equals("authorization_code")) {
            String code = req.param("code", "");
            subject = grants().remove("code:" + code);
            if (subject == null && provider.equals(GOOGLE) && code.startsWith("google-stand-in:")) {
                String device = code.substring("google-stand-in:".length(), Math.max(code.lastIndexOf(':'), "google-stand-in:".length()));
                subject = accounts().containsKey(GOOGLE + ":" + device.toLowerCase(Locale.ROOT)) ? GOOGLE + ":" + device.toLowerCase(Locale.ROOT) : null;
            }
        } else if (grantType.equals("refresh_token")) {
            subject = grants().get("refresh:" + req.param("refresh_token", ""));
        }
        if (subject == null || !subject.startsWith(provider + ":")) {
            return error(400, "invalid_grant");
        }
        MailStore store = server.store();
        String access = store.randomHex(24);
        grants().put("access:" + access, subject);
        JSONObject answer = new JSONObject().put("access_token", access).put("token_type", "Bearer").put("expires_in", 3600);
        if (grantType.equals("authorization_code")) {
            String refresh = store.randomHex(24);
            grants().put("refresh:" + refresh, subject);
            answer.put("refresh_token", refresh);
        }
        return Res.json(answer);
    }

    /** The e-mail of the provider account that a token of this kind ("code", "access", "refresh") stands for. */
    String grant(String token, String kind, String provider) {
        String subject = token == null ? null : grants().get(kind + ":" + token);
        return subject != null && subject.startsWith(provider + ":") ? subject.substring(provider.length() + 1) : null;
    }

    private Map<String, String> accounts() {
        return server.store().providerAccounts;
    }

    private Map<String, String> grants() {
        return server.store().providerGrants;
    }

    private static Res error(int status, String error) throws JSONException {
        Res res = Res.json(new JSONObject().put("error", error));
        return new Res(status, res.body, res.type);
    }
}
