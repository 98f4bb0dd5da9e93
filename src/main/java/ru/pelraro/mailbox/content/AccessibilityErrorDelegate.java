/*
 * Hands account sign-in failures and locked folders to the UI layer, together with the callback
 * that must be told the outcome.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Shows the sign-in flow or the folder password dialog and reports the outcome to the callback.
 */
public interface AccessibilityErrorDelegate {

    void onAuthAccessDenied(String login, AccessCallBack callBack);

    void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callBack);
}
