package ru.pelraro.fragments.mailbox;

/**
 * Mutable holder for a sender address, its display name and a folder name.
 */
public class FilterData {

    private String emailAddress;
    private String displayName;
    private String folderName;

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    @Override
    public String toString() {
        return displayName;
    }

}
