/*
 * Host hooks the folder password dialogs use to cancel, close progress and fetch callbacks.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

interface FolderAccessListener {
	void onFolderAccessCancelled(MailBoxFolder folder);
	void dismissProgress();
	AccessCallBack getAccessCallBack();
}
