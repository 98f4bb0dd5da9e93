package ru.pelraro.fragments.mailbox;

/**
 * Callbacks from the filter-creation flow.
 */
public interface FilterListener {

    void onEmailSelected(String displayName);

    void onFolderSelected(String title, int position, int id);

    void onFilterCreated(String sortFieldId, String filterId, int destId, int isRead, String folderName);

    void onEmailRemoved(String name);

    void onSignUp();

}
