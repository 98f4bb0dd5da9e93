package ru.pelraro.ctrl.dialogs;

/**
 * Static helpers for bit checks.
 */
public class BitUtils {

    // True when value has no bits set outside 0xF0.
    public static boolean hasOnlyHighNibbleBits(int value) {
        // Example: 0x30 gives true; 0x31 and 0x130 give false.
        return (value | 0xF0) == 0xF0;
    }
}
