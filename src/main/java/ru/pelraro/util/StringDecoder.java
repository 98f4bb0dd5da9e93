/*
 * Scans the text for encoded words with a regex and copies the plain stretches between them. Each
 * word is decoded by decodeWord, and a word that fails to decode is kept raw. Whitespace between
 * two successfully decoded words is dropped; other text is kept.
 */
package ru.pelraro.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File names of attachments come as the mail part carries them: plain, or as MIME encoded words
 * ("=?UTF-8?B?...?=" or "=?UTF-8?Q?...?="). The words are decoded, the blanks between two encoded
 * words dropped; a word with an unknown charset or a broken body stays as it is.
 */
public class StringDecoder {

    /**
     * Groups: 1 is the charset, 2 is the B or Q letter in either case, and 3 is the body. A body
     * containing '?' cannot match, so such a word is left as plain text.
     */
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");

    /**
     * Example: "=?UTF-8?Q?a_b?= =?UTF-8?Q?c?=" gives "a b" for the first word. The single blank
     * that follows is skipped because the previous word decoded, then "c" is appended, so the
     * result is "a bc".
     */
    public static String decode(String text) {
        Matcher matcher = ENCODED_WORD.matcher(text);
        StringBuilder result = new StringBuilder();
        int last = 0;
        boolean lastWasEncoded = false;
        while (matcher.find()) {
            String between = text.substring(last, matcher.start());
            String word = decodeWord(matcher.group(1), matcher.group(2), matcher.group(3));
            // Text before the first word is always kept, even when it is blank. The blank is
            // dropped only when it is all whitespace and follows a decoded word.
            if (!(lastWasEncoded && between.trim().isEmpty())) {
                result.append(between);
            }
            result.append(word != null ? word : matcher.group());
            // A word that failed to decode is kept raw and does not count as encoded, so the blank
            // after it is preserved.
            lastWasEncoded = word != null;
            last = matcher.end();
        }
        return result.append(text.substring(last)).toString();
    }

    /**
     * Returns null for an unknown charset or a malformed body. NumberFormatException from a bad
     * hex pair is an IllegalArgumentException, so it is caught here too.
     */
    private static String decodeWord(String charset, String encoding, String body) {
        try {
            byte[] bytes;
            if (encoding.equalsIgnoreCase("B")) {
                bytes = Base64.decode(body, Base64.DEFAULT);
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < body.length(); i++) {
                    char c = body.charAt(i);
                    // In Q encoding an underscore stands for a space.
                    if (c == '_') {
                        out.write(' ');
                    } else if (c == '=' && i + 2 < body.length()) {
                        out.write(Integer.parseInt(body.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        out.write(c);
                    }
                }
                bytes = out.toByteArray();
            }
            // The bytes are interpreted in the charset named by the word itself.
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return null;
        }
    }
}
