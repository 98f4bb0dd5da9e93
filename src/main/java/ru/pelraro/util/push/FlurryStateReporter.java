/*
 * Turns push registration callbacks and updater state reports into calls to f.a. Each call carries
 * a fixed event name and, where there is detail, a map of string parameters.
 */
package ru.pelraro.util.push;

import com.flurry.android.f;

import java.util.Hashtable;
import java.util.Map;

public class FlurryStateReporter implements DefaultPushUpdater.Listener, PushMessagesTransport.RegistrationListener {

    @Override
    public void onRegistered() {
        f.a("Push_Register_Success");
    }

    @Override
    public void onCannotRegister(Exception e) {
        // Failure events carry the exception's type and, when present, its message, both built by
        // mapException.
        f.a("Push_Register_Fail", mapException(e));
    }

    @Override
    public void onUnregistered() {
        f.a("Push_Unregister_Success");
    }

    @Override
    public void onCannotUnregister(Exception e) {
        f.a("Push_Unregister_Fail", mapException(e));
    }

    /**
     * getMessage() may be null. Hashtable rejects null values, so the message is only added when
     * it is present.
     */
    private Map<String, String> mapException(Exception e) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("Type", e.getClass().getCanonicalName());
        if (e.getMessage() != null) {
            params.put("Message", e.getMessage());
        }
        return params;
    }

    @Override
    public void onUpdated(boolean available, boolean registered) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        // The booleans become "true" or "false" strings because the map holds only strings; for
        // example, available but unregistered sends Available=true and Registered=false.
        params.put("Available", Boolean.toString(available));
        params.put("Registered", Boolean.toString(registered));
        f.a("Push_State", params);
    }
}
