/*
 * The chosen service's resources and its list position arrive together in one call.
 */
package ru.pelraro.auth;

/**
 * Told which mail service the user chose in the service list, and at which position.
 */
public interface AuthResultCallback {
    void onMailServiceSelected(EmailServiceResources.MailServiceResources resource, int position);
}
