package ru.pelraro.ctrl.dialogs;

import ru.pelraro.mailbox.cmd.Command;

public class AttachProgressDialog extends ProgressDialogFragment {

    private Command command;

    public static AttachProgressDialog newInstance(String title, int max) {
        AttachProgressDialog dlg = new AttachProgressDialog();
        dlg.setArguments(createArgumentsWithMax(title, max));
        return dlg;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    /**
     * Cancelling the dialog cancels the command given to setCommand. If none was set, nothing
     * happens.
     */
    @Override
    protected void notifyCancelled() {
        if (command != null) {
            command.cancel();
        }
    }
}
