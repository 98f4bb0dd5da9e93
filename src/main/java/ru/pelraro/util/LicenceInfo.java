/*
 * Immutable name-and-text pair, Serializable so Java serialization can write it whole.
 */
package ru.pelraro.util;

import java.io.Serializable;

/**
 * A component licence shown on the acknowledgements screen: its name and full text.
 */
public class LicenceInfo implements Serializable {

    private final String name;
    private final String text;

    public LicenceInfo(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
