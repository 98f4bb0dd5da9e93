package ru.pelraro.stub.mailserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelraro.stub.mailserver.SignInTest.body;
import static ru.pelraro.stub.mailserver.SignInTest.open;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Sending as the app's compose flow does it (UploadAttachmentCmd, RemoveAttachmentCmd, SendMessageCommand): the letter
 * lands in the sender's Sent and in the local recipient's Inbox, with the uploads that were not removed.
 */
public class SendMessageTest {

    private static final String BOUNDARY = "Ij5ae0ae0cH2KM7ei4Ef1ei4KM7ae0";
    private String alice;
    private String bob;

    @Before
    public void setUp() throws Exception {
        MailServer.start().reset();
        alice = signIn("alice%40pelraro.test", "alice-pass");
        bob = signIn("bob%40pelraro.test", "bob-pass");
    }

    @Test
    public void sentLetterLandsInSentAndInTheRecipientsInbox() throws Exception {
        JSONObject kept = upload("1a2b3c4d", "notes.txt", "keep me").getJSONObject(2);
        JSONObject dropped = upload("1a2b3c4d", "draft.txt", "drop me").getJSONObject(2);
        assertEquals("OK", post("/cgi-bin/attach_upload2?ajax_call=1&func_name=cbHardDeleteFile&data=" + enc("[\"" + dropped.getString("FileId") + "\",\"message=1a2b3c4d\"]"),
                "message=1a2b3c4d&data=-" + dropped.getString("FileId") + "&ajax_call=1").getString(1));

        JSONObject sent = post("/cgi-bin/sentmsg?ajaxmode=1&ajax_call=1", "send=1&message=1a2b3c4d&Body=" + enc("See the notes")
                + "&Subject=" + enc("Notes") + "&security_image_word=null&CC=null&BCC=null&To=" + enc("Bob Brown <bob@pelraro.test>")
                + "&func_name=send").getJSONObject(2);
        assertEquals("", sent.getString("Error"));

        JSONArray sentRow = list(alice, 500000).getJSONArray(0);
        assertEquals("Notes", sentRow.getString(9));
        JSONArray inboxRow = list(bob, 0).getJSONArray(0);
        assertEquals("Notes", inboxRow.getString(9));
        assertEquals(1, inboxRow.getInt(1));

        JSONObject letter = new JSONArray(body(open("/cgi-bin/readmsg?id=" + inboxRow.getString(0) + "&mobile=1&json=Y", bob))).getJSONObject(2);
        assertTrue(letter.getString("FromFull").contains("alice@pelraro.test"));
        assertEquals(1, letter.getJSONArray("Attachments").length());
        String partId = letter.getJSONArray("Attachments").getJSONObject(0).getString("PartID");
        assertEquals("keep me", body(open("/notes.txt?id=" + partId + "&mode=attachment&notype=1", bob)));
    }

    @Test
    public void letterWithoutValidRecipientIsNotSent() throws Exception {
        JSONObject answer = post("/cgi-bin/sentmsg?ajaxmode=1&ajax_call=1", "send=1&message=5e6f7a8b&Body=x&Subject=x&To=" + enc("bob at home") + "&func_name=send").getJSONObject(2);
        assertTrue(answer.getString("Error"), answer.getString("Error").length() > 0);
        assertEquals(1, list(alice, 500000).length());
    }

    private static String signIn(String login, String password) throws Exception {
        String cookie = open("/cgi-bin/auth?Login=" + login + "&Password=" + password + "&mob_json=1", null).getHeaderField("Set-Cookie");
        return cookie.substring(0, cookie.indexOf(';'));
    }

    private static JSONArray list(String session, long folder) throws Exception {
        return new JSONArray(body(open("/cgi-bin/msglist?folder=" + folder + "&offset=0&limit=60", session))).getJSONObject(2).getJSONArray("Messages");
    }

    private JSONArray post(String path, String form) throws Exception {
        return send(path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
    }

    private JSONArray upload(String messageId, String name, String text) throws Exception {
        String part = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"message_id\"\r\n\r\n" + messageId + "\r\n"
                + "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: multipart/form-data\r\n\r\n" + text + "\r\n--" + BOUNDARY + "--\r\n";
        return send("/cgi-bin/sentmsg?ajax_upload=1&dataType=script&ajax_call=1&func_name=upload&message=" + messageId,
                "multipart/form-data; boundary=" + BOUNDARY, part.getBytes(StandardCharsets.UTF_8));
    }

    private JSONArray send(String path, String type, byte[] data) throws Exception {
        HttpURLConnection c = open(path, alice);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        return new JSONArray(body(c));
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }
}
