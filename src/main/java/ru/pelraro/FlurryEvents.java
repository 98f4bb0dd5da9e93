/*
 * Static helpers that each pass one fixed name string to com.flurry.android.f.a, grouped into
 * login, registration, registration error and login-settings names. They hold no state. The
 * registration error helpers all go through logRegistrationError, which adds a shared prefix.
 */
package ru.pelraro;

public class FlurryEvents {

	public static void    logLoginTwoFactor() {
		// Each helper below passes a literal name unchanged, so renaming a string changes what is
		// sent under that name.
		com.flurry.android.f.a("Login_TwoFactor");
	}

	// UI

	public static void    logRestorePasswordAction() {
		com.flurry.android.f.a("Login_Action_RestorePassword");
	}

	public static void    logRegistrationAction() {
		com.flurry.android.f.a("Login_Action_Registration");
	}

	public static void    logLoginView() {
		com.flurry.android.f.a("Login_View");
	}

	public static void    logRegistrationView() {
		com.flurry.android.f.a("Registration_View");
	}

	public static void    logConfirmationShow() {
		com.flurry.android.f.a("Registration_Confirmation_View");
	}

	// Registration Actions

	public static void    logRegistrationSignUp() {
		com.flurry.android.f.a("Registration_Action_SignUp");
	}

	public static void    logRegistrationRequestCode() {
		com.flurry.android.f.a("Registration_Action_RequestCode ");
	}

	public static void    logRegistrationSuccess() {
		com.flurry.android.f.a("Registration_Action_RegistrationSuccess");
	}

	public static void    logRegistrationFail() {
		com.flurry.android.f.a("Registration_Action_RegistrationFail");
	}

	// Registration Errors
	// <name>Validator_Failed / Server_Error

	public static void    logEmailLocalValidatorFailed() {
		// Sends "Registration_Error_email_local_validator_failed" through logRegistrationError.
		logRegistrationError("email_local_validator_failed");
	}

	public static void    logFirstNameLocalValidatorFailed() {
		logRegistrationError("first_name_local_validator_failed");
	}

	public static void    logSecondNameLocalValidatorFailed() {
		logRegistrationError("second_name_local_validator_failed");
	}

	/**
	 * The server-error helpers follow the same pattern, using a "_server_error" suffix instead of
	 * "_local_validator_failed".
	 */
	public static void    logSecondNameServerError() {
		logRegistrationError("second_name_server_error");
	}

	public static void    logFirstNameServerError() {
		logRegistrationError("first_name_server_error");
	}

	public static void    logDomainServerError() {
		logRegistrationError("domain_server_error");
	}

	public static void    logEmailServerError() {
		logRegistrationError("email_server_error");
	}

	public static void    logPasswordServerError() {
		logRegistrationError("password_server_error");
	}

	public static void    logPasswordLocalValidatorFailed() {
		logRegistrationError("password_local_validator_failed");
	}

	/**
	 * Prefixes the suffix, so "domain_server_error" becomes
	 * "Registration_Error_domain_server_error". Being public, it accepts any suffix beyond the
	 * ones above.
	 */
	public static void logRegistrationError(String event) {
		com.flurry.android.f.a("Registration_Error_" + event);
	}

	// Login Errors
	public static void    logLoginInvalidCredentials() {
		// Login errors use a "Login_Error" base, with a detail suffix for specific causes.
		com.flurry.android.f.a("Login_Error_Invalid_Login_Or_Password");
	}

	public static void    logLoginCheckAction() {
		com.flurry.android.f.a("Login_Action_Check");
	}

	public static void    logLoginError() {
		com.flurry.android.f.a("Login_Error");
	}

	public static void    logLoginServerOrNetworkProblem() {
		com.flurry.android.f.a("Login_Error_Server_Or_Network_Problem");
	}

	// Login Settings
	public static void    logManualSettingsView() {
		com.flurry.android.f.a("Login_ManualSettings_View");
	}

	public static void    logOAuthWebView() {
		com.flurry.android.f.a("OAuth_WebView");
	}

	public static void    logOAuthNative() {
		com.flurry.android.f.a("OAuth_Native");
	}

	public static void logManualSettingsSuccess() {
		com.flurry.android.f.a("Login_ManualSettings_Success");
	}

	public static void logLoginSelectService(String service) {
		// The service string is appended unchanged: "gmail" gives "Login_SelectService_gmail", and
		// null gives "Login_SelectService_null" through string concatenation.
		com.flurry.android.f.a("Login_SelectService_" + service);
	}

}
