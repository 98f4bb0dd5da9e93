/*
 * Scans a text form for form_sign_* and form_token_* entries, keeps the values for the sent, move
 * and bounce messages, and reports every complete sign/token pair to a listener. The values live
 * in fields that parseForm never resets. A pair can therefore be completed by a later call, and
 * pairs completed earlier are reported again each time parseForm runs.
 */
package ru.pelraro.auth;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "GoogleAuthStrategy")
public class GoogleAuthStrategy {

    private final static Log log = Log.forClass(GoogleAuthStrategy.class);
    private String sentMessage = null;
    private String sentToken = null;
    private String moveMessage = null;
    private String moveToken = null;
    private String bounceMessage = null;
    private String bounceToken = null;
    private final TokenPairListener listener;

    public GoogleAuthStrategy(final TokenPairListener listener) {
        this.listener = listener;
    }

    /**
     * Each "form_" match is read as a key up to the next double quote, and keys other than sign or
     * token keys are skipped. The value runs from the first colon after the key to the next comma
     * or closing brace, with quotes and colons removed and the result trimmed. For example,
     * "form_sign_sentmsg":"abc", gives the key form_sign_sentmsg and the value abc. If a key has
     * no closing quote, substring throws; the catch logs the error and no pairs are applied for
     * that call.
     */
    public void parseForm(final String form) {
        try {
            if (form != null && form.length() > 0) {
                int pos = 0;
                final StringBuffer sb = new StringBuffer();
                while (true) {
                    pos = form.indexOf("form_", pos);
                    if (pos < 0) {
                        break;
                    }
                    final int start = pos;
                    pos = form.indexOf('\"', pos);
                    final String key = form.substring(start, pos).trim();
                    // pos already points at the key's closing quote, so the next search starts
                    // past this key and the loop cannot revisit it.
                    if (!(key.contains("form_sign_") || key.contains("form_token_"))) {
                        continue;
                    }
                    final int colon = form.indexOf(':', start);
                    if (colon > 0) {
                        sb.setLength(0);
                        for (pos = colon; pos < form.length(); pos++) {
                            final char ch = form.charAt(pos);
                            if (ch == ',' || ch == '}') {
                                break;
                            }
                            if (!(ch == '\"' || ch == ':')) {
                                sb.append(ch);
                            }
                        }
                        final String value = sb.toString().trim();
                        log.debug("key: " + key);
                        storeFormValue(key, value);
                    }
                }
            }
            // Runs even for a null or empty form, so pairs stored by earlier calls are still
            // reported.
            applyTokenPairs();
        } catch (final Throwable e) {
            log.errorWithThrowable(e.getMessage(), e);
        }
    }

    /**
     * A pair is reported only when both its message and its token are non-null; a lone half waits
     * for a later form.
     */
    private void applyTokenPairs() {
        if (sentMessage != null && sentToken != null) {
            listener.setSendTokensPair(sentMessage, sentToken);
        }
        if (moveMessage != null && moveToken != null) {
            listener.setMoveTokensPair(moveMessage, moveToken);
        }
        if (bounceMessage != null && bounceToken != null) {
            listener.setBounceTokensPair(bounceMessage, bounceToken);
        }
    }

    /**
     * Keys must match exactly; other form_sign_ or form_token_ names are ignored, and a repeated
     * key overwrites the earlier value.
     */
    private void storeFormValue(final String name, final String value) {
        if (name.equals("form_sign_bouncemsg")) {
            bounceMessage = value;
        } else if (name.equals("form_sign_movemsg")) {
            moveMessage = value;
        } else if (name.equals("form_sign_sentmsg")) {
            sentMessage = value;
        } else if (name.equals("form_token_bouncemsg")) {
            bounceToken = value;
        } else if (name.equals("form_token_movemsg")) {
            moveToken = value;
        } else if (name.equals("form_token_sentmsg")) {
            sentToken = value;
        }
    }

    public interface TokenPairListener {
        void setSendTokensPair(String message, String token);

        void setMoveTokensPair(String message, String token);

        void setBounceTokensPair(String message, String token);
    }
}
