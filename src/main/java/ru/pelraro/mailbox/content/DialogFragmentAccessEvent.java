/*
 * Access event bound to a dialog fragment: once access is granted it forwards itself to the
 * fragment, and when its command is logically complete it unregisters from that fragment.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.ctrl.dialogs.AbstractAccessDialogFragment;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "DialogFragmentAccessEvent")
public abstract class DialogFragmentAccessEvent<T extends AbstractAccessDialogFragment> extends BaseAccessEvent<T> {

    private static final long serialVersionUID = 8114430682253075818L;

    private static final transient Log LOG = Log.forClass(DialogFragmentAccessEvent.class);

    protected DialogFragmentAccessEvent(T owner) {
        super(owner);
    }

    @Override
    public void onAccessed() {
        super.onAccessed();
        // The fragment may already be gone, so the event is only forwarded while one is attached.
        if (getFragment() != null) {
            getFragment().sendEvent(this);
        }
    }

    @Override
    public void onCommandComplete(AbstractCommand command){
        super.onCommandComplete(command);
        if (getFragment() != null && isLogicallyComplete()) {
            onEventComplete();
        }
    }


    @Override
    public void onEventComplete() {
        // getFragment is not rechecked here; the caller above tests it before calling.
        getFragment().unregister(this);
    }

}
