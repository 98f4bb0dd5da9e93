/*
 * Checks that ExtraParamsSigner, given a URL and body parameters, yields the same signature as
 * UrlSigner over a URL carrying those parameters in its query, and that body values change it. The
 * plain framework Application replaces the app's own class, so the app's start-up does not run.
 */
package ru.pelraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Form posts (FormPostCmd, PostRequest) sign URL and body parameters together, so the server can
 * check the signature over all parameters of the request whichever part carried them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PostSigningTest {

    private static final Uri URL = Uri.parse("http://localhost:18089/cgi-bin/sendmsg?token=t1");

    /**
     * The body is the same each time apart from the subject and is signed together with the test
     * URL.
     */
    private static String sign(String subject) {
        List<NameValuePair> body = Arrays.<NameValuePair>asList(
                new BasicNameValuePair("subject", subject), new BasicNameValuePair("body", "Hello"));
        return new ExtraParamsSigner(URL, body).getSignature();
    }

    @Test
    public void bodyParametersAreSignedWithTheUrl() {
        Uri allInQuery = URL.buildUpon().appendQueryParameter("subject", "Hi").appendQueryParameter("body", "Hello").build();
        // The body parameters are appended after the URL's own query parameter, in body order. A
        // one-character change in a value must change the signature.
        assertEquals(new UrlSigner(allInQuery).getSignature(), sign("Hi"));
        assertNotEquals(sign("Hi"), sign("Hi!"));
    }
}
