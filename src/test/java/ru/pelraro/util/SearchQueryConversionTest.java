package ru.pelraro.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The second forms of a contact search query: the same keys on the other keyboard layout, and the
 * Latin transliteration that contact search words also carry.
 */
public class SearchQueryConversionTest {

    @Test
    public void queryIsRetypedOnTheOtherLayout() {
        assertEquals("привет", KeyboardLayoutConverter.getInstance().convert("ghbdtn"));
        assertEquals("Ghbdtn", KeyboardLayoutConverter.getInstance().convert("Привет"));
        // Nothing to retype: an empty result lets the caller fall back to the transliteration.
        assertEquals("", KeyboardLayoutConverter.getInstance().convert("123"));
    }

    @Test
    public void cyrillicIsTransliteratedKeepingCase() {
        assertEquals("Schukin Yuriy", TextNormalizer.getInstance().normalize("Щукин Юрий"));
        assertEquals("ann@pelraro.test", TextNormalizer.getInstance().normalize("ann@pelraro.test"));
    }
}
