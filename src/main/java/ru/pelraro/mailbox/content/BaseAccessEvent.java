/*
 * Access event tied to a fragment that forwards auth and folder access denials to the hosting
 * activity, which must implement AccessibilityErrorDelegate. It tracks whether the last access
 * attempt finished: mIsLogicallyComplete turns false when a denial is handed to the delegate and
 * true again on onAccessed, so subclasses can check isLogicallyComplete before acting on a result.
 * Detaching clears the fragment and the delegate, and attaching takes the delegate again from the
 * new fragment's activity.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "BaseAccessEvent")
public abstract class BaseAccessEvent<T extends Fragment> extends DetachableCompleteListener<T> implements AccessEvent<T>
{

    private final transient Log LOG = Log.forClass(BaseAccessEvent.class);

    private static final long serialVersionUID = 4528590624445662713L;

    /**
     * Transient, so after deserialization it stays null until onAttach; while it is null, denials
     * are ignored and the completion flag keeps its value.
     */
    private transient AccessibilityErrorDelegate mErrorDelegate;

    /**
     * Not transient, so it survives serialization while the fragment and delegate do not; starts
     * true, so an event with no denial counts as complete.
     */
    private boolean mIsLogicallyComplete = true;

    BaseAccessEvent(T fragment)
    {
        super(fragment);
        // The cast throws ClassCastException if the activity does not implement
        // AccessibilityErrorDelegate; a null activity gives a null delegate.
        mErrorDelegate = (AccessibilityErrorDelegate)fragment.getActivity();
    }

    @Override
    public boolean onCancelled()
    {
        // Finishes the host activity only while the fragment is still added; in every case the
        // cancel is reported as handled.
        if (getFragment() != null && getFragment().isAdded())
        {
            getFragment().getActivity().finish();
        }
        return true;
    }

    @Override
    public void onAccessDenied()
    {
    }

    protected CommonDataManager getDataManager()
    {
        // Needs an attached fragment with an activity, since it goes through
        // getFragment().getActivity().
        return ((MailApplication) getFragment().getActivity().getApplicationContext()).getDataManager();
    }

    @Override
    public void onAuthAccessDenied(String loginOwner, AccessCallBack callBack)
    {
        if (mErrorDelegate != null)
        {
            mErrorDelegate.onAuthAccessDenied(loginOwner, callBack);
            mIsLogicallyComplete = false;

        }
    }

    @Override
    public void onAccessed()
    {
        mIsLogicallyComplete = true;
    }

    protected final boolean isLogicallyComplete()
    {
        return mIsLogicallyComplete;
    }

    @Override
    public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack callBack)
    {
        // A null folder is ignored and leaves the completion flag unchanged.
        if (mErrorDelegate != null && folder != null)
        {
            mErrorDelegate.onFolderAccessDenied(folder, callBack);
            mIsLogicallyComplete = false;
        }
    }

    @Override
    public void onComplete(T fragment, AbstractCommand command)
    {
    }

    public abstract void onEventComplete();

    @Override
    public void onDetach()
    {
        super.onDetach();
        mErrorDelegate = null;
    }

    /**
     * Переопределяем, чтобы после присоединения фрагмента заново взять делегат ошибок из его активити
     *
     * @param v новый фрагмент
     */
    @Override
    public void onAttach(T v)
    {
        // The parent check runs first, so attaching a different fragment while one is still held
        // throws there.
        super.onAttach(v);
        if(v == null)
        {
            throw new NullPointerException("fragment==null");
        }

        FragmentActivity activity = v.getActivity();
        if(activity == null)
        {
            throw  new NullPointerException("activity==null");
        }
        mErrorDelegate = (AccessibilityErrorDelegate) activity;
    }
}
