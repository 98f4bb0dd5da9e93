package ru.pelraro.fragments.mailbox;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the mail list and of the attachment strips of the read and compose screens:
 * rows fade in and out and slide into place when the list changes.
 */
public class AttachmentItemAnimator extends DefaultItemAnimator {
}
