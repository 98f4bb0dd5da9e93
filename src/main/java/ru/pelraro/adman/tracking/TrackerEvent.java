/*
 * Install tracking event kinds, each paired with the string value it stores.
 */
package ru.pelraro.adman.tracking;

public enum TrackerEvent {
    INSTALL("install"),
    REFFERER("install_referrer");


    private final String value;

    private TrackerEvent(String value) {
        this.value = value;
    }
}
