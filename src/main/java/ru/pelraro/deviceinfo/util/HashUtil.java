/*
 * A MessageDigest turns the string's bytes into a 16-byte digest. The loop renders each byte as
 * two hex digits, giving 32 characters in all.
 */
package ru.pelraro.deviceinfo.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string's UTF-8 bytes as lower-case hex (request signatures, device ids).
 */
public class HashUtil {

    public static String hash(String source) throws NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        final byte[] bytes;
        try {
            // Every Java platform must support UTF-8, so the checked exception is rewrapped as an
            // unchecked one.
            bytes = digest.digest(source.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        final StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask turns a negative byte into the range 0 to 255 first; for example, -1
            // becomes 255 and prints as "ff".
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }
}
