/*
 * Base for access events bound to a BaseMailActivity rather than a fragment. It keeps the activity
 * in a transient field and gives every AccessEvent callback a no-op default, so subclasses
 * override only what they need; onDetach drops the activity and onAttach sets it again.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "ActivityAccessEvent")
public abstract class AuthAccessEvent<T extends BaseMailActivity>  implements AccessEvent<T>
{

    private final transient Log LOG = Log.forClass(BaseAccessEvent.class);

    private static final long serialVersionUID = 4528590624445662713L;

    /**
     * Transient, so it is null after deserialization until onAttach supplies an activity;
     * getActivity also returns null between onDetach and onAttach.
     */
    private transient T mActivity;

    public AuthAccessEvent(T activity)
    {
        mActivity = activity;
    }

    protected T getActivity()
    {
        return mActivity;
    }

    @Override
    public boolean onCancelled()
    {
        // Reports the cancel as handled without touching the activity.
        return true;
    }

    @Override
    public void onAccessDenied()
    {
    }

    @Override
    public void onAuthAccessDenied(String loginOwner, AccessCallBack callBack)
    {
    }

    @Override
    public void onAccessed()
    {
    }

    @Override
    public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callBack)
    {
    }

    @Override
    public void onCommandComplete(AbstractCommand command)
    {

    }

    @Override
    public void onDetach()
    {
        mActivity = null;
    }

    @Override
    public void onAttach(T v)
    {
        // Any current activity is replaced without checking that it was detached first; only null
        // is refused.
        if(v == null)
        {
            throw new IllegalArgumentException("reference == null");
        }
        mActivity = v;
    }
}
