/*
 * Tests the attachment size limit at its edges: zero and exactly the limit are accepted, one byte
 * over is reported as an error, and a negative size throws.
 */
package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Compose refuses to send attachments over 25 MiB; exactly 25 MiB still goes.
 */
public class AttachmentsSizeValidatorTest {

    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes, computed as a long.
     */
    private static final long LIMIT = 25L * 1024 * 1024;

    @Test
    public void attachmentsUpToTheLimitPassAndLargerOnesAreRefused() {
        AttachmentsSizeValidator validator = new AttachmentsSizeValidator();
        assertFalse(validator.checkAttachmentsSize(0L).isError());
        assertFalse(validator.checkAttachmentsSize(LIMIT).isError());
        // 26,214,401 bytes is the smallest size refused, so the check must be strictly
        // greater-than the limit.
        assertTrue(validator.checkAttachmentsSize(LIMIT + 1).isError());
    }

    @Test(expected = IllegalArgumentException.class)
    public void negativeSizeIsRejected() {
        new AttachmentsSizeValidator().checkAttachmentsSize(-1L);
    }
}
