/*
 * Splits a header line in a single pass in parse, tracking whether it is inside quotes or angle
 * brackets, and hands each piece to addPart. addPart uses lastIndexOutsideQuotes to find the last
 * '<' outside quotes. It takes the text up to the next '>' as the address and the text before the
 * '<', passed through unquote, as the name.
 */
package ru.pelraro.util.email;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a header line such as "Ann <a@x>, \"Doe, John\" <j@y>; b@z" into its addresses.
 * Addresses are split at commas and semicolons outside quotes and angle brackets; empty parts
 * are skipped. A part with angle brackets gives the name before them (unquoted) and the address
 * inside them; any other part is the address itself. Null or empty input gives an empty array.
 */
public class EmailAddressParser {

    public static EmailAddress[] parse(CharSequence text) {
        List<EmailAddress> result = new ArrayList<>();
        if (text != null) {
            StringBuilder part = new StringBuilder();
            boolean quoted = false;
            boolean bracket = false;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // Inside quotes, a backslash and the character after it are copied together. An
                // escaped quote therefore neither ends the quoted run nor lets a following comma
                // split the part. A backslash as the last character is copied as is.
                if (quoted && c == '\\' && i + 1 < text.length()) {
                    part.append(c).append(text.charAt(++i));
                    continue;
                }
                if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && c == '<') {
                    bracket = true;
                } else if (!quoted && c == '>') {
                    bracket = false;
                } else if (!quoted && !bracket && (c == ',' || c == ';')) {
                    addPart(part.toString(), result);
                    part.setLength(0);
                    continue;
                }
                // Quote and bracket characters stay in the part, because addPart needs them to
                // find the name and the address.
                part.append(c);
            }
            addPart(part.toString(), result);
        }
        return result.toArray(new EmailAddress[result.size()]);
    }

    private static void addPart(String part, List<EmailAddress> result) {
        part = part.trim();
        if (part.isEmpty()) {
            return;
        }
        int open = lastIndexOutsideQuotes(part, '<');
        // Without a '>' after the '<', the whole part becomes the address: Ann <a@x gives the
        // address Ann <a@x and no name.
        int close = open < 0 ? -1 : part.indexOf('>', open);
        if (open < 0 || close < 0) {
            result.add(new EmailAddress(null, part, null));
            return;
        }
        String email = part.substring(open + 1, close).trim();
        String name = unquote(part.substring(0, open).trim());
        // An empty name or address becomes null, so <> alone gives an entry with both null.
        result.add(new EmailAddress(name.isEmpty() ? null : name, email.isEmpty() ? null : email, null));
    }

    private static int lastIndexOutsideQuotes(String text, char wanted) {
        int found = -1;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted && c == '\\') {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == wanted) {
                found = i;
            }
        }
        return found;
    }

    private static String unquote(String name) {
        if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return name;
    }
}
