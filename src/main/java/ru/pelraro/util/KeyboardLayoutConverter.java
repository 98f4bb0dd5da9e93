/*
 * Swaps each character between two parallel key tables, so text typed with one layout is rewritten
 * as if typed on the other. Characters found in neither table are copied unchanged. A single
 * shared instance serves all callers.
 */
package ru.pelraro.util;

/**
 * Retypes text on the other keyboard layout (Russian ЙЦУКЕН and English QWERTY share keys), for
 * a query typed with the wrong layout: "ghbdtn" becomes "привет" and back.
 */
public class KeyboardLayoutConverter {

    /**
     * ENGLISH and RUSSIAN are aligned by index, one position per physical key, so both must keep
     * the same length (66) and order. For example 'g' is at index 16 here and 'п' is at index 16
     * below.
     */
    private static final String ENGLISH = "qwertyuiop[]asdfghjkl;'zxcvbnm,.`QWERTYUIOP{}ASDFGHJKL:\"ZXCVBNM<>~";
    private static final String RUSSIAN = "йцукенгшщзхъфывапролджэячсмитьбюёЙЦУКЕНГШЩЗХЪФЫВАПРОЛДЖЭЯЧСМИТЬБЮЁ";

    private static final KeyboardLayoutConverter INSTANCE = new KeyboardLayoutConverter();

    public static KeyboardLayoutConverter getInstance() {
        return INSTANCE;
    }

    /**
     * Returns an empty string when no character of the text has a key on the other layout.
     */
    public String convert(String text) {
        StringBuilder result = new StringBuilder(text.length());
        boolean converted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The two alphabets share no characters, so at most one lookup can succeed. Checking
            // ENGLISH first therefore never hides a Russian match.
            int english = ENGLISH.indexOf(c);
            int russian = RUSSIAN.indexOf(c);
            if (english >= 0) {
                result.append(RUSSIAN.charAt(english));
                converted = true;
            } else if (russian >= 0) {
                result.append(ENGLISH.charAt(russian));
                converted = true;
            } else {
                result.append(c);
            }
        }
        // The text must not be null. An input with only digits or spaces yields "", so callers can
        // tell that no alternative spelling exists.
        return converted ? result.toString() : "";
    }
}
