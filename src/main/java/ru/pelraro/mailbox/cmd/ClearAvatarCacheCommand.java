package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.util.bitmapfun.upgrade.Avatar;

/**
 * Removes all cached avatars for one email from the image loader and the avatar table.
 */
public class ClearAvatarCacheCommand extends AbstractCommand<ClearAvatarCacheCommand.AvatarParams, Object> {

    private final Context context;

    public ClearAvatarCacheCommand(Context context, AvatarParams params) {
        super(params);
        this.context = context;
    }

    @Override
    protected Object onExecute() {
        // Avatars must be loaded before the rows are deleted, since the image loader is cleared by
        // these objects.
        List<Avatar> avatars = loadAvatars(getParams().email, context);
        ((MailApplication) context.getApplicationContext()).getImageLoader().removeAvatars(avatars);
        ((MailApplication) context.getApplicationContext()).getImageLoader().flushCache();
        deleteAvatar(getParams().email);
        return null;
    }

    private void deleteAvatar(String email) {
        context.getContentResolver().delete(Avatar.CONTENT_URI, "avatar_email = ?",
                new String[]{email});
    }

    private List<Avatar> loadAvatars(String parameter, Context context) {
        List<Avatar> result = new ArrayList<Avatar>();
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(Avatar.CONTENT_URI, null, "avatar_email = ?",
                    new String[]{parameter}, null);
            // moveToFirst is false on an empty result, so no avatars are added.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(Avatar.fromCursor(cursor, context));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static class AvatarParams {
        private final String email;

        public AvatarParams(String email) {
            this.email = email;
        }

        /**
         * Equality and hash rest on the email alone, so email must not be null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AvatarParams that = (AvatarParams) o;

            return email.equals(that.email);
        }

        @Override
        public int hashCode() {
            return email.hashCode();
        }

    }
}
