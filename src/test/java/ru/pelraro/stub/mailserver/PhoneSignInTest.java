package ru.pelraro.stub.mailserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.HostProvider;
import ru.pelraro.auth.request.PhoneTokenAuthRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.SendSmsCode;
import ru.pelraro.auth.request.SmsLoginRequest;
import ru.pelraro.resources.AppResources;

/**
 * Sign-in by phone through the app's own requests (SendSmsCode, SmsLoginRequest, PhoneTokenAuthRequest) against the
 * replacement mail server: the code sent to the phone names the mailbox of that phone and signs in to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneSignInTest {

    private Context context;
    private HostProvider host;

    @Before
    public void setUp() {
        MailServer.start().reset();
        context = RuntimeEnvironment.getApplication();
        host = new AttachPreviewCache(context, "auth", AppResources.string.auth_scheme, AppResources.string.auth_host);
    }

    @Test
    public void codeFromThePhoneSignsInToItsMailbox() throws Exception {
        SendSmsCode send = new SendSmsCode(host, "+7 999 000-00-01", false);
        send.executeRequest();
        assertEquals(Request.ResponseStatus.OK, send.getStatus());
        assertEquals("+79990000001", send.getNormalizedPhone());
        String code = MailServer.get().store().lastCode("+79990000001");

        SmsLoginRequest wrong = new SmsLoginRequest(host, "+79990000001", code + "0");
        wrong.executeRequest();
        assertEquals(Request.ResponseStatus.INVALID_LOGIN, wrong.getStatus());

        SmsLoginRequest login = new SmsLoginRequest(host, "+79990000001", code);
        login.executeRequest();
        assertEquals(Request.ResponseStatus.OK, login.getStatus());
        assertEquals(Collections.singletonList("alice@pelraro.test"), login.getEmails());

        PhoneTokenAuthRequest auth = new PhoneTokenAuthRequest(context, host, "alice@pelraro.test", login.getPhoneToken());
        auth.executeRequest();
        assertEquals(Request.ResponseStatus.OK, auth.getStatus());
        assertNotNull(auth.getMpopCookie());
        assertEquals("OK", new JSONArray(SignInTest.body(SignInTest.open("/cgi-bin/checknew", "Mpop=" + auth.getMpopCookie()))).getString(1));

        PhoneTokenAuthRequest again = new PhoneTokenAuthRequest(context, host, "alice@pelraro.test", login.getPhoneToken());
        again.executeRequest();
        assertEquals(Request.ResponseStatus.INVALID_LOGIN, again.getStatus());
    }
}
