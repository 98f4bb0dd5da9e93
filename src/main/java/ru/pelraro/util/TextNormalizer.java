/*
 * Maps each Russian letter to a Latin string through two index-aligned tables, looking letters up
 * in lowercase and restoring capitals afterwards. A shared instance is exposed.
 */
package ru.pelraro.util;

/**
 * Latin transliteration of Russian text, so that a contact written in Cyrillic is also found by a
 * query typed in Latin letters. Other characters stay as they are; the case of each letter is
 * kept.
 */
public class TextNormalizer {

    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    /**
     * Aligned with CYRILLIC by index, 33 entries each. ъ and ь map to "", so they vanish from the
     * output.
     */
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y",
            "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "sch", "",
            "y", "", "e", "yu", "ya"};

    private static final TextNormalizer INSTANCE = new TextNormalizer();

    public static TextNormalizer getInstance() {
        return INSTANCE;
    }

    public String normalize(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Looking up the lowercase form lets capital letters find their entry too.
            int index = CYRILLIC.indexOf(Character.toLowerCase(c));
            if (index < 0) {
                result.append(c);
            } else if (Character.isUpperCase(c) && LATIN[index].length() > 0) {
                result.append(Character.toUpperCase(LATIN[index].charAt(0))).append(LATIN[index].substring(1));
            } else {
                result.append(LATIN[index]);
            }
        }
        return result.toString();
    }
}
