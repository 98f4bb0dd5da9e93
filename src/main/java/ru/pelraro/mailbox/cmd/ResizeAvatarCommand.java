/*
 * Compresses a source image to fit maxSize, then decodes either the compressed file or the
 * untouched source into a drawable. The drawable is returned with its path, EXIF orientation and
 * source wrapper in an OptionalDataResult. Failures come back as a DataResult that holds either a
 * DetailErrorCode or the FileNotFoundException. resizeImage sets status and compressedPath, and
 * buildErrorResult and buildResultFromStream then read them, so those two methods depend on
 * compress having run first.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;

public class ResizeAvatarCommand extends AbstractCommand {

    /**
     * Assigned only by buildErrorResult, which maps it from status.
     */
    private ChangeAvatarCommand.DetailErrorCode errorCode;
    /**
     * Stays null when no compression was needed, so in that case the ResizedImage path is null.
     */
    private String compressedPath;
    private ImageResizeUtils.Status status;
    private final Context context;

    @Override
    protected Object onExecute() {
        return resizeImage();
    }

    public ResizeAvatarCommand(Context context, ResizeParams params) {
        super(params);
        this.context = context;
    }

    protected CommandResult<?> resizeImage() {
        CommandResult<?> result;
        final ImageResizeUtils.ImageCompressor compressor = new ImageResizeUtils.ImageCompressor(((ResizeParams) getParams()).source);
        status = compressor.compress(context, ((ResizeParams) getParams()).maxSize);
        if (status.equals(ImageResizeUtils.Status.COMPRESSED)) {
            compressedPath = compressor.getCompressedPath();
            // If compress reports COMPRESSED but gives no path, buildErrorResult falls into its
            // last branch and reports AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED.
            if (compressedPath != null) {
                result = buildResultFromStream(new FileInputStreamWrapper(compressedPath));
            } else {
                result = buildErrorResult();
            }
        } else if (status.equals(ImageResizeUtils.Status.NO_NEED_COMPRESS)) {
            // The original source is decoded unchanged, and compressedPath stays null.
            result = buildResultFromStream(((ResizeParams) getParams()).source);
        } else {
            result = buildErrorResult();
        }
        return result;
    }

    protected CommandResult<?> buildErrorResult() {
        // IMAGE_SIZE_TOO_SMALL maps to PHOTO_TOO_SMALL and CANT_OPEN_SOURCE_FILE maps to
        // UNKNOWN_FORMAT. Every other status maps to AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED.
        if (status.equals(ImageResizeUtils.Status.IMAGE_SIZE_TOO_SMALL)) {
            errorCode = ChangeAvatarCommand.DetailErrorCode.PHOTO_TOO_SMALL;
        } else if (status.equals(ImageResizeUtils.Status.CANT_OPEN_SOURCE_FILE)) {
            errorCode = ChangeAvatarCommand.DetailErrorCode.UNKNOWN_FORMAT;
        } else {
            errorCode = ChangeAvatarCommand.DetailErrorCode.AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED;
        }
        final CommandResult.DataResult<ChangeAvatarCommand.DetailErrorCode> dataResult;
        if (errorCode != null) {
            dataResult = new CommandResult.DataResult<ChangeAvatarCommand.DetailErrorCode>(errorCode);
        } else {
            dataResult = new CommandResult.DataResult<ChangeAvatarCommand.DetailErrorCode>();
        }
        return dataResult;
    }

    private CommandResult<?> buildResultFromStream(InputStreamWrapper wrapper) {
        InputStream input = null;
        CommandResult<?> result;
        try {
            input = wrapper.openStream(context);
            // BitmapFactory.decodeStream returns null for data it cannot decode, and that null
            // bitmap is wrapped unchanged.
            final Bitmap bitmap = BitmapFactory.decodeStream(input);
            final Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            // Holds the EXIF orientation read from the image path.
            int exifOrientation = ImageResizeUtils.getExifOrientation(wrapper.getPath());
            result = new CommandResult.OptionalDataResult<>(new ResizedImage(drawable, compressedPath, exifOrientation, wrapper));
        } catch (FileNotFoundException e) {
            result = new CommandResult.DataResult<>(e);
        }finally {
            // The stream is closed whether or not decoding succeeded. A failure to close is
            // printed and leaves the result unchanged.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static class ResizeParams {

        private final InputStreamWrapper source;
        private final int maxSize;

        public ResizeParams(InputStreamWrapper source, int maxSize) {
            this.source = source;
            this.maxSize = maxSize;
        }
    }

    public static class ResizedImage {
        private final Drawable drawable;
        private final String path;
        private final int exifOrientation;
        private final InputStreamWrapper wrapper;

        public ResizedImage(Drawable drawable, String path, int exifOrientation, InputStreamWrapper wrapper) {
            this.drawable = drawable;
            this.path = path;
            this.exifOrientation = exifOrientation;
            this.wrapper = wrapper;
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public String getPath() {
            return path;
        }

        public int getExifOrientation() {
            return exifOrientation;
        }
    }
}
