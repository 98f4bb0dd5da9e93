/*
 * Pages a ViewPager through mail messages held by a wrapped endless list adapter. It adds a
 * standalone page for the current header when that message is not among the loaded messages, and a
 * trailing loading page while more messages can be loaded. getHeaderInsertPosition drives all
 * page-to-message mapping: pages before the insert point match messages one to one, and pages
 * after it are shifted by one. Change events from the wrapped adapter are forwarded as pager
 * notifications. Between startUpdate and finishUpdate those notifications are deferred, and they
 * are delivered only after destroyed fragments are removed in a single transaction.
 */
package ru.pelraro.fragments.adapter;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.fragments.mailbox.LoadingFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment.HeaderInfo;
import ru.pelraro.fragments.mailbox.MailViewFragment.MailMessageHeaderInfo;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "EndlessViewPagerAdapter")
public abstract class EndlessViewPagerAdapter<T extends EndlessAdapter<? extends BaseMailMessagesAdapter>> extends
        FragmentPagerAdapter {

	private static final Log log = Log.forClass(EndlessViewPagerAdapter.class);

	private final FragmentManager fragmentManager;

	/**
	 * The header the pager was opened on; it gets its own page only when getHeaderInsertPosition
	 * finds it missing from the loaded messages.
	 */
	private HeaderInfo<?> headerInfo;

	/**
	 * Set from startUpdate until commitPendingRemovals finishes; while set, notifyDataSetChanged
	 * only records notifyPending.
	 */
	private boolean isUpdating;

	private boolean notifyPending;

	/**
	 * Fragments destroyed in the current update; instantiateItem takes a fragment back out if its
	 * page is recreated before finishUpdate.
	 */
	private Set<Fragment> pendingRemovals = new HashSet<Fragment>();

	/**
	 * Counts pager observers so the wrapped adapter's observer is registered when the first pager
	 * observer arrives and dropped when the last one leaves.
	 */
	private int observerCount = 0;

	private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {

		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}
	};

	private final T adapter;

	public EndlessViewPagerAdapter(FragmentManager fm, HeaderInfo<?> headerInfo, T adapter) {
		super(fm);
		fragmentManager = fm;
		this.headerInfo = headerInfo;
		this.adapter = adapter;
	}

	/**
	 * Same tag format FragmentPagerAdapter gives its fragments, so forgetPendingFragment can look
	 * up a page's fragment by container id and item id.
	 */
	public String makeFragmentTag(int containerId, long id) {
		return "android:switcher:" + containerId + ":" + id;
	}

	public HeaderInfo<?> getHeaderInfo() {
		return headerInfo;
	}

	public void setHeaderInfo(HeaderInfo<?> headerInfo) {
		this.headerInfo = headerInfo;
		// A new header can add, move or remove the inserted page, so both the page count and the
		// page ids may change.
		notifyDataSetChanged();
	}

	/**
	 * Example with insert position 2: page 1 maps to message 1, page 2 is headerInfo, and page 3
	 * maps to message 2. When the insert position is -1, page and message indices match directly.
	 */
	public HeaderInfo<?> getHeaderInfoAt(int position) {
		if (position >= getHeadersCount() || position < 0) {
			throw new IllegalArgumentException(
					"Check that 0<=position position < getHeadersCount(), position = " + position
							+ ", isKeepOnAppending = " + adapter.isLoadingEnabled() + ", count = " + getCount());
		}

		if (getHeaderInsertPosition() == position) {
			return headerInfo;
		} else if (getHeaderInsertPosition() == -1 || position < getHeaderInsertPosition()) {
			return new MailMessageHeaderInfo(adapter.getInnerAdapter().getMessageAt(position));
		} else {
			return new MailMessageHeaderInfo(adapter.getInnerAdapter()
					.getMessageAt(position - 1));
		}
	}

	/**
	 * The loading page has no header, so with loading on, 10 pages hold 9 headers.
	 */
	public int getHeadersCount() {
		return getCount() + (adapter.isLoadingEnabled() ? -1 : 0);
	}

	public int getCurrentPosition() {
		return getPositionOf(getHeaderInfo().getMessageId());
	}

	/**
	 * Linear scan in which each step recomputes the count and the insert position (a binary
	 * search), so the cost grows faster than the number of pages; returns -1 when no page matches.
	 */
	public int getPositionOf(String messageId) {
		for (int i = 0; i < getHeadersCount(); i++) {
			if (getHeaderInfoAt(i).getMessageId().equals(messageId)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Fragment getItem(int position) {
		prepareItem(position);
		// The last page is a LoadingFragment while loading is enabled; every other page gets a
		// MailViewFragment for its header.
		return adapter.isLoadingEnabled() && isLastPosition(position) ? new LoadingFragment()
				: MailViewFragment.newInstance(getHeaderInfoAt(position));
	}

	/**
	 * Binds a throwaway holder for the message behind the page, using the same shift as
	 * getHeaderInsertPosition. The page at the insert position binds nothing, because headerInfo
	 * has no entry in the wrapped adapter.
	 */
	private void prepareItem(int position) {
		int headerPosition = getHeaderInsertPosition();

		RecyclerView.ViewHolder holder = adapter.createViewHolder(null, 0);
		if (headerPosition == -1 || position < headerPosition) {
			adapter.bindViewHolder(holder, position);
		} else if (position > headerPosition) {
			adapter.bindViewHolder(holder, position - 1);
		}
	}

	private boolean isLastPosition(int position) {
		return position == getCount() - 1;
	}

	// Page index at which the current header is shown on its own, or -1 when it is already among the loaded messages
	private int getHeaderInsertPosition() {
		int headerPosition;
		// With no items, or only the loading item, the header becomes the first page.
		if (adapter.getItemCount() == 0 || (adapter.getItemCount() == 1 && adapter.isLoadingEnabled())) {
			headerPosition = 0;
		} else {
			List<? extends MailMessage> messages = adapter.getInnerAdapter().getMessages();
			MailMessage header = new MailMessage();
			header.setId(headerInfo.getMessageId());
			// Requires the messages to be ordered as MailMessage's compareTo defines. A miss
			// returns -(insertion point)-1, which ~ turns back into the insertion point: for
			// example, -4 becomes 3.
			int messageIndex = Collections.binarySearch(messages, header);
			headerPosition = messageIndex > 0 ? -1 : ~messageIndex;
			// A header that would sort after every loaded message is not inserted while loading is
			// on.
			if (headerPosition == messages.size() && adapter.isLoadingEnabled()) {
				headerPosition = -1;
			}
		}
		return headerPosition;
	}

	@Override
	public int getItemPosition(Object object) {
		// The loading page is always dropped on change, so it is recreated at the new last
		// position.
		if (object instanceof LoadingFragment) {
			return PagerAdapter.POSITION_NONE;
		}

		// A message page follows its message to the new position, or is removed if the message is
		// no longer there.
		int position = getPositionOf(((MailViewFragment) object).getHeaderInfo().getMessageId());
		return position == -1 ? PagerAdapter.POSITION_NONE : position;
	}

	@Override
	public int getCount() {
		// Example: 5 items in the wrapped adapter plus an inserted header give 6 pages.
		return getHeaderInsertPosition() == -1 ? adapter.getItemCount() : adapter.getItemCount() + 1;
	}

	@Override
	public long getItemId(int position) {
		// The message id hash becomes the item id, so fragment tags follow messages rather than
		// positions; the loading page uses -2.
		return adapter.isLoadingEnabled() && isLastPosition(position) ? -2 : getHeaderInfoAt(position).getMessageId()
				.hashCode();
	}

	public abstract void onHeadersChanged();

	public T getAdapter() {
		return adapter;
	}

	public void reloadAdapter() {
		adapter.unregisterObserver();
	}

	@Override
	public void startUpdate(ViewGroup container) {
		isUpdating = true;
		super.startUpdate(container);
	}

	@Override
	public void startUpdate(View container) {
		isUpdating = true;
		super.startUpdate(container);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The base class only detaches the fragment; it is queued here and removed in
		// finishUpdate.
		super.destroyItem(container, position, object);
		addPendingRemoval((Fragment) object);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		super.destroyItem(container, position, object);
		addPendingRemoval((Fragment) object);
	}

	private void addPendingRemoval(Fragment fragment) {
		pendingRemovals.add(fragment);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
		commitPendingRemovals();
	}

	@Override
	public void finishUpdate(View container) {
		super.finishUpdate(container);
		commitPendingRemovals();
	}

	// Removes destroyed fragments and delivers a change notification deferred during the update
	private void commitPendingRemovals() {
		// Executing immediately frees the removed fragments' tags before a deferred notification
		// can recreate pages with the same ids.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (Fragment f : pendingRemovals) {
			transaction.remove(f);
		}
		pendingRemovals.clear();
		transaction.commitAllowingStateLoss();
		fragmentManager.executePendingTransactions();
		isUpdating = false;

		if (notifyPending) {
			notifyPending = false;
			notifyDataSetChanged();
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		// If the base class re-attached a fragment destroyed earlier in this same update, that
		// fragment must not be removed at finish.
		forgetPendingFragment(container, position);
		return item;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		Object item = super.instantiateItem(container, position);
		forgetPendingFragment(container, position);
		return item;
	}

	private void forgetPendingFragment(View container, int position) {
		String tag = makeFragmentTag(container.getId(), getItemId(position));
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			pendingRemovals.remove(fragment);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Notifying in the middle of an update would change counts mid-transaction, so the call is
		// replayed in commitPendingRemovals.
		if (isUpdating) {
			notifyPending = true;
		} else {
			super.notifyDataSetChanged();
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
		// The wrapped adapter is observed only while at least one pager observer is registered.
		if (observerCount == 0) {
			adapter.registerAdapterDataObserver(dataObserver);
		}
		observerCount++;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		observerCount--;
		if (observerCount == 0) {
			adapter.unregisterAdapterDataObserver(dataObserver);
		}
	}

}
