/*
 * Removes every cached avatar for one email address. It loads the matching avatar rows from the
 * content provider, evicts them from the application's image loader, flushes that cache and then
 * deletes the rows. The rows must be read before deletion, because the cache entries to evict are
 * built from them.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;

public class ClearAvatarCacheCommand extends AbstractCommand<ClearAvatarCacheCommand.AvatarParams, Object> {

    private final Context context;

    public ClearAvatarCacheCommand(Context context, AvatarParams params) {
        super(params);
        this.context = context;
    }

    @Override
    protected Object onExecute() {
        // The application context must be a MailApplication, or these casts throw
        // ClassCastException.
        List<ru.pelraro.util.bitmapfun.upgrade.AvatarParams> avatars = loadAvatars(getParams().email, context);
        ((MailApplication) context.getApplicationContext()).getImageLoader().removeFromCache(avatars);
        ((MailApplication) context.getApplicationContext()).getImageLoader().flushCache();
        deleteAvatar(getParams().email);
        return null;
    }

    private void deleteAvatar(String email) {
        context.getContentResolver().delete(ru.pelraro.util.bitmapfun.upgrade.AvatarParams.CONTENT_URI, "avatar_email = ?",
                new String[]{email});
    }

    /**
     * Builds one avatar entry per matching row; a null or empty cursor yields an empty list, and
     * the cursor is closed in every case.
     */
    private List<ru.pelraro.util.bitmapfun.upgrade.AvatarParams> loadAvatars(String email, Context context) {
        List<ru.pelraro.util.bitmapfun.upgrade.AvatarParams> result = new ArrayList<ru.pelraro.util.bitmapfun.upgrade.AvatarParams>();
        Cursor cursor = null;
        try {
            cursor = this.context.getContentResolver().query(ru.pelraro.util.bitmapfun.upgrade.AvatarParams.CONTENT_URI, null, "avatar_email = ?",
                    new String[]{email}, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(ru.pelraro.util.bitmapfun.upgrade.AvatarParams.fromCursor(cursor, context));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Identity is the email alone, so two commands for the same address are equal under
     * AbstractCommand.equals; email must be non-null for equals and hashCode.
     */
    public static class AvatarParams {
        private final String email;

        public AvatarParams(String email) {
            this.email = email;
        }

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
