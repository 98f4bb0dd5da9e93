/*
 * Serializable completion listener that holds its fragment transiently and passes a finished
 * command to onComplete only while a fragment is attached. Detaching clears the fragment, so a
 * command that completes later is dropped. Attaching accepts a fragment when none is held or when
 * the same one is given again.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

import java.io.Serializable;

import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "DetachableCompleteListener")
public abstract class DetachableCompleteListener<T extends Fragment> implements Serializable, RequestArbitor.CompletionListener, Detachable<T>
{
    private static final transient Log LOG = Log.forClass(DetachableCompleteListener.class);

    private static final long serialVersionUID = 5053442108203105419L;

    /**
     * Transient, so it is null after deserialization until onAttach.
     */
    private transient T mFragment;

    public DetachableCompleteListener(T fragment)
    {
        mFragment = fragment;
    }

    @Override
    public void onCommandComplete(AbstractCommand cmd)
    {
        // A command that completes while detached is dropped, not queued.
        if (mFragment != null)
        {
            onComplete(mFragment, cmd);
        }
    }

    @Override
    public void onDetach()
    {
        mFragment = null;
    }

    public T getFragment()
    {
        return mFragment;
    }

    @Override
    public void onAttach(T v)
    {
        // Giving a different fragment while one is held throws, so onDetach must run first.
        if (mFragment == null || mFragment == v)
        {
            mFragment = v;
        }
        else
        {
            throw new IllegalArgumentException("Previous fragment " + mFragment + " hasn't been detached from " +
                    this + "! Research why it happens (new fragment is " + v + ")");
        }
    }

    public abstract void onComplete(T fragment, AbstractCommand cmd);
}
