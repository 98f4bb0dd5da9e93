package ru.pelraro.stub.mailserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.HostProvider;
import ru.pelraro.auth.request.HttpsAuthorizeLoginRequest;
import ru.pelraro.auth.request.MpopTokenRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.resources.AppResources;

/**
 * Sign-in at the replacement mail server through the app's own requests: HttpsAuthorizeLoginRequest (GET cgi-bin/auth
 * with Login and Password) gets the Mpop cookie, and MpopTokenRequest (api/v1/tokens) turns that cookie into the
 * token the mail API takes; a wrong password or an unknown cookie gets nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInTest {

    private Context context;
    private HostProvider host;

    @Before
    public void setUp() {
        MailServer.start().reset();
        context = RuntimeEnvironment.getApplication();
        host = new AttachPreviewCache(context, "auth", AppResources.string.auth_scheme, AppResources.string.auth_host);
    }

    @Test
    public void rightPasswordGivesASessionTheMailApiAccepts() throws Exception {
        HttpsAuthorizeLoginRequest login = new HttpsAuthorizeLoginRequest(context, host, "alice@pelraro.test", "alice-pass");
        login.executeRequest();
        assertEquals(Request.ResponseStatus.OK, login.getStatus());
        assertTrue(login.getSecurityTokens().contains("form_token_sentmsg"));

        MpopTokenRequest token = new MpopTokenRequest(host, "Mpop=" + login.getMpopCookie(), "alice@pelraro.test");
        token.executeRequest();
        assertEquals(Request.ResponseStatus.OK, token.getStatus());
        JSONArray folders = new JSONArray(body(open("/cgi-bin/checknew?force=1&mobile=1&token=" + token.getToken(), null)));
        assertEquals("OK", folders.getString(1));
        assertEquals("Inbox", folders.getJSONArray(8).getJSONArray(0).getString(1));
    }

    @Test
    public void wrongPasswordOrUnknownSessionIsRefused() throws Exception {
        HttpsAuthorizeLoginRequest login = new HttpsAuthorizeLoginRequest(context, host, "alice@pelraro.test", "bob-pass");
        login.executeRequest();
        assertEquals(Request.ResponseStatus.INVALID_LOGIN, login.getStatus());
        assertNull(login.getMpopCookie());

        MpopTokenRequest token = new MpopTokenRequest(host, "Mpop=0123456789abcdef", "alice@pelraro.test");
        token.executeRequest();
        assertEquals(Request.ResponseStatus.INVALID_LOGIN, token.getStatus());
        assertEquals("NoAuth", new JSONArray(body(open("/cgi-bin/checknew?force=1", "Mpop=0123456789abcdef"))).getString(1));
    }

    static HttpURLConnection open(String path, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + MailServer.start().getPort() + path).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
             Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
