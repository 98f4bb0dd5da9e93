/*
 * Holds string helpers for server text: NFC normalization, HTML entity decoding and comma joining.
 * decode walks the text once, and at each '&' asks decodeEntity to resolve the name up to the next
 * ';'.
 */
package ru.pelraro.util;

import android.text.TextUtils;

import java.text.Normalizer;
import java.util.Collection;

public class StringUtils {

    /**
     * Unicode NFC form of server text, so that the same name or address always compares equal.
     * Null stays null.
     */
    public static String normalize(String text) {
        return text == null ? null : Normalizer.normalize(text, Normalizer.Form.NFC);
    }

    /**
     * Decodes the HTML entities with which the message list escapes its text fields: the named
     * ones (amp, lt, gt, quot, apos, nbsp) and numeric ones in decimal or hex. An unknown or
     * broken entity stays as it is.
     */
    public static String decode(String text) {
        // Returns the same instance when there is nothing to decode, including for null.
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // Only the first ';' after the '&' ends the entity. In "A & B; C" the candidate is "
            // B", which is unknown, so the text stays the same.
            int end = c == '&' ? text.indexOf(';', i) : -1;
            // Requires at least one character between '&' and ';', so "&;" is copied literally.
            String decoded = end > i + 1 ? decodeEntity(text.substring(i + 1, end)) : null;
            if (decoded != null) {
                result.append(decoded);
                i = end + 1;
            } else {
                // On failure only the '&' is consumed, and the rest of the would-be entity is
                // copied character by character on later passes.
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    private static String decodeEntity(String entity) {
        switch (entity) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return "\u00a0";
        }
        // "#65" and "#x41" both give "A". A lone "#" fails to parse and returns null.
        if (entity.startsWith("#")) {
            try {
                int codePoint = entity.startsWith("#x") || entity.startsWith("#X")
                        ? Integer.parseInt(entity.substring(2), 16)
                        : Integer.parseInt(entity.substring(1));
                return new String(Character.toChars(codePoint));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Separates items with ", ", so ["a", "b"] gives "a, b".
     */
    public static String join(Collection<String> items) {
        return TextUtils.join(", ", items);
    }
}
