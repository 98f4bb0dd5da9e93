/*
 * Checks folder access, the second of the two access steps. The exception it throws names the one
 * folder that was refused, for example the first password-protected folder among those passed.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;

/**
 * Check that the given folders are open, i.e. not password protected or already logged in.
 */
public interface FolderAccess {

    void checkFolderAccess(MailBoxFolder... folders) throws FolderAccessException;

    class FolderAccessException extends AccessibilityException {

        private static final long serialVersionUID = 6386466016722434520L;

        private final MailBoxFolder mInaccessibleFolder;

        public FolderAccessException(MailBoxFolder inaccessibleFolder) {
            // The message reads the folder's id, so a null folder throws NullPointerException in
            // this constructor.
            super("Folder " + inaccessibleFolder.getId() + " is not accessible");
            mInaccessibleFolder = inaccessibleFolder;
        }

        public MailBoxFolder getInaccessibleFolder() {
            return mInaccessibleFolder;
        }
    }
}
