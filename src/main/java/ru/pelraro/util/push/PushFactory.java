/*
 * Builds one push back end. createUpdater takes a transport, so createTransport has to run first.
 * createLicenceInfo may return null.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.util.LicenceInfo;

/**
 * Makes the parts of one push back end: its transport, the updater that keeps the registration in
 * step, and the licence entry of the library it uses (if any).
 */
public interface PushFactory {
    PushMessagesTransport createTransport(Context context);

    PushUpdater createUpdater(Context context, PushMessagesTransport transport);

    @Nullable
    LicenceInfo createLicenceInfo(Context context);
}
