/*
 * Estimates how many bytes an image attachment will take at a chosen scale, together with the
 * power-of-two sample size to decode it with. ACTUAL keeps the file size. Any other scale first
 * reads only the image bounds and derives a sample size from the longer side and the target pixel
 * size. Only when that sample size is above 1 is the image decoded downsampled and re-encoded as
 * JPEG to count its bytes. The smaller size wins; failures fall back to the file size with sample
 * size 1.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;

public class ImageAttachSizeCommand extends AbstractCommand<ImageAttachSizeCommand.ImageSizeParams, ImageAttachSizeCommand.ScaledSize> {

    private final Context context;

    public ImageAttachSizeCommand(Context context, ImageSizeParams param) {
        super(param);
        this.context = context;
    }

    @Override
    protected ScaledSize onExecute() {
        return createSizes();
    }

    protected ScaledSize createSizes() {
        // The file size is both the fallback and the figure a scaled estimate has to beat.
        double size = getParams().attachEntry.getFileSizeInBytes();
        ScaledSize scaledSize;
        if (getParams().scaleSize == CalcImageAttachSizes.ScaleSize.ACTUAL) {
            scaledSize = new ScaledSize(size, 1);
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels, so its
            // return value is ignored.
            options.inJustDecodeBounds = true;
            try {
                InputStream boundsStream = getParams().attachEntry.getInputStreamBlocking(context);
                try {
                    BitmapFactory.decodeStream(boundsStream, new Rect(), options);
                } finally {
                    closeStream(boundsStream);
                }
                // Using the longer side means a 3000x2000 image and a 2000x3000 image get the same
                // sample size.
                options.inSampleSize = ImageResizeUtils.computePowerOfTwoSampleSize(Math.max(options.outHeight, options.outWidth), getParams().scaleSize.getPixelSize());
                options.inJustDecodeBounds = false;
                // Sample size 1 means no downscaling, so the second decode and the re-encode are
                // skipped.
                if (options.inSampleSize == 1) {
                    scaledSize = new ScaledSize(size, options.inSampleSize);
                } else {
                    // A second stream is opened because the bounds pass has already consumed and
                    // closed the first.
                    InputStream pixelStream = getParams().attachEntry.getInputStreamBlocking(context);
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(pixelStream, new Rect(), options);
                    } finally {
                        closeStream(pixelStream);
                    }
                    // A failed decode returns null and counts as the original size.
                    double resultingSizeInBytes = (bitmap == null) ? size : getEncodedSize(bitmap);
                    // If the re-encoded JPEG is not smaller, the original size with sample size 1
                    // is kept, so scaling is only offered when it saves bytes.
                    scaledSize = (resultingSizeInBytes < size) ? new ScaledSize(resultingSizeInBytes, options.inSampleSize) : new ScaledSize(size, 1);
                }
            } catch (IOException e) {
                scaledSize = new ScaledSize(size, 1);
            }
        }
        return scaledSize;
    }

    private static void closeStream(InputStream stream) throws IOException {
        if (stream != null) {
            stream.close();
        }
    }

    private double getEncodedSize(Bitmap bitmap) {
        final ByteCountingOutputStream os = new ByteCountingOutputStream();
        // The bytes are only counted, not kept; the bitmap is recycled right after, so it cannot
        // be used once this returns.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        bitmap.recycle();
        return os.getByteCount();
    }

    public static class ScaledSize {
        private final double size;
        private final int sampleSize;

        public ScaledSize(double size, int sampleSize) {
            this.size = size;
            this.sampleSize = sampleSize;
        }

        public double getSize() {
            return size;
        }

        public int getSampleSize() {
            return sampleSize;
        }
    }


    public static class ImageSizeParams {

        private final MailAttacheEntry attachEntry;
        private final CalcImageAttachSizes.ScaleSize scaleSize;

        public ImageSizeParams(MailAttacheEntry attachEntry, CalcImageAttachSizes.ScaleSize scaleSize) {
            this.attachEntry = attachEntry;
            this.scaleSize = scaleSize;
        }

        public CalcImageAttachSizes.ScaleSize getScaleSize() {
            return scaleSize;
        }

        public MailAttacheEntry getAttachEntry() {
            return attachEntry;
        }

        /**
         * Two params are equal when their attachments are equal and their scale sizes are the same
         * reference.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ImageSizeParams)) return false;

            ImageSizeParams that = (ImageSizeParams) o;

            if (!attachEntry.equals(that.attachEntry)) return false;
            if (scaleSize != that.scaleSize) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = attachEntry.hashCode();
            result = 31 * result + scaleSize.hashCode();
            return result;
        }
    }
}
