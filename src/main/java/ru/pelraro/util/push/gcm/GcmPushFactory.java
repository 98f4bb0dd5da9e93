/*
 * Builds the GCM set of push components: a transport that keeps its registration token in shared
 * preferences, a DefaultPushUpdater wired to that transport with a state reporter and an
 * availability history, and licence information for the Play Services notice.
 */
package ru.pelraro.util.push.gcm;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.android.gms.common.d;
import com.my.mail.R;

import ru.pelraro.util.LicenceInfo;
import ru.pelraro.util.push.DefaultPushUpdater;
import ru.pelraro.util.push.FlurryStateReporter;
import ru.pelraro.util.push.PushAvailabilityHistory;
import ru.pelraro.util.push.PushFactory;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushUpdater;

public class GcmPushFactory implements PushFactory {
	@Override
	public PushMessagesTransport createTransport(Context context) {
		return new GcmPushTransport(context, new SharedPreferencesTokenStorage(context));
	}

	@Override
	public PushUpdater createUpdater(Context context, PushMessagesTransport transport) {
		return new DefaultPushUpdater(context, transport, new FlurryStateReporter(), new PushAvailabilityHistory(context));
	}

	@Nullable
	@Override
	public LicenceInfo createLicenceInfo(Context context) {
		// Unlike the stubbed factory, this always returns an object even though the method is
		// marked Nullable.
		return new LicenceInfo(context.getString(R.string.google_play_services), d.c(context));
	}
}
