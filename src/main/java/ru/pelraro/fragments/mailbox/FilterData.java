/*
 * A plain mutable holder for a sender's email address, display name and search key. Its toString
 * returns only the display name, which is null until setDisplayName is called.
 */
package ru.pelraro.fragments.mailbox;

/**
 * Mutable holder for a sender address, its display name and a search key.
 */
public class FilterData {

    private String emailAddress;
    private String displayName;
    private String searchKey;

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

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    @Override
    public String toString() {
        return displayName;
    }

}
