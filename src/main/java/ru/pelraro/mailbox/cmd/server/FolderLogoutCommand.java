/*
 * Sends a gzip request to the folderlogin path under legacy MPOP authorization, asking to log out
 * of all folders. It ignores the response body and always yields an EmptyResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.util.log.Log;

@Authorization(api = Authorization.Api.LEGACY_MPOP)
@UrlPath(path = {"cgi-bin", "folderlogin"})
@Log.LogConfig(level = Log.Level.D, tag = "FolderLogoutCommand")
public class FolderLogoutCommand extends GzipServerCommand {
    private static final Log log = Log.forClass(FolderLogoutCommand.class);

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return postExecuteResult(response);
    }

    public FolderLogoutCommand(Context context, MailboxParams params) {
        super(context, params);
    }

    // The response is not read; a subclass can override this to parse it.
    protected EmptyResult postExecuteResult(Response response) throws PostExecuteException {
        return new EmptyResult();
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // ajax=1 and logout_all_folders=1 are both sent as the string "1".
        return builder.appendQueryParameter("ajax", String.valueOf(1))
                .appendQueryParameter("logout_all_folders", String.valueOf(1))
                .build();
    }
}
