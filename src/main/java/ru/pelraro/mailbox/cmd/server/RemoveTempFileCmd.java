/*
 * Deletes the file at the path given as the command parameter. A null path does nothing, and the
 * result is always null.
 */
package ru.pelraro.mailbox.cmd.server;

import java.io.File;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "RemoveTempFile", level = Log.Level.D)
public class RemoveTempFileCmd extends AbstractCommand<String, Object> {

    private static final Log LOG = Log.forClass(RemoveTempFileCmd.class);

    public RemoveTempFileCmd(String path) {
        super(path);
    }

    @Override
    protected Object onExecute() {
        if (getParams() != null) {
            File tempFile = new File(getParams());
            // The boolean from delete is not checked, so the outcome is the same whether or not a
            // file was removed.
            tempFile.delete();
        }
        return null;
    }
}
