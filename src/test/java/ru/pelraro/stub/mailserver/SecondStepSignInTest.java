package ru.pelraro.stub.mailserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.stub.mailserver.SignInTest.body;
import static ru.pelraro.stub.mailserver.SignInTest.open;

import android.app.Application;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.auth.request.AuthorizeSecStepRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.resources.AppResources;

/**
 * An account with a second step (carol): the password alone gives the second-step page; the right code there ends on
 * http://mobile-auth/success?token=..., and the app's AuthorizeSecStepRequest signs in with that token once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SecondStepSignInTest {

    @Before
    public void setUp() {
        MailServer.start().reset();
    }

    @Test
    public void rightCodeOnTheSecondStepPageSignsIn() throws Exception {
        HttpURLConnection auth = open("/cgi-bin/auth?Login=carol%40pelraro.test&Password=carol-pass&mob_json=1", null);
        JSONObject answer = new JSONObject(body(auth));
        assertEquals("secstep", answer.getString("status"));
        String secstep = auth.getHeaderField("Set-Cookie");
        secstep = secstep.substring(0, secstep.indexOf(';'));
        String page = answer.getString("secstep_url").replaceFirst("^http://[^/]+", "");

        assertEquals(200, postCode(page, secstep, "111111").getResponseCode());
        HttpURLConnection right = postCode(page, secstep, "424242");
        assertEquals(302, right.getResponseCode());
        String location = right.getHeaderField("Location");
        assertTrue(location, location.startsWith("http://mobile-auth/success?token="));
        String token = location.substring(location.indexOf('=') + 1);

        AttachPreviewCache host = new AttachPreviewCache(RuntimeEnvironment.getApplication(), "auth", AppResources.string.auth_scheme, AppResources.string.auth_host);
        AuthorizeSecStepRequest login = new AuthorizeSecStepRequest(RuntimeEnvironment.getApplication(), host, "carol@pelraro.test", token);
        login.executeRequest();
        assertEquals(Request.ResponseStatus.OK, login.getStatus());
        assertNotNull(login.getMpopCookie());

        AuthorizeSecStepRequest replay = new AuthorizeSecStepRequest(RuntimeEnvironment.getApplication(), host, "carol@pelraro.test", token);
        replay.executeRequest();
        assertEquals(Request.ResponseStatus.INVALID_LOGIN, replay.getStatus());
    }

    private static HttpURLConnection postCode(String page, String cookie, String code) throws Exception {
        HttpURLConnection c = open(page, cookie);
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("code=" + code).getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
