/*
 * Callbacks through which an attachment source reports a prepared or chosen file path.
 */
package ru.pelraro.fragments.settings;

public interface AttachmentListener {

	void onFilePathReady(String filePath);

	void onFileSelected(String filePath);

	void onFileSelectedWithSize(String filePath, long size);
}
