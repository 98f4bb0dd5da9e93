/*
 * Declares the single callback that a browser calls with the folder the user chose.
 */
package ru.pelraro.filemanager;

/**
 * Host of a browser that opens a folder when the user picks one.
 */
public interface FolderNavigator<T> {

	void openFolder(T folder);
}
