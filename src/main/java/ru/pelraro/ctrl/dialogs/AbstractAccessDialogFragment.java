/*
 * Base dialog fragment that sends access events and actions to the accessor of its host activity,
 * which must be a BaseMailActivity. In onAttach the host's accessor is wrapped in a
 * SimpleAccessorWrapper. A DetachableWatcher bound to this fragment is attached in onCreate with
 * the saved state, written in onSaveInstanceState and detached in onDetach. Each event sent
 * through sendEvent is added to the watcher before it goes to the accessor, and unregister removes
 * a target from the watcher.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.fragments.mailbox.AbstractAccessFragment;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.Detachable;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "AbstractAccessDialogFragment")
public abstract class AbstractAccessDialogFragment extends DialogHost {

    private final Log LOG = Log.forClass(AbstractAccessFragment.class);

    /**
     * Keeps the Detachable targets added through sendEvent. Its state follows the fragment through
     * attach, save and detach.
     */
    private final DetachableWatcher<AbstractAccessDialogFragment> detachWatcher = new DetachableWatcher<AbstractAccessDialogFragment>();
    private SimpleAccessor accessor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detachWatcher.attach(this, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseMailActivity) {
            SimpleAccessor accessor = ((BaseMailActivity) activity).getAccessor();
            this.accessor = new SimpleAccessorWrapper(accessor);
        } else {
            // Attaching to any other kind of activity fails here, so every host must extend
            // BaseMailActivity.
            throw new IllegalArgumentException(activity + " must extends BaseMailActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detachWatcher.detach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        detachWatcher.save(outState);
    }

    public final void sendEvent(BaseAccessEvent event) {
        // An event sent while the fragment is not added is dropped. It is neither added to the
        // watcher nor passed to the accessor.
        if (isAdded()) {
            // The watcher holds the event before the accessor handles it.
            detachWatcher.add(event);
            getAccessor().access(event, event);
        }
    }

    public final void sendAction(AccessibilityAction action) {
        // Unlike sendEvent, this has no isAdded check and does not use the watcher. It must not be
        // called before onAttach, because until then the accessor field is null.
        getAccessor().access(action);
    }

    public void unregister(Detachable target) {
        detachWatcher.remove(target);
    }

    private SimpleAccessor getAccessor() {
        return accessor;
    }
}
