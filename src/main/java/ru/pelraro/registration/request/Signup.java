/*
 * RegCodeCmd variant that only replaces createUrl: the URI is the provider's base builder followed
 * by the path segments api, v1, user, signup and mobile, e.g. base/api/v1/user/signup/mobile.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import ru.pelraro.HostProvider;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "Signup")
public class Signup extends RegCodeCmd {

	public Signup(Context context, AccountData accountData, Bundle extras) {
		super(context, accountData, extras);
	}

	private static final Log LOG = Log.forClass(Signup.class);

	@Override
	protected Uri createUrl(HostProvider provider) {
		return provider.createUriBuilder().appendPath("api").appendPath("v1")
				.appendPath("user").appendPath("signup").appendPath("mobile")
				.build();
	}

}
