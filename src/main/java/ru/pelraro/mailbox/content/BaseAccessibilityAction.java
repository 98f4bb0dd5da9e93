/*
 * Serializable action holding a transient fragment reference that onDetach clears and onAttach may
 * set only while no fragment is held.
 */
package ru.pelraro.mailbox.content;

import android.support.v4.app.Fragment;

import java.io.Serializable;

import ru.pelraro.util.log.Log;

public abstract class BaseAccessibilityAction<T extends Fragment> implements Serializable, AccessibilityAction, Detachable<T>
{
    private static final transient Log LOG = Log.forClass(BaseAccessEvent.class);

    private static final long serialVersionUID = 6562353863106852824L;

    private transient T mFragment;

    protected BaseAccessibilityAction(T fragment)
    {
        mFragment = fragment;
    }

    @Override
    public void onDetach()
    {
        mFragment = null;
    }

    @Override
    public void onAttach(T v)
    {
        // Unlike DetachableCompleteListener, reattaching the same fragment also throws, so
        // onDetach must come first.
        if (mFragment == null)
        {
            mFragment = v;
        }
        else
        {
            throw new IllegalArgumentException("Fragment " + mFragment + " already attached to action " + this);
        }
    }
}
