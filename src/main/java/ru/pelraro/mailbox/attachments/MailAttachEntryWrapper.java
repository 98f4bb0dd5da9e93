/*
 * Wraps an attachment entry so that reading it yields a downsampled JPEG copy of the image, with
 * the original EXIF data carried over when it can be read. Identity and metadata calls go to the
 * wrapped entry, so the wrapper equals, hashes and is named like the original. getFileSizeInBytes
 * instead reports the estimated new size given at construction. getWrappedEntry returns the
 * original.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class MailAttachEntryWrapper extends MailAttacheEntry {

    final private int mInSampleSize;
    final private MailAttacheEntry mWrapped;
    /**
     * Size reported for the re-encoded copy; the double passed in is truncated, so 1234.9 becomes
     * 1234.
     */
    final private int mNewSize;

    public MailAttachEntryWrapper(final MailAttacheEntry wrapped,
                                  final int insSampleSize,
                                  final double newSize) {
        // The superclass keeps the original size and name, but getFileSizeInBytes is overridden to
        // report mNewSize.
        super(wrapped.getFileSizeInBytes(), wrapped.getFullName());
        mInSampleSize = insSampleSize;
        mWrapped = wrapped;
        mNewSize = (int) newSize;
    }

    @Override
    public void accept(AttachVisitor visitor) {
        mWrapped.accept(visitor);
    }

    @Override
    public String getFilePath() {
        return mWrapped.getFilePath();
    }

    @Override
    public int hashCode() {
        // Because hashCode and equals both delegate, a wrapper and its original count as the same
        // entry in lists and sets, for example in AttachmentsEditor's contains checks.
        return mWrapped.hashCode();
    }

    @Override
    public boolean isLocal() {
        return mWrapped.isLocal();
    }

    @Override
    public void handleSetData() {
        mWrapped.handleSetData();
    }

    @Override
    public void setData(final String contentUri) {
        mWrapped.setData(contentUri);
    }

    @Override
    public long getFileSizeInBytes() {
        return mNewSize;
    }

    @Override
    public String getContentType() {
        return mWrapped.getContentType();
    }

    @Override
    public boolean hasThumbnail(final Context context) {
        return mWrapped.hasThumbnail(context);
    }

    @Override
    public Uri buildUri(final Uri.Builder mailUriBuilder) throws UnsupportedEncodingException {
        return mWrapped.buildUri(mailUriBuilder);
    }

    @Override
    public String getFullName() {
        return mWrapped.getFullName();
    }

    /**
     * Opens the wrapped stream twice: once to decode the bitmap with inSampleSize, where 4 shrinks
     * each side to a quarter, and once to read EXIF. The bitmap is compressed to JPEG at quality
     * 100 and recycled before the EXIF step to free its pixels. If EXIF is found it is written
     * losslessly into the new JPEG; with no EXIF, or a Sanselan failure, the plain JPEG is
     * returned. The whole result is held in memory.
     */
    @Override
    public InputStream getInputStreamBlocking(final Context context) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = mInSampleSize;

        final Bitmap bitmap = BitmapFactory.decodeStream(mWrapped.getInputStreamBlocking(context), new Rect(), options);

        final ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegOutputStream);
        bitmap.recycle();

        final TiffOutputSet tiffOutputSet = getTiffOutputSet(mWrapped.getInputStreamBlocking(context));

        if (tiffOutputSet != null) {
            final ByteArrayOutputStream exifOs = new ByteArrayOutputStream();

            try {

                final ExifRewriter exifRewriter = new ExifRewriter();
                exifRewriter.updateExifMetadataLossless(new ByteArrayInputStream(jpegOutputStream.toByteArray()), exifOs, tiffOutputSet);

                return new ByteArrayInputStream(exifOs.toByteArray());
            } catch (ImageReadException e) {
                e.printStackTrace();
            } catch (ImageWriteException e) {
                e.printStackTrace();
            }
        }

        return new ByteArrayInputStream(jpegOutputStream.toByteArray());
    }

    /**
     * Returns the EXIF directory of a JPEG as a writable output set, and passes the wrapped
     * entry's display name to Sanselan as the file-name hint. IOExceptions go to the caller.
     */
    private TiffOutputSet getTiffOutputSet(final InputStream inputStream) throws IOException {

        try {

            // Non-JPEG metadata, read errors and write errors all give null.
            final Object rawMetadata = Sanselan.getMetadata(inputStream, mWrapped.mDisplayName);
            final JpegImageMetadata metadata = rawMetadata instanceof JpegImageMetadata
                    ? (JpegImageMetadata) rawMetadata : null;

            if (metadata != null) {
                final TiffImageMetadata exif = metadata.getExif();
                if (null != exif) {
                    return exif.getOutputSet();
                }
            }
        } catch (final ImageReadException e) {
            e.printStackTrace();
        } catch (final ImageWriteException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        return mWrapped.equals(o);
    }

    @Override
    public String getUri() {
        return mWrapped.getUri();
    }

    @Override
    public String toString() {
        return mWrapped.toString();
    }

    @Override
    public String getId() {
        return mWrapped.getId();
    }

    @Override
    public void setId(String mId) {
        mWrapped.setId(mId);
    }

    @Override
    public String getType() {
        return mWrapped.getType();
    }

    public MailAttacheEntry getWrappedEntry() {
        return mWrapped;
    }
}
