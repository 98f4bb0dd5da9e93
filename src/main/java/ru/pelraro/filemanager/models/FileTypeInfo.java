/*
 * Wraps one drawable resource id as the FileType2 result of a detector.
 */
package ru.pelraro.filemanager.models;

public class FileTypeInfo implements FileTypeDetector.FileType2 {
	private int iconRes;

	public FileTypeInfo(int iconRes) {
		this.iconRes = iconRes;
	}

	public int getIconRes() {
		return iconRes;
	}
}
