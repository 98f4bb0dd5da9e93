/*
 * Callbacks for RegistrationByPhoneCmd's two steps: confirmation, then the cookie fetch.
 */
package ru.pelraro.registration.request;

interface RegistrationVisitor {
	void visit(RegConfirmCmd cmd);

	void visit(CookieRequest request);
}
