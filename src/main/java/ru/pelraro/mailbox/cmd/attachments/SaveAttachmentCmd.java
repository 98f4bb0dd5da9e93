/*
 * Copies a source file into a target directory under a given name, switching to name(1).ext,
 * name(2).ext and so on when that name is taken. The result type tells the outcome.
 * OptionalDataResult means a free name was picked. A plain DataResult means no directory was
 * given, the source is missing, the directory could not be created, or an IOException was thrown
 * while creating or copying.
 */
package ru.pelraro.mailbox.cmd.attachments;

import java.io.File;
import java.io.IOException;

import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;

public class SaveAttachmentCmd extends AbstractCommand<SaveAttachmentCmd.SaveParams, CommandResult<?>> {

    /**
     * equals and hashCode compare all three fields, treating two nulls as equal, so two requests
     * for the same source, directory and name are equal.
     */
    public static class SaveParams {
        private final String name;
        private final String dir;
        private final File source;

        public SaveParams(String name, String dir, File source) {
            this.name = name;
            this.dir = dir;
            this.source = source;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof SaveParams))
                return false;

            SaveParams test = (SaveParams) o;
            return (source != null ? source.equals(test.source) : test.source == null) &&
                    (dir != null ? dir.equals(test.dir) : test.dir == null) &&
                    (name != null ? name.equals(test.name) : test.name == null);
        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (dir != null ? dir.hashCode() : 0);
            result = 31 * result + (source != null ? source.hashCode() : 0);
            return result;
        }
    }

    @Override
    protected CommandResult<?> onExecute() {
        return saveAttachment();
    }

    public SaveAttachmentCmd(SaveParams params) {
        super(params);
    }

    protected CommandResult<?> saveAttachment() {
        // A null directory skips the copy entirely.
        if (getParams().dir != null) {
            try {
                return saveCopy();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new CommandResult.DataResult<Object>();
    }

    private CommandResult saveCopy() throws IOException {
        CommandResult ret;
        if (getParams().source != null && getParams().source.exists()) {
            File dir = new File(getParams().dir);
            if (dir.exists() || dir.mkdirs()) {
                File newFile = new File(getParams().dir, getParams().name);
                // Indexes start at 1 and grow until a name is free; e.g. with report.pdf and
                // report(1).pdf present, the copy becomes report(2).pdf.
                int index = 1;
                // Pick the first free name of the form "name(n).ext"
                while (newFile.exists()) {
                    newFile = new File(getParams().dir, withIndex(getParams().name, index));
                    index++;
                }
                // createNewFile returns false if the name was taken in the meantime, and then
                // nothing is copied.
                if (newFile.createNewFile()) {
                    AttachmentHelper.copyFile(getParams().source, newFile);
                }
                ret = new CommandResult.OptionalDataResult();
            } else {
                ret = new CommandResult.DataResult();
            }
        } else {
            ret = new CommandResult.DataResult();
        }
        return ret;
    }

    private static String withIndex(String source, int index) {
        // The index goes before the last dot, so archive.tar.gz becomes archive.tar(1).gz, and a
        // name without a dot gets it appended, so notes becomes notes(1).
        final int lastIndexOf = source.lastIndexOf(".");
        return lastIndexOf != -1 ? source.substring(0, lastIndexOf)
                + "(" + index + ")" + source.substring(lastIndexOf, source.length()) :
                source + "(" + index + ")";
    }

}
