/*
 * Reports a set of mail ids as spam by posting a form to the legacy endpoint and returns an empty
 * result by default, without reading the response. Params holds the ids and the fixed form values,
 * and onPrepareUrl appends three ajax flags to the request URL.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Authorization(api = Authorization.Api.LEGACY_MPOP)
@UrlPath({"cgi-bin", "spamabuse"})
@Log.LogConfig(level = Log.Level.I, tag = "SpamAbuse")
public class SpamAbuse extends FormPostCmd {

    private static final Log log = Log.forClass(SpamAbuse.class);

    // Only the id array varies between instances; the other annotated fields hold constant form
    // values.
    public static class Params extends MailboxParams {
        @Param(name = "id", type = Param.Type.COLLECTION, method = HttpMethod.POST)
        private final String[] mMailIds;
        @Param(method = HttpMethod.POST)
        private final String folder = String.valueOf(500002);
        @Param(method = HttpMethod.POST, name = "delorig")
        private static final String DELORIG = "N";
        @Param(method = HttpMethod.POST, name = "spam")
        private static final String SPAM = "1";
        @Param(method = HttpMethod.POST, name = "spamabuse")
        private static final String SPAMABUSE = "1";
        @Param(method = HttpMethod.POST, name = "confirm")
        private static final String CONFIRM = "on";
        @Param(method = HttpMethod.POST, name = "toblacklist")
        private static final String TOBLACKLIST = "";

        /**
         * The varargs array is stored by reference, so later changes to the caller's array also
         * change the ids sent and the result of equals.
         */
        public Params(MailboxContext mailbox, String... mailIds) {
            super(mailbox);
            mMailIds = mailIds;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // The classes must match exactly, so a subclass instance is never equal to a Params;
            // the ids are compared element by element.
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return Arrays.equals(mMailIds, params.mMailIds);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // A null id array hashes to 0, which matches equals treating two null arrays as equal.
            result = 31 * result + (mMailIds != null ? Arrays.hashCode(mMailIds) : 0);
            return result;
        }
    }

    public SpamAbuse(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        // The result comes from createResult, so a subclass can return a richer result while this
        // class keeps the empty one.
        return createResult(response);
    }

    protected EmptyResult createResult(Response response) throws PostExecuteException {
        return new EmptyResult();
    }


    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // Each flag is set to the string "1".
        return builder.appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("ajaxmode", String.valueOf(1))
                .appendQueryParameter("noredir", String.valueOf(1))
                .build();
    }

}
