/*
 * Merges a list of items into a database table as a command on the database pool. onExecute passes
 * this object as a custom request to AsyncDbHandler and blocks until a response arrives. request
 * sorts the items with the delegate's comparator and runs ContentMerger, using the batch's isFirst
 * and isLast flags. The boolean result of the merge is kept in merged. Subclasses provide the
 * delegate that performs the actual row lookups, inserts, updates and deletes.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.Identifier;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public abstract class MergeCommand<T extends Identifier<?>, ID> extends AbstractCommand<MergeCommand.MergeParams<T>,Object> implements AsyncDbHandler.CustomRequest<T,ID> {

	/**
	 * isFirst and isLast tell the merger whether this batch reaches the start or the end of the
	 * full list.
	 */
	public static class MergeParams<T> {

        private String account;
        private long folderId;
        private final boolean isFirst;
        private final boolean isLast;
        private final List<T> items;
        public MergeParams(final List<T> data, final boolean isFirst, final boolean isLast) {
		    this.items = data;
            this.isFirst = isFirst;
            this.isLast = isLast;
        }
        public MergeParams(final List<T> data, final String account) {
            this(data, true, true);
            this.account = account;
        }
		public MergeParams(final List<T> data, final int from, final int to, final int count, final long folderId, final String account) {
            // Example: from 0, to 0 and count 50 with 30 items gives isFirst and isLast both true,
            // since 30 < 50. With from 50, isLast is false. With to 10, isFirst is false.
            this(data, to == 0, from == 0 && data.size() < count);
			this.account = account;
            this.folderId = folderId;
		}
        public MergeParams(final List<T> data, final String account, final boolean isFirst, final boolean isLast) {
            this(data, isFirst, isLast);
            this.account = account;
        }
        public String getAccount() {
            return account;
        }

        public long getFolderId() {
            return folderId;
        }

        /**
         * Returns null when the list is null or empty.
         */
        public T getLastItem() {
            T result = null;
            if (items != null && items.size() > 0) {
                result = items.get(items.size() - 1);
            }
            return result;
        }

        public List<T> getItems() {
            return items;
        }

        public boolean isLast(){
            return isLast;
        }
    }

    private final Dao<T, ID> dao;
    /**
     * Each command owns its own handler instance.
     */
    private final AsyncDbHandler dbHandler = new AsyncDbHandler();

    private boolean merged;

    public MergeCommand(final Dao<T, ID> dao, final MergeParams<T> params) {
        super(params);
        this.dao = dao;
    }

    public Dao<T, ID> getDao() {
        return dao;
    }

    @Override
    protected Object onExecute() {
        try {
            AsyncDbHandler.CommonResponse customRequest = dbHandler.customRequestBlocking(getDao(), this);
            // A failed response is rethrown with the handler's error as its cause. An
            // InterruptedException is only printed, which leaves merged false.
            if(customRequest.isFailed()) {
                throw new RuntimeException("Merge to DB failed", customRequest.getError());
            }
            // The object here is the Boolean that buildResponse wrapped.
            merged = (Boolean) customRequest.getObj();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected abstract ContentMerger.ContentMergerDelegate<T> createMergerDelegate();

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) {
        return buildResponse(dao);
    }

	private AsyncDbHandler.CommonResponse<T, ID> buildResponse(Dao<T, ID> dao) {
		boolean merged = doMerge();
		return new AsyncDbHandler.CommonResponse<T, ID>(merged);
	}

    private boolean doMerge() {
        ContentMerger<T> merger = new ContentMerger<T>(getParams().isFirst, getParams().isLast,  createMergerDelegate());
        // The list in the params is sorted in place, so the caller's list is reordered, and it
        // must not be null.
        Collections.sort(getParams().items, merger.getMergerDelegate().getComparator());
        return merger.merge(getParams().items);
    }

    /**
     * Stays false until onExecute has completed successfully.
     */
    public boolean isMerged() {
        return merged;
    }
}
