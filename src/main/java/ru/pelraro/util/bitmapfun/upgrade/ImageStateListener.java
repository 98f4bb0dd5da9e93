package ru.pelraro.util.bitmapfun.upgrade;

/**
 * A simple listener interface to observe when the state of an image changes.
 */
public interface ImageStateListener {

    /**
     * Notifies the ImageStateListener that the Drawable it is associated with
     * is being displayed (isDisplayed = true) or no longer being displayed (isDisplayed = false)
     */
    void setIsDisplayed(boolean isDisplayed);

    /**
     * Notifies the ImageStateListener that the Drawable it is associated with
     * is being cached (isCached = true) or no longer being cached (isCached = false)
     */
    void setIsCached(boolean isCached);
}
