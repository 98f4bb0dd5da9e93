/*
 * Decodes an image from the given url into a bitmap sampled toward a square target size and wraps
 * it in a result object. The params passed to the constructor are read back through getParams when
 * onExecute runs, and onExecute delegates to resizeBitmap.
 */
package ru.pelraro.fragments.mailbox;

import android.graphics.Bitmap;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.util.bitmapfun.upgrade.ImageSizer;

class BitmapResizeCommand extends AbstractCommand {
    @Override
    protected Object onExecute() {
        return resizeBitmap();
    }

    /**
     * Immutable input holding the requested edge length and the image url; only resizeBitmap reads
     * it.
     */
    public static class BitmapResizeParams {
        private final int size;
        private final String url;

        public BitmapResizeParams(int size, String url) {
            this.size = size;
            this.url = url;
        }
    }

    public static class BitmapResizeResult {
        private final Bitmap bitmap;

        public BitmapResizeResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    public BitmapResizeCommand(BitmapResizeParams params) {
        super(params);
    }

    protected BitmapResizeResult resizeBitmap() {
        // A null url skips decoding and yields a result whose bitmap is null. Otherwise size is
        // passed as both width and height, so size 200 requests 200x200.
        final Bitmap bitmap = ((BitmapResizeParams) getParams()).url != null
                ? ImageSizer.decodeSampledBitmap(((BitmapResizeParams) getParams()).url,
                        ((BitmapResizeParams) getParams()).size, ((BitmapResizeParams) getParams()).size, null)
                : null;
        return new BitmapResizeResult(bitmap);
    }
}
