/*
 * One overload per step type, RegCodeCmd or RegTokenCmd, for CommandExecution steps to call.
 */
package ru.pelraro.registration.request;

/**
 * Handles the steps of a registration chain by their type.
 */
interface Visitor {
	void visit(RegCodeCmd cmd);

	void visit(RegTokenCmd cmd);
}
