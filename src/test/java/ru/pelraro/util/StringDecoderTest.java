package ru.pelraro.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Attachment file names and list fields as the server sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringDecoderTest {

    @Test
    public void encodedWordsOfFileNamesAreDecoded() {
        assertEquals("привет.txt", StringDecoder.decode("=?UTF-8?B?0L/RgNC40LLQtdGC?=.txt"));
        assertEquals("a b c.pdf", StringDecoder.decode("=?utf-8?Q?a_b?= =?utf-8?Q?_c?=.pdf"));
        assertEquals("plain name.doc", StringDecoder.decode("plain name.doc"));
        assertEquals("=?nosuch?B?AA==?=", StringDecoder.decode("=?nosuch?B?AA==?="));
    }

    @Test
    public void listFieldEntitiesAreDecodedOnce() {
        assertEquals("Tom & \"Jerry\" <t@x> é", StringUtils.decode("Tom &amp; &quot;Jerry&quot; &lt;t@x&gt; &#233;"));
        assertEquals("&amp; &bogus; & x", StringUtils.decode("&amp;amp; &bogus; & x"));
    }
}
