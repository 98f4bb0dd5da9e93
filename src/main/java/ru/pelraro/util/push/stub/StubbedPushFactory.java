/*
 * Supplies no-op push components: a transport that reports itself unavailable, an updater whose
 * update does nothing, and no licence information.
 */
package ru.pelraro.util.push.stub;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.util.LicenceInfo;
import ru.pelraro.util.push.PushFactory;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushUpdater;

public class StubbedPushFactory implements PushFactory {
	@Override
	public PushMessagesTransport createTransport(Context context) {
		return new StubbedPushMessagesTransport();
	}

	@Override
	public PushUpdater createUpdater(Context context, PushMessagesTransport transport) {
		return new PushUpdater() {
			@Override
			public void update() {
			}
		};
	}

	@Nullable
	@Override
	public LicenceInfo createLicenceInfo(Context context) {
		// Returns null, as the Nullable contract of this method permits.
		return null;
	}
}
