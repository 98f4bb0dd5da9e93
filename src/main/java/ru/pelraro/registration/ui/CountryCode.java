/*
 * Immutable pair of a phone code and a national number length, both fixed at construction and only
 * read afterwards.
 */
package ru.pelraro.registration.ui;

/**
 * A country's phone code (digits only, e.g. "7") and the length of the national number that
 * follows it.
 */
public class CountryCode {

    private final String phoneCode;
    private final int phoneNumberLength;

    public CountryCode(String phoneCode, int phoneNumberLength) {
        this.phoneCode = phoneCode;
        this.phoneNumberLength = phoneNumberLength;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    /**
     * Counts the characters of the code string, so "7" gives 1 and "380" gives 3; a null code
     * throws here.
     */
    public int getPhoneCodeLength() {
        return phoneCode.length();
    }

    public int getPhoneNumberLength() {
        return phoneNumberLength;
    }
}
