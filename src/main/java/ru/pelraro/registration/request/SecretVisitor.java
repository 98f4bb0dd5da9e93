/*
 * One overload per step type, so a SecretCommandExecution step can route itself to the matching
 * handler.
 */
package ru.pelraro.registration.request;

/**
 * Handles the steps of a registration with a secret question by their type.
 */
interface SecretVisitor {
	void visit(RegQstCmd cmd);

	void visit(CheckCaptchaCmd cmd);

	void visit(CookieRequest cmd);
}
