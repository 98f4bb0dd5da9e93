/*
 * Access event bound to an access fragment: on access it runs the onAccess hook, and once its
 * command is logically complete it removes itself from the fragment's detachables.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "FragmentAccessEvent")
public abstract class FragmentAccessEvent<T extends AbstractAccessFragment> extends BaseAccessEvent<T> {

    private static final long serialVersionUID = -3192229870930283077L;

    private static final transient Log LOG = Log.forClass(FragmentAccessEvent.class);

    protected FragmentAccessEvent(T fragment) {
        super(fragment);
    }

    @Override
    public void onAccessed() {
        super.onAccessed();
        if (getFragment() != null) {
            onAccess();
        }
    }

    /**
     * Subclasses can override this hook; by default the event is sent to the fragment, which
     * onAccessed has already checked is non-null.
     */
    protected void onAccess() {
        getFragment().sendEvent(this);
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
        getFragment().removeDetachable(this);
    }

}
