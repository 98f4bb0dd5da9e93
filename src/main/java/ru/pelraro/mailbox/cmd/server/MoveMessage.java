/*
 * Builds the server request that moves mail messages into a target folder, and always reports an
 * empty result on success. onPrepareUrl adds fixed ajax flags and the destination folder id to the
 * query, while the annotated fields of Params describe the POST body: each message id, plus
 * "remove" and "confirm" when the target is -1. On a folder error, the custom delegate clears the
 * mailbox context's login for the destination folder and returns that folder id as a LongResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@Authorization(api = Authorization.Api.LEGACY_MPOP)
@UrlPath(segments = {"cgi-bin", "movemsg"})
@Log.LogConfig(level = Log.Level.I, tag = "MoveMessage")
public class MoveMessage extends BaseServerCommand<MoveMessage.Params, EmptyResult> {

    private static final Log log = Log.forClass(MoveMessage.class);

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        // createResult ignores the response, so a request that reaches this step yields an
        // EmptyResult whatever the body holds.
        return createResult(response);
    }

    public MoveMessage(Context context, Params params) {
        super(context, params);
    }

    protected EmptyResult createResult(Response response) throws PostExecuteException {
        return new EmptyResult();
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The destination id is written with String.valueOf, so folder 5 gives "folder=5" and the
        // -1 target gives "folder=-1".
        builder.appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("ajaxmode", String.valueOf(1))
                .appendQueryParameter("noredir", String.valueOf(1))
                .appendQueryParameter("folder", String.valueOf(((Params) getParams()).mFolderIdTo));
        return builder.build();
    }

    @Override
    protected CommandDelegate getCustomDelegate() {
        return new DelegateBase() {
            @Override
            CommandResult<?> onFolderError() {
                // The folder login is cleared for the destination id, the same id that goes into
                // the returned LongResult.
                getMailboxContext().clearFolderLogin(((Params) getParams()).mFolderIdTo);
                return new CommandResult.LongResult(((Params) getParams()).mFolderIdTo);
            }
        };
    }

    public static class Params extends MailboxParams {

        /**
         * COLLECTION turns the id array into one indexed "id" pair per element. For example,
         * {"a","b"} gives ("id","a",0) and ("id","b",1).
         */
        @Param(method = HttpMethod.POST, name = "id", type = Param.Type.COLLECTION)
        private final String[] mMailMessageIds;

        @Param(method = HttpMethod.POST, name = "confirm", optional = true)
        private static final String confirm = "on";


        @Param(method = HttpMethod.POST, name = "remove", optional = true)
        private static final String remove = "1";

        final long mFolderIdTo;

        public Params(MailboxContext mailboxContext, long folderIdTo, String... mailMessageIds) {
            super(mailboxContext);
            // The varargs array is copied, so later changes to the caller's array cannot alter
            // these params or their hash code. A null array throws NullPointerException here.
            mMailMessageIds = Arrays.copyOf(mailMessageIds, mailMessageIds.length);
            mFolderIdTo = folderIdTo;
        }

        public Params(MailboxContext mailboxContext, String... mailMessageIds) {
            // Defaults the destination to MailBoxFolder.FOLDER_ID_INCOMING.
            this(mailboxContext, MailBoxFolder.FOLDER_ID_INCOMING, mailMessageIds);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            // Ids are compared element by element and in order, so the same ids in a different
            // order make the params unequal.
            return mFolderIdTo == params.mFolderIdTo && Arrays.equals(mMailMessageIds, params.mMailMessageIds);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mMailMessageIds != null ? Arrays.hashCode(mMailMessageIds) : 0);
            // Folds the 64-bit id into an int by xoring its high and low halves.
            result = 31 * result + (int) (mFolderIdTo ^ (mFolderIdTo >>> 32));
            return result;
        }

        // Sent only when the target folder id is -1
        public String getRemove() {
            return mFolderIdTo == -1 ? remove : null;
        }

        public String getConfirm() {
            // Like getRemove, returns "on" only when the target id is -1 and null for any other
            // folder.
            return mFolderIdTo == -1 ? confirm : null;
        }
    }
}
