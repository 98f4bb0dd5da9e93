/*
 * Downscales images and re-encodes them as JPEG files in the cache directory.
 * ImageCompressor.compress reads only the bounds, and computeSampleOptions picks a power-of-two
 * inSampleSize from both a pixel limit and a 3 MB size limit. decodeAndCompress then decodes with
 * those options and passes the bitmap to compressToFile. compressToFile writes the JPEG and copies
 * the source's EXIF orientation. If the file still exceeds 3 MB, it goes back through
 * decodeAndCompress with the iteration raised by one, until decodeAndCompress returns null past
 * iteration 2.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "ImageResizeUtils")
public class ImageResizeUtils {

    private static final Log log = Log.forClass(ImageResizeUtils.class);

    /**
     * Doubles the sample size until half of each dimension divided by it fits the target. For
     * example, height 4000 and width 3000 against 1000x1000 give halves of 2000 and 1500. Since
     * 2000/1 > 1000 the size becomes 2, then 1000 and 750 fit, so the result is 2.
     */
    public static int computeSampleSize(int height, int width, int desiredHeight, int desiredWidth) {
        int result = 1;
        if (height > desiredHeight || width > desiredWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / result) > desiredHeight || (halfWidth / result) > desiredWidth) {
                result *= 2;
            }
        }
        return result;
    }

    /**
     * Adds 0.5 before rounding, so any excess gives at least 2. For example, 7 MB against 3 MB is
     * about 2.33, plus 0.5 is 2.83, which rounds to 3. An exact 6 MB gives 2.0 + 0.5 = 2.5, which
     * Math.round also turns into 3.
     */
    public static int computeScale(long size, long desiredSize) {
        int result = 1;
        if (size > desiredSize) {
            result = (int) Math.round((float) size / desiredSize + 0.5);
        }
        return result;
    }

    /**
     * Doubles result while halving scale still brings it closer to minScale. For example, scale 8
     * with minScale 1 halves 8, 4 and 2 and returns 8. A minScale of 0 stops the loop at once and
     * returns 1.
     */
    public static int computePowerOfTwoSampleSize(int scale, int minScale) {
        int result = 1;
        int minusHalfInt = scale;
        while (minusHalfInt - minScale > Math.abs(minusHalfInt / 2 - minScale) && minScale != 0) {
            result *= 2;
            minusHalfInt = minusHalfInt / 2;
        }
        return result;
    }

    /**
     * Takes the larger of the height and width ratios and adds 0.5 before rounding, which rounds
     * it up. For example, 4000x3000 with a max of 1280 gives ratios 3.125 and 2.34, so 3.625
     * rounds to 4. The result is not forced to a power of two here.
     */
    public static int computeInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int initialScale = 1;

        if (height > maxHeight || width > maxWidth) {
            float scaleHeight = (float) height / maxHeight;
            float scaleWidth = (float) width / maxWidth;
            float maxScale = scaleHeight > scaleWidth ? scaleHeight : scaleWidth;

            initialScale = (int) Math.round(maxScale + 0.5);
        }
        return initialScale;
    }

    /**
     * Decoding with inJustDecodeBounds fills only the size fields and allocates no pixels; Android
     * leaves outWidth and outHeight at -1 when the data cannot be decoded. The stream is closed
     * even if decoding throws. Each call opens a fresh stream, so the wrapper must be reopenable.
     */
    public static BitmapFactory.Options readImageBounds(InputStreamWrapper wrapper, Context context)
            throws IOException {
        BitmapFactory.Options separateOptions = new BitmapFactory.Options();
        separateOptions.inJustDecodeBounds = true;
        InputStream closableStream = null;
        try {
            closableStream = wrapper.openStream(context);
            BitmapFactory.decodeStream(closableStream, null, separateOptions);
        } finally {
            if (closableStream != null) {
                closableStream.close();
            }
        }
        return separateOptions;
    }

    private static BitmapFactory.Options computeSampleOptions(InputStreamWrapper wrapper, Context context, int max)
            throws IOException {
        final BitmapFactory.Options o = readImageBounds(wrapper, context);

        final int width = o.outWidth;
        final int height = o.outHeight;

        o.inSampleSize = 1;

        // Both sides at -1 means the bounds decode failed; the IOException becomes
        // CANT_OPEN_SOURCE_FILE in compress.
        if (o.outWidth == -1 && o.outHeight == -1) {
            throw new IOException("not image file");
        } else if (width < 180 || height < 180) {
            o.inSampleSize = -1;
        } else {
            //Downscale image
            int inSampleSizeByProp = computeInSampleSize(o, max, max);
            // limit the file size to 3 MB
            int inSampleSizeBySize = computeScale(wrapper.getLength(), 3145728L);
            // The stricter of the pixel limit and the byte limit wins.
            int scale = Math.max(inSampleSizeBySize, inSampleSizeByProp);
            double power = log2(scale);
            // A non-power of two is rounded up to the next power of two. For example, scale 3 has
            // log2 about 1.585, so it becomes 2^(1+1) = 4; scale 1 has log2 0 and stays 1.
            scale = power % 1 > 0 ? (int) Math.pow(2, (int) power + 1) : scale;
            o.inSampleSize = scale;
        }
        return o;
    }

    private static double log2(int x) {
        return Math.log(x) / Math.log(2);
    }


    /**
     * Writes the bitmap as quality-100 JPEG to a new temp file, sets the given EXIF orientation
     * and recycles the bitmap, so callers must not use the bitmap afterwards. Returns null if the
     * file cannot be opened or compress returns false.
     */
    public static String compressToFile(Bitmap bitmap, Context context, int max, int sampleIterator, int exifOreintation)
            throws IOException {
        //get temp image file and dump bitmap in it
        File output;
        FileOutputStream fos = null;
        String path = null;
        boolean resultFlag = false;
        try {
            output = createTempImageFile(context);
            path = output.getAbsolutePath();
            fos = new FileOutputStream(output);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                // A JPEG encoded from a bitmap carries no orientation tag, so the value read from
                // the source is written in here.
                setExifOrientation(path, exifOreintation);
                bitmap.recycle();
                // The stream is closed before the file is read back as the source for another
                // downsampling pass, one iteration deeper.
                if (output.length() > 3145728L) {
                    //close current file stream
                    fos.close();
                    fos = null;

                    //make one more attempt to compress
                    InputStreamWrapper wrapperNext = new FileInputStreamWrapper(path);
                    BitmapFactory.Options nextCompressionOptions = computeSampleOptions(wrapperNext, context, max);
                    nextCompressionOptions.inJustDecodeBounds = false;
                    // The nested result replaces this path; if it is null, null is returned even
                    // though resultFlag is set.
                    path = decodeAndCompress(wrapperNext, nextCompressionOptions, context, max, sampleIterator + 1);
                }
                resultFlag = true;
            }
        } catch (FileNotFoundException exception) {
            resultFlag = false;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        return resultFlag ? path : null;
    }

    /**
     * Decodes the source with the given options and compresses it. The orientation comes from the
     * source file's EXIF when the wrapper has a path, and is ORIENTATION_NORMAL for content URIs,
     * whose getPath returns null.
     */
    public static String decodeAndCompress(InputStreamWrapper wrapper,
                                           BitmapFactory.Options bitmapOptions,
                                           Context context, int max, int sampleIterator) throws IOException {
        Bitmap bitmap;
        String path = null;
        InputStream closableStream = null;

        // Only iterations 0 to 2 decode, which allows one first pass and at most two retries; past
        // that it returns null without opening the wrapper.
        if (sampleIterator <= 2) {
            try {
                //write exif orientation after compression
                String sourcePath = wrapper.getPath();
                closableStream = wrapper.openStream(context);
                bitmap = BitmapFactory.decodeStream(closableStream, null, bitmapOptions);

                // decodeStream gives null for undecodable data; then no file is written and null
                // is returned.
                if (bitmap != null) {
                    path = compressToFile(bitmap, context, max, sampleIterator,
                            sourcePath == null ? ExifInterface.ORIENTATION_NORMAL : getExifOrientation(sourcePath));
                }
            } finally {
                if (closableStream != null) {
                    closableStream.close();
                }
            }

        }
        return path;
    }

    /**
     * Each call makes a new, uniquely named file with the temp-avatar- prefix in the app cache
     * directory.
     */
    public static File createTempImageFile(Context context) throws IOException {
        return File.createTempFile("temp-avatar-", ".jpg", context.getCacheDir());
    }

    /**
     * Falls back to ORIENTATION_NORMAL when the tag is missing or the file cannot be read.
     */
    public static int getExifOrientation(String path) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
            //ignore exception
        }

        return orientation;
    }

    /**
     * Rewrites the file's EXIF block in place; an IOException propagates to the caller.
     */
    public static void setExifOrientation(String path, int orientation) throws IOException {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
    }

    /**
     * ROTATE_270 maps to -90, not 270; flipped, transposed, normal and undefined orientations all
     * give 0.
     */
    public static int orientationToDegrees(int orientation) {
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = -90;
                break;
            default:
                degrees = 0;
        }
        return degrees;
    }


    public enum Status {
        NO_NEED_COMPRESS,
        COMPRESSED, ERROR_IN_COMPRESS_PROCESS, IMAGE_SIZE_TOO_SMALL, CANT_OPEN_SOURCE_FILE
    }

    public static class ImageCompressor {

        /**
         * Assigned only when decodeAndCompress returns normally, so an exception or the too-small
         * case keeps the previous value.
         */
        private String compressedPath = null;
        private final InputStreamWrapper wrapper;

        public ImageCompressor(InputStreamWrapper wrapper) {
            this.wrapper = wrapper;
        }

        /**
         * Maps the outcome to a status. An unreadable source gives CANT_OPEN_SOURCE_FILE and the
         * -1 sentinel gives IMAGE_SIZE_TOO_SMALL. A sample size of 1 still re-encodes the image
         * but reports NO_NEED_COMPRESS when that yields no file. Larger sizes report
         * ERROR_IN_COMPRESS_PROCESS on failure.
         */
        public Status compress(Context context, int max) {
            final BitmapFactory.Options o;
            Status status;

            try {
                o = computeSampleOptions(wrapper, context, max);
            } catch (IOException e) {
                return Status.CANT_OPEN_SOURCE_FILE;
            }

            if (o.inSampleSize == -1) {
                status = Status.IMAGE_SIZE_TOO_SMALL;
            } else if ((o.inSampleSize == 1)) {

                try {
                    // Bounds-only mode must be switched off, or decoding would return no bitmap.
                    o.inJustDecodeBounds = false;
                    compressedPath = ImageResizeUtils.decodeAndCompress(wrapper, o, context, max, 0);
                    status = compressedPath == null ? Status.NO_NEED_COMPRESS : Status.COMPRESSED;
                } catch (IOException e) {
                    status = Status.NO_NEED_COMPRESS;
                }
            } else {
                try {
                    o.inJustDecodeBounds = false;
                    compressedPath = ImageResizeUtils.decodeAndCompress(wrapper, o, context, max, 0);
                    status = compressedPath == null ? Status.ERROR_IN_COMPRESS_PROCESS : Status.COMPRESSED;
                } catch (IOException e) {
                    status = Status.ERROR_IN_COMPRESS_PROCESS;
                }
            }
            return status;
        }

        public String getCompressedPath() {
            return compressedPath;
        }
    }

}
