/*
 * A single callback that gets only the new validity, not the phone text.
 */
package ru.pelraro.registration.ui;

/**
 * Told when a typed phone number becomes valid or stops being valid.
 */
public interface PhoneTextLengthChanged {
    void onPhoneValidationChanged(boolean valid);
}
