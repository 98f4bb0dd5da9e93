/*
 * Runs a Request's executeRequest on the AsyncTask background thread. It then calls the
 * overridable onAsyncCommandCompleted hook on the UI thread, whether the task finished or was
 * cancelled. The base hook does nothing.
 */
package ru.pelraro.registration.request;

import android.os.AsyncTask;

import ru.pelraro.auth.request.Request;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AsyncTaskCmd")
public class AsyncTaskCmd extends AsyncTask<Void, Void, Void>{
    
    @SuppressWarnings({ "UnusedDeclaration" })
    private static final Log LOG = Log.forClass(AsyncTaskCmd.class);
    private final Request mRequest;

    public AsyncTaskCmd(Request request) {
        mRequest = request;
    }
    
    @Override
    protected Void doInBackground(Void... p_strings) {
        mRequest.executeRequest();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        onAsyncCommandCompleted();
    }
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // AsyncTask calls either onCancelled or onPostExecute, never both, so the hook fires
        // exactly once per task.
        onAsyncCommandCompleted();
    }

    protected void onAsyncCommandCompleted() {

    }

}
