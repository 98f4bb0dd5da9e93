/*
 * Callbacks to the registration host: per-field validator failures and server errors, plus a
 * signal that the confirmation screen is opening.
 */
package ru.pelraro.registration.ui;

public interface RegistrationActivityInterface {

	void onEmailValidatorFailed();

	void onPasswordValidatorFailed();

	void onFirstNameValidatorFailed();

	void onSecondNameValidatorFailed();

	void onDomainServerError();

	void onEmailServerError();

	void onPasswordServerError();

	void onFirstNameServerError();

	void onSecondNameNameServerError();

	void onConfirmationShow();
}
