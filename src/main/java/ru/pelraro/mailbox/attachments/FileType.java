/*
 * Immutable holder of three resource ids used to draw a file type: a background drawable, an icon
 * and a text-info background.
 */
package ru.pelraro.mailbox.attachments;

import ru.pelraro.filemanager.models.FileTypeDetector;

public class FileType implements FileTypeDetector.FileType2 {

    private final int mIconResId;
    private final int mBackgroundDrawableId;
    private final int mTextInfoBackground;

    /**
     * Arguments come in the order background, icon, text background, which differs from the field
     * order.
     */
    public FileType(final int backgroundDrawableResId, final int iconResId, final int textInfoBackground) {
        mBackgroundDrawableId = backgroundDrawableResId;
        mIconResId = iconResId;
        mTextInfoBackground = textInfoBackground;
    }

    public int getBackground() {
        return mBackgroundDrawableId;
    }

    public int getTextInfoBackground() {
        return mTextInfoBackground;
    }

    public int getRes() {
        return mIconResId;
    }
}
