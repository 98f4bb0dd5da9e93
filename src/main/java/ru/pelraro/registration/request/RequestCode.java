/*
 * RegTokenCmd variant whose only change is passing the fixed path "user/signup/mobile" to its
 * parent constructor; everything else is inherited.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "RequestCode")
public class RequestCode extends RegTokenCmd{
	public RequestCode(Context context, AccountData accountData, Bundle extras) {
		super(context, accountData, "user/signup/mobile", extras);
	}
}
