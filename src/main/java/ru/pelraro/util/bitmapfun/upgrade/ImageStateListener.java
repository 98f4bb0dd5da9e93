package ru.pelraro.util.bitmapfun.upgrade;

/**
 * A simple listener interface to observe when the state of an image changes.
 */
public interface ImageStateListener {

    /**
     * Notifies the ImageStateListener that the Drawable it is associated with
     * is being displayed (status = true) or no longer being displayed (status = false)
     */
    void setIsDisplayed(boolean statusImmutable);

    /**
     * Notifies the ImageStateListener that the Drawable it is associated with
     * is being cached (status = true) or no longer being cached (status = false)
     */
    void setIsCached(boolean statusImmutable);
}
