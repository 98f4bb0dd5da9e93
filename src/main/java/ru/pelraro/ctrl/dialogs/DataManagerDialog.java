/*
 * Abstract dialog base that, on attach, looks up the application's shared CommonDataManager and
 * hands it to subclasses; getDataManager returns null until onAttach has run.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class DataManagerDialog extends AbstractAccessDialogFragment {
    private CommonDataManager dataManager;

    protected CommonDataManager getDataManager() {
        return dataManager;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataManager = ((MailApplication) activity.getApplication()).getDataManager();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
