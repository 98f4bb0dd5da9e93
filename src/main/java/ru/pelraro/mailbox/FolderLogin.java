/*
 * Pairs a folder id with its password and an optional token. Identity rests on folderId alone, so
 * two logins for the same folder but different passwords are equal and hash alike, and a set or
 * map keeps only one of them.
 */
package ru.pelraro.mailbox;

public class FolderLogin {
    private final long folderId;
    private final String password;

    private String token;

    public FolderLogin(long folderId, String password) {
        this.folderId = folderId;
        this.password = password;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its high and low halves; for folderId 5 the
        // result is 31 * 1 + 5 = 36.
        result = prime * result + (int) (folderId ^ (folderId >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof FolderLogin))
            return false;
        FolderLogin other = (FolderLogin) obj;
        // Password and token play no part in equality, matching hashCode.
        if (folderId != other.folderId)
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FolderLogin").append(" [").append("folderId=")
                .append(folderId).append(", ").append("password=")
                .append(password).append("]");
        return sb.toString();
    }

    public String getPassword() {
        return password;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
