/*
 * Provides the mail client's image entry points on top of BaseImageWorker. Each one builds
 * AvatarParams and an AvatarLoader strategy and passes them to loadImage. File images are decoded
 * from a content URI with sampling and re-encoded as JPEG, previews are fetched through a server
 * command, and default images come from media store thumbnails or a sampled file decode. Avatars
 * get a URL built from the email, label and width and are loaded with PreviewAvatarLoader. The
 * loaders defined here write image bytes into the given output stream, return true only on
 * success, report no expiration date and are not persistent.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import ru.pelraro.MailApplication;
import ru.pelraro.filemanager.media.BitmapUtils;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "MailImageLoader", level = Log.Level.D)
public class MailImageLoader extends BaseImageWorker {
    private static final Log logger = Log.forClass(MailImageLoader.class);

    public MailImageLoader(Context context) {
        super(context);
    }

    public void loadFileImage(String data, BaseBitmapDownloadedCallback callback, int w, int h, Context context) {
        AvatarLoader handler = new AvatarLoader() {

            @Override
            public boolean load(String uri, ByteArrayOutputStream imageOutput, Context context, int width, int height) {
                Bitmap bitmap;
                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    // get header image info
                    BitmapFactory.Options options = ImageResizeUtils.readImageBounds(new UriInputStreamWrapper(uri, 0L), context);
                    options.inSampleSize = ImageSizer.calculateInSampleSize(options, width, height);
                    options.inJustDecodeBounds = false;
                    // A fresh stream is opened for the real decode, separate from the one the
                    // bounds pass read.
                    InputStream streamData = contentResolver.openInputStream(Uri.parse(uri));
                    try {
                        bitmap = BitmapFactory.decodeStream(streamData, null, options);
                    } finally {
                        if (streamData != null) {
                            streamData.close();
                        }
                    }
                } catch (FileNotFoundException e) {
                    bitmap = null;
                } catch (IOException e) {
                    bitmap = null;
                }
                if (bitmap != null) {
                    // Re-encodes as JPEG at quality 80, so the caller gets compressed bytes, not
                    // the decoded pixels.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, imageOutput);
                }
                return bitmap != null;
            }

            @Override
            public boolean isPersistent() {
                return false;
            }

            @Override
            public Date getExpirationDate() {
                return null;
            }
        };
        loadImage(new AvatarParams(data), callback, w, h, handler, context);
    }

    public void loadPreviewImage(String data, BaseBitmapDownloadedCallback callback, int w, int h, Context context) {
        AvatarLoader handler = new AvatarLoader() {
            @Override
            public boolean load(String uri, ByteArrayOutputStream imageOutput, Context context, int width, int height) {
                final MailApplication application = (MailApplication) context.getApplicationContext();
                LoadPreviewCommand cmd = new LoadPreviewCommand(imageOutput, context, new LoadPreviewCommand.Params(application.getMailboxContext(), uri));
                // The command writes the preview into imageOutput, and success depends only on the
                // command's status.
                CommandResult result = (CommandResult) CommandRequestFactory.createRequest(context, application.getMailboxContext(), cmd).execute();

                return ServerCommandBase.statusOK(result);
            }

            @Override
            public boolean isPersistent() {
                return false;
            }

            @Override
            public Date getExpirationDate() {
                return null;
            }
        };
        loadImage(new AvatarParams(data), callback, w, h, handler, context);
    }

    public void loadDefaultImage(String data, BaseBitmapDownloadedCallback callback, int w, int h, Context context) {
        // Uses MediaStoreSource, which tries an image thumbnail, then a video thumbnail, then a
        // direct sampled decode.
        loadImage(new AvatarParams(data), callback, w, h, new MediaStoreSource(), context);
    }

    /**
     * loads email avatar with specified width and height;
     */
    public void displayAvatar(ImageView imageView, String emailFrom, String label, int width, Context context) {
        displayAvatarInternal(imageView, emailFrom, label, width, context, null);
    }

    /**
     * loads email avatar for specified account with specified width and height;
     */
    public void displayAvatarForAccount(ImageView imageView, String emailFrom, String label, int width, Context context) {
        displayAvatarInternal(imageView, emailFrom, label, width, context, getAccountLogin(context));
    }

    /**
     * loads email avatar for specified account with specified width and height;
     * Uses imageUrl instead of building it with AvatarUrlCreator
     */
    public void displayAvatarWithKey(ImageView imageView, String emailFrom, String label, int width, Context context, String imageUrl) {
        displayAvatarUrl(imageView, emailFrom, label, width, context, getAccountLogin(context), imageUrl);
    }

    /**
     * A null context does nothing, and the view keeps its current drawable.
     */
    private void displayAvatarInternal(ImageView imageView, String emailFrom, String label, int width, Context context, String account) {
        if (context != null) {
            String uri = AvatarUrlCreator.getUrl(context, emailFrom, label, width);
            displayAvatarUrl(imageView, emailFrom, label, width, context, account, uri);
        }
    }

    private void displayAvatarUrl(ImageView imageView, String emailFrom, String label, int width, Context context, String account, String uri) {
        if (context != null) {
            // With no URL the loading bitmap is shown directly and no task starts; if
            // setLoadingBitmapResource was never called that bitmap is null.
            if (uri == null) {
                BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                imageView.setImageDrawable(drawable);
            } else {
                AvatarParams avatarData = new AvatarParams(uri, emailFrom, label, width, account);
                BaseBitmapDownloadedCallback callback = new BaseBitmapDownloadedCallback(imageView);
                callback.setLoadingBitmap(bitmap);
                AvatarLoader handler = new PreviewAvatarLoader(avatarData);
                // Width is passed for both dimensions, so avatars are requested square.
                loadImage(avatarData, callback, width, width, handler, context);
            }
        }
    }

    /**
     * Returns null when the mailbox context has no profile, which leaves the AvatarParams without
     * an account.
     */
    private String getAccountLogin(Context context) {
        MailApplication application = (MailApplication) context.getApplicationContext();
        return application.getMailboxContext().getProfile() != null ? application.getMailboxContext().getProfile().getLogin() : null;
    }

    /**
     * displays image fetched from specified url with placeholder image;
     *
     * @param imageView          target image view ref
     * @param uri                url to load image from
     * @param size               desired size
     * @param context            context
     * @param placeholderBitmap  bitmap to display while loading works
     */
    public void displayFileWithPlaceholder(ImageView imageView, String uri, int size, Context context, Bitmap placeholderBitmap) {
        AvatarParams data = new AvatarParams(uri);
        BaseBitmapDownloadedCallback callback = new BaseBitmapDownloadedCallback(imageView);
        callback.setLoadingBitmap(placeholderBitmap);
        // Passes no AvatarLoader, so decodeBitmap in the base class receives a null handler for
        // these loads.
        loadImage(data, callback, size, size, null, context);
    }


    private static class MediaStoreSource implements AvatarLoader {

        /**
         * Matches rows whose DATA column equals the given path. The first match's id is read as an
         * int and widened to long, and no match or a null cursor gives null.
         */
        private Long findImageId(ContentResolver contentResolver, String uri) {
            Long result;
            Cursor cursor = contentResolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID},
                    MediaStore.Images.ImageColumns.DATA + "=?",
                    new String[]{uri},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                cursor.close();
                result = (long) id;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                result = null;
            }
            return result;
        }

        private Long findVideoId(ContentResolver contentResolver, String uri) {
            Long result;
            Cursor cursor = contentResolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.VideoColumns._ID},
                    MediaStore.Video.VideoColumns.DATA + "=?",
                    new String[]{uri},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                cursor.close();
                result = (long) id;
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                result = null;
            }
            return result;
        }

        @Override
        public boolean load(String uri, ByteArrayOutputStream imageOutput, Context context, int width, int height) {
            ContentResolver contentResolver = context.getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();

            Bitmap thumb;
            Long imageId = findImageId(contentResolver, uri);
            if (imageId != null) {
                // Image thumbnails go through BitmapUtils.getRotatedThumbnail, which takes the
                // content resolver, the image id and the options.
                thumb = BitmapUtils.getRotatedThumbnail(
                        context.getContentResolver(), imageId, options);
            } else {
                Long videoId = findVideoId(contentResolver, uri);
                if (videoId != null) {
                    // Video thumbnails use the MINI_KIND size from the media store.
                    thumb = MediaStore.Video.Thumbnails.getThumbnail(
                            context.getContentResolver(), videoId,
                            MediaStore.Video.Thumbnails.MINI_KIND, options);
                } else {
                    // The path is in neither media table, so the file is decoded directly with
                    // sampling to the requested size.
                    thumb = ImageSizer.decodeSampledBitmap(uri, width, height, null);
                }
            }
            if (thumb != null) {
                // Unlike loadFileImage, thumbnails are re-encoded as JPEG at quality 100.
                thumb.compress(Bitmap.CompressFormat.JPEG, 100, imageOutput);
            }
            return thumb != null;
        }

        @Override
        public Date getExpirationDate() {
            return null;
        }

        @Override
        public boolean isPersistent() {
            return false;
        }
    }
}
