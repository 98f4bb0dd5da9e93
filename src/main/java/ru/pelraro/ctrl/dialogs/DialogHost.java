/*
 * Base dialog fragment that routes results either to its target fragment's onActivityResult or,
 * when there is no target, to the hosting activity if that activity implements
 * DialogResultListener. The activity route needs a request code other than -1, which is set with
 * setRequestCode before attach and saved across recreation. The listener is picked up in onAttach
 * or onCreate and dropped in onDetach.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.W, tag = "MailViewFragment")
public class DialogHost extends DialogFragment {

    private static final Log log = Log.forClass(DialogHost.class);

    // Passed to the activity listener when the dialog has no target fragment
    private int requestCode = -1;
    private DialogResultListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The code is saved as a long, so it is read back as a long and narrowed. onAttach
            // runs before onCreate, so on recreation the field was still -1 there, and the
            // listener lookup is repeated here.
            requestCode = (int) savedInstanceState.getLong("request_code", -1);
            if (getTargetFragment() == null && getActivity() instanceof DialogResultListener && requestCode != -1)
                listener = (DialogResultListener) getActivity();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() == null && activity instanceof DialogResultListener && requestCode != -1)
        listener = (DialogResultListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    protected void sendOkResult() {
        setResult(Activity.RESULT_OK);
    }

    protected void sendCanceledResult() {
        // Cancellation is reported only while the fragment is shown as a dialog, not when it is
        // embedded as a plain fragment.
        if (getShowsDialog())
            setResult(Activity.RESULT_CANCELED);
    }

    protected void setResult(int resultCode) {
        sendResult(resultCode, null);
    }

    protected void sendResult(int resultCode, Intent data) {
        // With no target fragment and no listener, the result is dropped.
        if (getTargetFragment() == null) {
            if (listener != null)
                listener.onDialogResult(requestCode, resultCode, data);
        } else {
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("request_code", requestCode);
    }

    protected DialogResultListener getListener() {
        return listener;
    }

    public interface DialogResultListener {
        void onDialogResult(int requestCode, int resultCode, Intent data);
    }
}
