/*
 * Pairs an access callback with a weakly held error delegate, and forwards auth and folder
 * access-denied events to that delegate together with the callback. Events are dropped once the
 * delegate has been garbage collected, and folder events are also dropped when the folder is null.
 */
package ru.pelraro.mailbox.content;

import java.lang.ref.WeakReference;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "AccessCallBackHolder")
public class AccessCallBackHolder {
    private static final Log LOG = Log.forClass(AccessCallBackHolder.class);
    /**
     * Held weakly so this holder does not keep the delegate alive; each forwarding method rereads
     * it and skips the call when it is gone.
     */
    private final WeakReference<AccessibilityErrorDelegate> mErrorListener;
    private AccessCallBack mAccessCallBack;

    public AccessCallBackHolder(AccessibilityErrorDelegate errorListener, AccessCallBack accessCallBack) {
        mErrorListener = new WeakReference<>(errorListener);
        mAccessCallBack = accessCallBack;
    }

    AccessCallBack getAccessCallBack() {
        return mAccessCallBack;
    }

    public void onAuthAccessDenied(String login) {
        AccessibilityErrorDelegate accessibilityErrorDelegate = mErrorListener.get();
        if(accessibilityErrorDelegate != null) {
            accessibilityErrorDelegate.onAuthAccessDenied(login, mAccessCallBack);
        }
    }

    public void onFolderAccessDenied(MailBoxFolder folder) {
        AccessibilityErrorDelegate accessibilityErrorDelegate = mErrorListener.get();
        // A null folder is dropped silently, while onAuthAccessDenied passes a null login straight
        // through.
        if(accessibilityErrorDelegate != null && folder != null) {
            accessibilityErrorDelegate.onFolderAccessDenied(folder, mAccessCallBack);
        }
    }

    @Override
    public String toString() {
        return "Holder[accessCallback = " + mAccessCallBack + " errorListener = " + mErrorListener + "]";
    }
}
