/*
 * Shared constants: the domain that Authenticator.ValidAccountTypes gives for "com.my.mail", and
 * the GCM push factory.
 */
package ru.pelraro.mailapp;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.push.PushFactory;
import ru.pelraro.util.push.PushType;

public final class AccountConstants {
	public static final String DOMAIN = Authenticator.ValidAccountTypes.fromAccountType(
			"com.my.mail").getDomain();

	public static final PushFactory PUSH_FACTORY = PushType.GCM.getPushFactory();
}
