/*
 * Data step that walks every account in order_number order and rewrites its password after
 * removing DES encryption layers. For each non-null password, getDecryptPassword keeps decrypting
 * while the value matches the Base64 pattern. The row is updated only when the result differs from
 * what was stored. A value that fails its first decryption is left untouched.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import ru.pelraro.util.Base64Util;

public class From30To31 implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) throws SQLException {
        Cursor cursor = null;
        try {
            cursor = database.query("accounts", null, null, null, null, null, "order_number");
            if (cursor.moveToFirst()) {
                do {
                    updateMailboxProfile(cursor, database);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads _id and password from the cursor's current row; a NULL password is skipped.
     */
    void updateMailboxProfile(Cursor cursor, SQLiteDatabase database) {
        String mailboxId = cursor.getString(cursor.getColumnIndex("_id"));
        String password = cursor.getString(cursor.getColumnIndex("password"));
        if (password != null) {
            String newPass = getDecryptPassword(password);
            // The write is skipped when nothing was decrypted, e.g. when the stored value does not
            // match isBase64 or the first decrypt fails.
            if (!password.equals(newPass)) {
                updateMailboxProfile(mailboxId, newPass, database);
            }
        }
    }

    void updateMailboxProfile(String mailboxId, String newPassword, SQLiteDatabase database) {
        ContentValues cv = new ContentValues();
        cv.put("password", newPassword);
        database.update("accounts", cv, "_id=?", new String[] {mailboxId});
    }

    // Peels off up to 20 nested encryption layers while the value still looks like Base64.
    private String getDecryptPassword(String base64) {
        String result = base64;
        String encrypted = base64;
        int i = 20;
        // Example: a password encrypted twice is decrypted once, still matches isBase64, and is
        // decrypted again; the loop stops once the plain text no longer matches the pattern.
        while (isBase64(encrypted) && i > 0) {
            String decrypted = decrypt(encrypted, "password");
            // If a later layer fails to decrypt, the last value that decrypted successfully is
            // returned rather than the value first passed in.
            if (decrypted == null) {
                return encrypted;
            }
            i--;
            result = decrypted;
            encrypted = decrypted;
        }
        return result;
    }

    /**
     * Decodes the Base64 text and decrypts it with a DES key built from the first 8 UTF-8 bytes of
     * key. The Cipher is requested as plain DES, so mode and padding are the provider defaults.
     * Any exception, such as malformed Base64, a short key or bad padding, is printed and yields
     * null.
     */
    public static String decrypt(String encryptedText, String key) {
        String plainText;
        try {
            DESKeySpec e = new DESKeySpec(key.getBytes("UTF-8"));
            SecretKey skey = SecretKeyFactory.getInstance("DES").generateSecret(e);
            byte[] cipherTextBytes = Base64Util.decode(encryptedText);
            Cipher desCipher = Cipher.getInstance("DES");
            desCipher.init(Cipher.DECRYPT_MODE, skey);
            byte[] plainTextBytes = desCipher.doFinal(cipherTextBytes);
            plainText = new String(plainTextBytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            plainText = null;
        }
        return plainText;
    }

    private boolean isBase64(String base64) {
        // Matches only text whose length is a multiple of 4 and that ends in one or two '='
        // padding characters; Base64 without padding and the empty string do not match.
        Pattern pattern = Pattern.compile("^(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)$");
        return pattern.matcher(base64).matches();
    }
}
