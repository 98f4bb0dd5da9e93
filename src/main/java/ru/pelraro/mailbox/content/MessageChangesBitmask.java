/*
 * Packs per-message change flags into one int, with each kind of change at a fixed bit index. The
 * setters return this so calls can be chained, and getValue hands back the packed int.
 */
package ru.pelraro.mailbox.content;

public class MessageChangesBitmask {

    public static final int READ_UNREAD_CHANGES_BIT_INDEX = 0;
    public static final int FLAG_UNFLAG_BIT_INDEX = 1;
    public static final int SPAM_NOSPAM_BIT_INDEX = 2;
    /**
     * Index 4 means value 16; index 3 has no named constant and is changed only through
     * setBit(int, boolean).
     */
    public static final int MOVE_BIT_INDEX = 4;

    private int flags;

    public MessageChangesBitmask(int bitmask) {
        flags = bitmask;
    }

    public MessageChangesBitmask setReadUnreadChanged(boolean isChanged) {
        flags = setBit(flags, READ_UNREAD_CHANGES_BIT_INDEX, isChanged);
        return this;
    }

    public boolean isReadUnreadChanged() {
        return getBit(READ_UNREAD_CHANGES_BIT_INDEX);
    }

    public MessageChangesBitmask setFlagUnflagChanged(boolean isChanged) {
        flags = setBit(flags, FLAG_UNFLAG_BIT_INDEX, isChanged);
        return this;
    }

    public boolean isFlagUnflagChanged() {
        return getBit(FLAG_UNFLAG_BIT_INDEX);
    }

    private int setBit(int bitmask, int bitIndex, boolean set) {
        // Setting ORs in the mask and clearing ANDs with its complement. With flags 0b0101,
        // setting index 1 gives 0b0111, and clearing index 0 gives 0b0100.
        return set ? bitmask | (1 << bitIndex) : bitmask & (~(1 << bitIndex));
    }

    public MessageChangesBitmask setBit(int bitIndex, boolean set) {
        flags = setBit(flags, bitIndex, set);
        return this;
    }

    public boolean getBit(int bitIndex) {
        // Compares the masked bits with the mask itself; for index 4 the mask is 16, so flags 17
        // gives true and flags 1 gives false.
        return (flags & (1 << bitIndex)) == (1 << bitIndex);
    }

    public int getValue() {
        return flags;
    }

}
