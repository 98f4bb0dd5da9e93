/*
 * Command that turns the params bitmap, crops it and saves the crop. On success an
 * OptionalDataResult carries a CroppedImage with the file path; on an IOException a DataResult
 * carries the exception.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.util.log.Log;

/**
 * Rotates the image by the given degrees, cuts out the crop area (in the rotated image's pixels)
 * and writes it as JPEG to a temporary file, whose path the OK result holds.
 */
@Log.LogConfig(level = Log.Level.D, tag = "CropAvatarCommand")
public class CropAvatarCommand extends AbstractCommand<CropAvatarCommand.CropParams, CommandResult<?>> {

    private static final Log LOG = Log.forClass(CropAvatarCommand.class);

    private final Context context;

    public CropAvatarCommand(Context context, CropParams params) {
        super(params);
        // Only the application context is kept; it is used to create the temporary file.
        this.context = context.getApplicationContext();
    }

    @Override
    protected CommandResult<?> onExecute() {
        CropParams params = getParams();
        Matrix rotation = new Matrix();
        rotation.postRotate(params.rotation);
        // Rotation is about the origin, and createBitmap with a matrix sizes the result to the
        // turned bounds, so the top-left is pixel zero, the same origin getCropArea measures from.
        Bitmap rotated = Bitmap.createBitmap(params.bitmap, 0, 0, params.bitmap.getWidth(), params.bitmap.getHeight(), rotation, true);
        // The area is rounded and clamped into the bitmap: with a bitmap 1000 wide, a left of
        // 900.4 and a width of 200 give left 900 and width min(100, 200) = 100.
        int left = Math.max(0, Math.round(params.cropArea.left));
        int top = Math.max(0, Math.round(params.cropArea.top));
        int width = Math.min(rotated.getWidth() - left, Math.round(params.cropArea.width()));
        int height = Math.min(rotated.getHeight() - top, Math.round(params.cropArea.height()));
        // The area must overlap the bitmap; otherwise the width or height comes out zero or below,
        // which createBitmap rejects.
        Bitmap cropped = Bitmap.createBitmap(rotated, left, top, width, height);
        FileOutputStream out = null;
        try {
            File file = ImageResizeUtils.createTempImageFile(context);
            out = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return new CommandResult.OptionalDataResult<CroppedImage>(new CroppedImage(file.getAbsolutePath()));
        } catch (IOException e) {
            LOG.errorWithThrowable("cannot save cropped avatar", e);
            return new CommandResult.DataResult<Object>(e);
        } finally {
            // out stays null when creating the file fails; a failing close is ignored, since the
            // result is already set.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static class CropParams {
        private final Bitmap bitmap;
        private final RectF cropArea;
        private final int rotation;

        public CropParams(Bitmap bitmap, RectF cropArea, int rotation) {
            this.bitmap = bitmap;
            this.cropArea = cropArea;
            this.rotation = rotation;
        }
    }

    public static class CroppedImage {
        private final String filePath;

        public CroppedImage(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }
}
