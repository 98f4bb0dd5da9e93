/*
 * One overload per step type, RegCheckCmd or CookieRequest, for SignupExecution steps to call.
 */
package ru.pelraro.registration.request;

/**
 * Handles the steps of a sign-up confirmed by a code by their type.
 */
interface SignupVisitor {
	void visit(RegCheckCmd cmd);

	void visit(CookieRequest cmd);
}
