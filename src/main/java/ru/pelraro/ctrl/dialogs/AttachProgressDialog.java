/*
 * Shows a progress dialog built from a title and a maximum, and forwards notifyCancelled to the
 * Cancelable command set with setCommand; with no command set, notifyCancelled does nothing.
 */
package ru.pelraro.ctrl.dialogs;

import ru.pelraro.mailbox.cmd.Cancelable;

public class AttachProgressDialog extends ProgressDialogFragment {

    private Cancelable command;

    public static AttachProgressDialog newInstance(String title, int max) {
        AttachProgressDialog dlg = new AttachProgressDialog();
        dlg.setArguments(createArgumentsWithMax(title, max));
        return dlg;
    }

    public void setCommand(Cancelable command) {
        this.command = command;
    }

    @Override
    protected void notifyCancelled() {
        if (command != null) {
            command.cancel();
        }
    }
}
