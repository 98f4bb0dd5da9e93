/*
 * Message list adapter for a regular folder that passes data manager changes for folders and mail
 * messages on to the folder listener and an optional delegate observer. attachObserver must be
 * called to register the relaying observer and arm the empty-cache task; detachObserver
 * unregisters it, disarms the task and drops any pending post. When the data manager reports an
 * empty cache, cacheLoaded is cleared on the handler's thread. Only the first finished command can
 * fire the completion listener.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.os.Handler;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.mailbox.FoldersListener;
import ru.pelraro.mailbox.MailboxDataSource;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.MailHeadersLoader;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "RegularMailMessagesAdapter")
public class RegularMailMessagesAdapter extends BaseMailMessagesAdapter implements DataManager.CacheEmptyObserver {

    private static final Log log = Log.forClass(RegularMailMessagesAdapter.class);

    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Reaches its adapter through a field that detachObserver clears, so a run already queued when
     * detach happens does nothing.
     */
    private static final class UpdateRunnable implements Runnable {

        private RegularMailMessagesAdapter owner;

        @Override
        public void run() {
            final RegularMailMessagesAdapter owner = this.owner;
            if (owner != null) {
                owner.setCacheLoaded(false);
            }
        }
    }

    /**
     * Created with the no-argument constructor, so posted tasks run on the looper of the thread
     * that built the adapter.
     */
    private final Handler handler = new Handler();

    private boolean initialLoad = true;

    /**
     * Registered only in attachObserver; the three content types cover the folder list, the
     * message list and a single message.
     */
    private final DelegatingObserver observer = new DelegatingObserver(
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
	        "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message",
			"vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message");

    private final CommonDataManager dataManager;

    private final FoldersListener messageList;

    /**
     * Starts true; within this class only UpdateRunnable clears it, through setCacheLoaded(false).
     */
    private boolean cacheLoaded = true;

    private final UpdateRunnable emptyCacheTask = new UpdateRunnable();

    private OnCompleteListener listener;

    public RegularMailMessagesAdapter(Context context, MailboxDataSource dataSource, OnCompleteListener listener, FoldersListener messageList) {
        super(context, dataSource);
        this.listener = listener;
        dataManager = ((MailApplication)context.getApplicationContext()).getDataManager();
        this.messageList = messageList;
    }

    public void detachObserver() {
        dataManager.unregisterObserver(observer);
        emptyCacheTask.owner = null;
        handler.removeCallbacks(emptyCacheTask);
    }

    public void attachObserver(ResourceObserver observer) {
        this.observer.setDelegate(observer);
        dataManager.registerObserver(this.observer);
        // Re-arms the task after an earlier detach.
        emptyCacheTask.owner = this;
    }

    void setCacheLoaded(boolean enabled) {
        this.cacheLoaded = enabled;
    }

    boolean isCacheLoaded() {
        return cacheLoaded;
    }

    @Override
    public void onCacheBecameEmpty() {
        // Posting moves the flag change onto the handler thread, whatever thread reports the empty
        // cache.
        handler.post(emptyCacheTask);
    }

    void requestNextPage() {
        // The current item count is passed as the position of the next page.
        messageList.onPageSelected(getItemCount());
    }

    public void onCommandFinished(AbstractCommand command) {
        // The listener fires only if the very first command to finish is a headers loader that
        // reports its commands removed; initialLoad is cleared after any command, so later
        // commands never fire it.
        if(initialLoad && listener != null && command instanceof MailHeadersLoader && ((MailHeadersLoader) command).getCommandsRemoved()) {
            listener.onComplete();
        }
        initialLoad = false;
    }

    private class DelegatingObserver extends ResourceObserver {

        private ResourceObserver delegate;

        private DelegatingObserver(String... type) {
            super(type);
        }

	    @Override
	    public void onChanged() {
		    super.onChanged();
			// The folder listener is told that loading finished before the delegate hears of the
			// change.
			messageList.onFinished();
			if (delegate != null) {
				delegate.onChanged();
			}
	    }

	    @Override
        public void onInvalidated() {
            super.onInvalidated();
            // Invalidation also runs the full onChanged path, then refreshes this adapter, then
            // forwards onInvalidated, so a delegate receives onChanged followed by onInvalidated.
            onChanged();
            RegularMailMessagesAdapter.this.notifyDataSetChanged();
            if (delegate != null) {
                delegate.onInvalidated();
            }
        }

        public void setDelegate(ResourceObserver delegate) {
            this.delegate = delegate;
        }
    }

}
