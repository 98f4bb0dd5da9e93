/*
 * Loads the headers of the event's folder through the data manager, hands them to the fragment's
 * adapter, then signals completion. On cancellation it restarts in a cleared task when the
 * attached fragment's activity lacks an access callback, always returning false.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;

import java.util.List;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.ClearTaskActivity;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "UpdateHeadersEvent")
abstract class UpdateHeadersEvent<T extends AbstractAccessFragment> extends FolderAccessEvent<T>{
    protected UpdateHeadersEvent(T aFragment, long id) {
        super(aFragment, id);
    }

    @Override
	public void access(AccessCallBackHolder holder) throws AccessibilityException {
        // An AccessibilityException from the data manager propagates, skipping both the adapter
        // update and completion.
        List<MailMessage> mailHeaders = getDataManager().getMailHeaders(holder, getFolderId());
        getAdapter().setMessages(mailHeaders);
        // Runs only after the adapter holds the new headers.
        onEventComplete();
	}

    private static final transient Log log = Log.forClass(UpdateHeadersEvent.class);

	@Override
	public boolean onCancelled() {
		// Only an added fragment has a non-null activity to cast.
		if(getFragment().isAdded()) {
    		final BaseMailActivity parentActivity = (BaseMailActivity) getFragment().getActivity();
    		// Without an access callback the activity cannot recover, so restart in a clean task
    		if(parentActivity.getAccessCallBack() == null) {
				Intent intent = new Intent(parentActivity, ClearTaskActivity.class);
    			// CLEAR_TASK takes effect only together with NEW_TASK, so the new activity starts
    			// at the root of an emptied task.
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			parentActivity.startActivity(intent);
    			parentActivity.finish();
    		}
    	}
		return false;
	}
}
