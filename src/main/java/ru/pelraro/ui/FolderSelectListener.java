/*
 * Callback through which a folder list reports the folder the user picked.
 */
package ru.pelraro.ui;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public interface FolderSelectListener {

	void onFolderSelected(MailBoxFolder folder);

}
