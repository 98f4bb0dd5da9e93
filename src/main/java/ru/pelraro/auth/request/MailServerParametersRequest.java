/*
 * Holds an enum with no constants, so no value of it can exist and values() is empty.
 */
package ru.pelraro.auth.request;

/**
 * Names the fields that the server found wrong in sent mail server settings (the settings form is
 * not part of this app, so no field is named yet).
 */
public class MailServerParametersRequest {

    public enum ENUM_INVALID_FIELD {
    }
}
