/*
 * Uploads an avatar file as a multipart request and maps refusals to error codes. The URL carries
 * the login, and fillEntity adds the file at the Params path as the part "file". Upload progress
 * reaches listeners as transferred and total bytes, and success gives an EmptyResult without
 * reading the body. On an error answer the delegate reads body.file.error and returns the
 * DetailErrorCode whose server value matches; otherwise the base handling decides.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Uploads a new avatar image as the multipart part "file", reporting bytes sent. A refused image
 * gives DataResult with its DetailErrorCode.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "user", "avatar"})
@Log.LogConfig(level = Log.Level.D, tag = "ChangeAvatarCommand")
public class ChangeAvatarCommand extends UploadFileCommand<ChangeAvatarCommand.Params, EmptyResult, ChangeAvatarCommand.Progress> {

    private static final Log LOG = Log.forClass(ChangeAvatarCommand.class);

    public ChangeAvatarCommand(Context context, Params params, ProgressListener<Progress> listener) {
        super(context, params);
        addListener(listener);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin()).build();
    }

    @Override
    protected void fillEntity(MultipartEntityBuilder entityBuilder) throws IOException {
        File file = new File(getParams().getFilePath());
        // The error answer is read back under body.file, the same name as this part.
        entityBuilder.addBinaryBody("file", file);
    }

    @Override
    protected void onProgress(long increment, long transferred, long total) {
        // The increment is dropped and listeners get running totals only: after 3072 of 10240
        // bytes, Progress(3072, 10240).
        notifyProgress(new Progress(transferred, total));
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        // Success carries no data, and the body is not parsed.
        return new EmptyResult();
    }

    @Override
    protected CommandDelegate getCustomDelegate() {
        return new DelegateBase() {
            @Override
            CommandResult<?> onError(Response response) {
                try {
                    // A missing level anywhere in body.file.error throws JSONException, and the
                    // base error handling then decides.
                    String error = new JSONObject(response.getBody()).getJSONObject("body").getJSONObject("file").getString("error");
                    // A linear search over the three values: "unknown_format" gives
                    // UNKNOWN_FORMAT, and a string not listed falls through to super.onError.
                    for (DetailErrorCode code : DetailErrorCode.values()) {
                        if (code.serverValue.equals(error)) {
                            return new CommandResult.DataResult<DetailErrorCode>(code);
                        }
                    }
                } catch (JSONException e) {
                    LOG.warn("no detailed avatar error");
                }
                return super.onError(response);
            }
        };
    }

    /**
     * Why the server (or the resizing before upload) refused the image.
     */
    public enum DetailErrorCode {
        PHOTO_TOO_SMALL("photo_too_small", R.string.avatar_error_photo_too_small),
        UNKNOWN_FORMAT("unknown_format", R.string.avatar_error_unknown_format),
        AVATAR_IMAGE_SIZE_LIMIT_EXCEEDED("size_limit_exceeded", R.string.avatar_error_size_limit_exceeded);

        private final String serverValue;
        /**
         * A string resource id for the message shown to the user.
         */
        private final int errorMessage;

        DetailErrorCode(String serverValue, int errorMessage) {
            this.serverValue = serverValue;
            this.errorMessage = errorMessage;
        }

        public int getErrorMessage() {
            return errorMessage;
        }
    }

    public static class Progress {
        private final long current;
        private final long total;

        public Progress(long current, long total) {
            this.current = current;
            this.total = total;
        }

        public long getCurrent() {
            return current;
        }

        public long getTotal() {
            return total;
        }
    }

    public static class Params extends MailboxParams {
        private final String filePath;

        public Params(MailboxContext mailboxContext, String filePath) {
            super(mailboxContext);
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return filePath != null ? filePath.equals(params.filePath) : params.filePath == null;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (filePath != null ? filePath.hashCode() : 0);
        }
    }
}
