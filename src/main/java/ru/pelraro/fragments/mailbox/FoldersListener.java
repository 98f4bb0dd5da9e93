/*
 * Callbacks for page selection, folder changes, clearing, updating and finishing.
 */
package ru.pelraro.fragments.mailbox;

public interface FoldersListener {

    void onPageSelected(int position);

    void onFoldersChanged();

    void onClear();

    void onUpdate();

    void onFinished();
}
