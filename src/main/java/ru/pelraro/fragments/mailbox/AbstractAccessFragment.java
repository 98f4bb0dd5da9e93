/*
 * Base fragment that sends data-access events from a mail screen to the host activity's accessor.
 * It also tracks those events and any other Detachable objects in a DetachableWatcher. onAttach
 * requires a BaseMailActivity and wraps its accessor. The watcher is bound in onCreate with the
 * saved state, written out in onSaveInstanceState and detached in onDetach, so tracked items are
 * released when the fragment leaves its activity. Subclasses start work through sendEvent.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "AbstractAccessFragment")
public abstract class AbstractAccessFragment<T extends AbstractAccessFragment<?>> extends Fragment {

    private final Log LOG = Log.forClass(AbstractAccessFragment.class);
    /**
     * Holds every event sent and every Detachable registered here, so one detach call releases
     * them all.
     */
    private final DetachableWatcher<AbstractAccessFragment> detachableWatcher = new DetachableWatcher<AbstractAccessFragment>();

    private SimpleAccessor accessor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detachableWatcher.attach(this, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(!(activity instanceof BaseMailActivity)) {
            throw new IllegalArgumentException(activity + " must extends BaseMailActivity");
        }
        SimpleAccessor accessor = ((BaseMailActivity) activity).getAccessor();
        // The activity's accessor is wrapped rather than used directly, and the wrapper is
        // replaced on each attach.
        this.accessor = new SimpleAccessorWrapper(accessor);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detachableWatcher.detach();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        detachableWatcher.save(outBundle);
    }

    public final void sendEvent(BaseAccessEvent accessEvent) {
        // Events are dropped silently when the fragment is not added. Otherwise each one is
        // registered with the watcher before access starts, so a detach can reach it even while it
        // is still running; the event is passed as both arguments of access.
        if(isAdded()) {
            detachableWatcher.add(accessEvent);
            getAccessor().access(accessEvent, accessEvent);
        }
    }

    public void attachDetachable(Detachable detachable) {
        detachableWatcher.add(detachable);
    }

    public void attachDetachable(Detachable detachable, boolean system) {
        detachableWatcher.add(detachable, system);
    }

    public void removeDetachable(Detachable detachable) {
        detachableWatcher.remove(detachable);
    }

    public void detachAll() {
        detachableWatcher.detach();
    }

    private SimpleAccessor getAccessor() {
        return accessor;
    }

}
