/*
 * Immutable set of mail-search criteria: free text, flagged and unread flags, sender, recipient
 * and subject. appendToUri writes them into content-URI query parameters. Instances come from the
 * static factories, each of which starts a Builder with text "*" and every other criterion unset,
 * sets one criterion and builds. The Builder's build and flag setters are private, so only this
 * class can use them. A null flag or empty string means no filter on that criterion and is left
 * out of the URI.
 */
package ru.pelraro.mailbox;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class MailboxSearch implements Serializable {
    private final String searchText;
    private final Boolean flagged;
    private final Boolean unread;
    private final String from;
    private final String to;
    private final String subject;

    /**
     * Copies the builder's values into final fields, so later changes to the builder leave a built
     * search unchanged.
     */
    public MailboxSearch(Builder builder) {
        searchText = builder.searchText;
        flagged = builder.flagged;
        unread = builder.unread;
        from = builder.from;
        to = builder.to;
        subject = builder.subject;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Adds q_query on every call, then one parameter for each criterion that is set, and returns
     * the same builder for chaining. Example: forVirtualFolder(FOLDER_ID_ALL_UNREAD) yields
     * q_query with value "*" and q_read=2, and no q_flag because flagged stays null.
     */
    public Uri.Builder appendToUri(Uri.Builder builder) {
        builder.appendQueryParameter("q_query", searchText);
        if (flagged != null) {
            // Tri-state: null leaves the parameter out, true sends "2" and false sends "1"; q_read
            // below follows the same mapping.
            builder.appendQueryParameter("q_flag", flagged ? "2" : "1");
        }
        if (unread != null) {
            builder.appendQueryParameter("q_read", unread ? "2" : "1");
        }
        // TextUtils.isEmpty treats null and "" alike, so an empty sender, recipient or subject
        // adds nothing.
        if (!TextUtils.isEmpty(from)) {
            builder.appendQueryParameter("q_from", from);
        }
        if (!TextUtils.isEmpty(to)) {
            builder.appendQueryParameter("q_to", to);
        }
        if (!TextUtils.isEmpty(subject)) {
            builder.appendQueryParameter("q_subj", subject);
        }
        return builder;
    }

    /**
     * Equality and hashCode include to and subject, so searches differing in recipient or
     * subject compare unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MailboxSearch that = (MailboxSearch) o;

        if (flagged != null ? !flagged.equals(that.flagged) : that.flagged != null) return false;
        if (from != null ? !from.equals(that.from) : that.from != null) return false;
        if (searchText != null ? !searchText.equals(that.searchText) : that.searchText != null)
            return false;
        if (unread != null ? !unread.equals(that.unread) : that.unread != null) return false;
        if (to != null ? !to.equals(that.to) : that.to != null) return false;
        if (subject != null ? !subject.equals(that.subject) : that.subject != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals so equal objects keep equal hash codes.
        int result = searchText != null ? searchText.hashCode() : 0;
        result = 31 * result + (flagged != null ? flagged.hashCode() : 0);
        result = 31 * result + (unread != null ? unread.hashCode() : 0);
        result = 31 * result + (from != null ? from.hashCode() : 0);
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MailboxSearch{" +
                "mSearchText='" + searchText + '\'' +
                ", mFlagged=" + flagged +
                ", mUnread=" + unread +
                ", mFrom='" + from + '\'' +
                '}';
    }

    public static MailboxSearch forSender(final String sender) {
        return new Builder().setFrom(sender).build();
    }

    public static MailboxSearch forText(final String searchText) {
        return new Builder().setSearchText(searchText).build();
    }

    /**
     * Any other id, including that of a real folder, is rejected with IllegalArgumentException.
     */
    public static MailboxSearch forVirtualFolder(long folderId) {
        // -3: all flagged, -2: all unread
        if (folderId == MailBoxFolder.FOLDER_ID_ALL_FLAGGED) {
            return new Builder().setFlagged(true).build();
        } else if (folderId == MailBoxFolder.FOLDER_ID_ALL_UNREAD) {
            return new Builder().setUnread(true).build();
        } else {
            throw new IllegalArgumentException("this method only for virtual folder( MailBoxFolder.FOLDER_ID_ALL_FLAGGED, MailBoxFolder.FOLDER_ID_ALL_UNREAD)");
        }
    }

    public static MailboxSearch forRecipient(final String recipient) {
        return new Builder().setTo(recipient).build();
    }

    public static MailboxSearch forSubject(final String subject) {
        return new Builder().setSubject(subject).build();
    }

    /**
     * Collects criteria through setters that return this. With no setter called, the result adds
     * only q_query with value "*" in appendToUri.
     */
    public static class Builder {
        private String searchText;
        private Boolean flagged;
        private Boolean unread;
        private String from;
        private String to;
        private String subject;

        public Builder() {
            // "*" is the default text, so a search for sender, recipient or subject still sends a
            // q_query value.
            this.searchText = "*";
            this.flagged = null;
            this.unread = null;
            this.from = null;
            this.to = null;
            this.subject = null;
        }

        public Builder setSearchText(String searchText) {
            this.searchText = searchText;
            return this;
        }

        /**
         * Takes a primitive boolean, so once set the flag is true or false and cannot go back to
         * null.
         */
        private Builder setFlagged(boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        private Builder setUnread(boolean unread) {
            this.unread = unread;
            return this;
        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        /**
         * Private, so it is called only by MailboxSearch's static factories.
         */
        private MailboxSearch build(){
            return new MailboxSearch(this);
        }
    }
}
