/*
 * An implementing step is handed a SignupVisitor and can call the overload for its own type.
 */
package ru.pelraro.registration.request;

/**
 * A step of a registration chain that lets the chain's visitor handle it.
 */
interface SignupExecution {
	void onExecuteCommand(SignupVisitor visitor);
}
