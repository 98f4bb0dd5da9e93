/*
 * Lets a finished request accept a RegistrationVisitor; RegistrationByPhoneCmd casts completed
 * requests to this type.
 */
package ru.pelraro.registration.request;

interface RegistrationCommandExecution {
	void onExecuteCommand(RegistrationVisitor visitor);
}
