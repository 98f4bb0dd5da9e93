/*
 * Starts thumbnail loading for an attachment by choosing a route from its concrete type and
 * passing the bitmap callback to the application's image loader. Attach, AttachLink and virtual
 * entries build a preview URL and go through loadPreviewImage, a remote entry is loaded from its
 * uri with loadFileImage, and a local file from its path with loadDefaultImage. Any other type is
 * ignored without a callback.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;

import ru.pelraro.MailApplication;
import ru.pelraro.util.bitmapfun.upgrade.BaseBitmapDownloadedCallback;

public class ThumbnailGenerator {
    /**
     * The instanceof checks run in order and the first match wins, so an object matching several
     * listed types takes the earliest branch.
     */
    public static void showThumbnail(AttachInformation attachInformation, BaseBitmapDownloadedCallback callBack, Context context, int mWidth, int mHeight){
        if (attachInformation instanceof Attach) {
            showThumbnail((Attach)attachInformation, callBack, context, mWidth, mHeight);
        } else if (attachInformation instanceof AttachLink) {
            showThumbnail((AttachLink)attachInformation, callBack, context, mWidth, mHeight);
        } else if (attachInformation instanceof MailAttacheEntryVirtual) {
            showThumbnail((MailAttacheEntryVirtual)attachInformation, callBack, context, mWidth, mHeight);
        } else if (attachInformation instanceof MailAttacheEntryLocalFile) {
            showThumbnail((MailAttacheEntryLocalFile)attachInformation, callBack, context, mWidth, mHeight);
        } else if (attachInformation instanceof MailAttacheEntryRemote) {
            showThumbnail((MailAttacheEntryRemote)attachInformation, callBack, context, mWidth, mHeight);
        }
    }

    private static void showThumbnail(Attach model, BaseBitmapDownloadedCallback callBack, Context context, int mWidth, int mHeight) {
        // Attach, AttachLink and virtual entries are gated by their own needShowThumbnail flag
        // rather than by hasThumbnail.
        if(model.needShowThumbnail()) {
            showThumbnailFromServer(callBack, context, model.getThumbnailUrl(context, mHeight, mWidth), mHeight, mWidth);
        }
    }

    private static void showThumbnail(AttachLink model, BaseBitmapDownloadedCallback callBack, Context context, int mWidth, int mHeight) {
        if(model.needShowThumbnail()) {
            showThumbnailFromServer(callBack, context, model.getThumbnailUrl(), mWidth, mHeight);
        }
    }

    private static void showThumbnail(final MailAttacheEntryVirtual model, BaseBitmapDownloadedCallback callBack, Context context, int mWidth, int mHeight) {
        if(model.needShowThumbnail()) {
            // A virtual entry has no URL of its own, so the static Attach.getThumbnailUrl builds
            // one from the virtual id.
            showThumbnailFromServer(callBack, context, Attach.getThumbnailUrl(context, model.getId(), mHeight, mWidth), mWidth, mHeight);
        }
    }


    private static void showThumbnail(MailAttacheEntryRemote model, BaseBitmapDownloadedCallback callBack, Context context, int mWidth, int mHeight) {
        // Remote entries load only when hasThumbnail passes, which for this type means an image
        // extension.
        if(model.hasThumbnail(context)) {
            ((MailApplication)context.getApplicationContext()).getImageLoader().loadFileImage(model.getUri(), callBack, mHeight, mWidth, context);
        }
    }

    /**
     * No thumbnail check here: every local file is handed to loadDefaultImage with its file path.
     */
    private static void showThumbnail(MailAttacheEntryLocalFile model, BaseBitmapDownloadedCallback callBack, Context context, int mWidth, int mHeight) {
        ((MailApplication)context.getApplicationContext()).getImageLoader().loadDefaultImage(model.getFilePath(), callBack, mHeight, mWidth, context);
    }

    /**
     * The application context is cast to MailApplication, so the app's Application class must be
     * one or this throws ClassCastException.
     */
    private static void showThumbnailFromServer(BaseBitmapDownloadedCallback callBack, Context context, String imageUrl, int mWidth, int mHeight) {
        ((MailApplication)context.getApplicationContext()).getImageLoader().loadPreviewImage(imageUrl, callBack, mHeight, mWidth, context);
    }

}
