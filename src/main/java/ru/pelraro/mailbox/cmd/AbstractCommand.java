/*
 * Base for a unit of work run once through execute(), which skips the work when cancelled, stores
 * the result under the instance lock and then calls the onDone hook. Commands compare equal when
 * they have the same concrete class and equal params, so params decide identity.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.util.log.Log;

public abstract class AbstractCommand<P, V> implements Cancelable {

    private static final Log LOG = Log.forClass(AbstractCommand.class);
    private V mResult;
    private final P mParams;
    private boolean mCancelled = false;

    public AbstractCommand(P p) {
        mParams = p;
    }

    /**
     * Returns null without calling onExecute or onDone if cancel() came first; a cancel during
     * onExecute still stores the result and runs onDone.
     */
    public final V execute() {
        if (!isCancelled()) {
            V result = onExecute();
            setResult(result);
            onDone();
        } else {
            return null;
        }
        return mResult;
    }

    protected abstract V onExecute();

    public synchronized V getResult() {
        return mResult;
    }

    protected synchronized void setResult(V result) {
        mResult = result;
    }

    protected void onDone() {
    }

    @Override
    public void cancel() {
        synchronized (this) {
            mCancelled = true;
        }
    }

    public boolean isCancelled() {
        synchronized (this) {
            return mCancelled;
        }
    }

    public P getParams() {
        return mParams;
    }

    protected int superHashCode() {
        return super.hashCode();
    }

    @Override
    public int hashCode() {
        // Mixes the class hash with the params hash to agree with equals; null params add 0.
        int result = getClass().hashCode();
        result = 31 * result + (mParams != null ? mParams.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractCommand<?, ?> that = (AbstractCommand<?, ?>) o;
        return !(mParams != null ? !mParams.equals(that.getParams()) : that.getParams() != null);
    }

    /**
     * Null when the concrete class carries no ExecutionPool annotation.
     */
    public ExecutionPool getExecutionPool() {
        return getClass().getAnnotation(ExecutionPool.class);
    }

}
