/*
 * Both methods find the last dot and treat an index of 0 or -1 as no extension; -1 covers both a
 * name without a dot and a null name.
 */
package ru.pelraro.util;

/**
 * Splits a file name the way the file browser does: the extension starts at the last dot and
 * keeps it (".pdf"), and a name whose only dot is the first character (".nomedia") has none.
 */
public class FileExtensionUtils {

    public static String getExtension(String fileName) {
        int dot = indexOfExtension(fileName);
        // Example: "report.final.pdf" gives ".pdf", "file." gives ".", and null gives "".
        return dot > 0 ? fileName.substring(dot) : "";
    }

    public static String getBaseName(String fileName) {
        int dot = indexOfExtension(fileName);
        // Example: "report.final.pdf" gives "report.final", ".nomedia" is returned whole, and null
        // is returned as null.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static int indexOfExtension(String fileName) {
        return fileName == null ? -1 : fileName.lastIndexOf('.');
    }
}
