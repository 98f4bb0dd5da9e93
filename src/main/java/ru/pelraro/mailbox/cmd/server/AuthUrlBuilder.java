/*
 * Extends the base URL parameters with auth query values: a fixed current=google, the distributor
 * when one is valid, the value AppsFlyerLib.b gives for the context, and whether the app is in the
 * background.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.my.mail.R;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.Distributors;
import ru.pelraro.MailApplication;

public class AuthUrlBuilder extends AttachPreviewCache {

    /**
     * Uses the default auth scheme and host string resources.
     */
    AuthUrlBuilder(Context context, String initValue) {
        super(context, initValue, R.string.auth_default_scheme, R.string.auth_default_host);
    }

    AuthUrlBuilder(Context context, String initValue, int schemeRes, int hostRes) {
        super(context, initValue, schemeRes, hostRes);
    }

    @Override
    public void appendParameters(Uri.Builder base) {
        super.appendParameters(base);
        base.appendQueryParameter("current", "google");
        Distributors.ValidDistributor validDistributor = Distributors.getDistributor(getContext());
        // "first" is appended only when the distributor is not NOT_VALID.
        if (!validDistributor.equals(Distributors.ValidDistributor.NOT_VALID)) {
            base.appendQueryParameter("first", validDistributor.toString());
        }
        base
        .appendQueryParameter("appsflyerid", AppsFlyerLib.b(getContext()))
        .appendQueryParameter("reqmode", ((MailApplication) getContext().getApplicationContext()).getLifecycleHandler().isInBackground() ? "bg" : "fg");
    }

}
