/*
 * Callbacks a confirmation fragment sends to its host activity: phone-code requests, local and
 * server check failures, and the registration outcome.
 */
package ru.pelraro.registration.ui;

public interface ConfirmationActivityInterface {
    void onSendPhoneCode();
    void onPhoneNumberValidatorFailed();
    void onPhoneCodeValidatorFailed();
    void onCaptchaValidatorFailed();
    void onPhoneCodeServerError();
    void onCaptchaServerError();
    void onPhoneNumberServerError();
    void onRegistrationFailed();
    void onAccountRegistered(String domain, AccountData accountData, String authType);
}
