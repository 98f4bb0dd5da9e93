/*
 * Turns folder and pager callbacks into access events for one folder, whose id is kept in the
 * fragment arguments. Each event reaches the headers adapter through the host activity's pager
 * adapter, so the host must be a ReadRegularActivity whose adapter is an
 * EndlessMailsViewPagerAdapter. A finished refresh chains on: RefreshHeadersEvent, once accessed,
 * calls onFoldersChanged, which sends a LoadMessagesEvent. onUpdate asks for more headers, and a
 * page change sends a MarkMessageEvent.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.EndlessMailsViewPagerAdapter;
import ru.pelraro.fragments.adapter.EndlessRegularAdapter;
import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.ui.ReadRegularActivity;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "HeadersAccessorFragment")
public class HeadersAccessorFragment extends AbstractAccessFragment implements FoldersListener {

    private static final Log LOG = Log.forClass(HeadersAccessorFragment.class);

    private long getFolderId() {
        // Relies on newInstance having set the arguments, and the key must match the one written
        // there.
        return getArguments().getLong("folder_id");
    }

    private RegularMailMessagesAdapter getHeadersAdapter() {
        return getListAdapter().getInnerAdapter();
    }

    private EndlessRegularAdapter getListAdapter() {
        // Both casts throw ClassCastException if the fragment sits in another activity or the
        // pager uses another adapter type.
        return ((EndlessMailsViewPagerAdapter)((ReadRegularActivity)getActivity()).getAdapter()).getAdapter();
    }

    /**
     * Keeping the id in the arguments bundle lets it come back when the framework re-creates the
     * fragment.
     */
    public static HeadersAccessorFragment newInstance(long folderId) {
        HeadersAccessorFragment fragment = new HeadersAccessorFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("folder_id", folderId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onFinished() {
        sendEvent(new RefreshHeadersEvent(this, getFolderId()));
    }

    @Override
    public void onPageSelected(int position) {
        // The selected page position is passed as MarkMessageEvent's headersCount argument.
        sendEvent(new MarkMessageEvent(this, position, getFolderId(), RequestInitiator.MANUAL));
    }

    @Override
    public void onFoldersChanged() {
        // STANDARD here and MANUAL in onClear are the only difference between the two load
        // requests.
        sendEvent(new LoadMessagesEvent(this, getFolderId(), RequestInitiator.STANDARD));
    }

    @Override
    public void onClear() {
        sendEvent(new LoadMessagesEvent(this, getFolderId(), RequestInitiator.MANUAL));
    }

    @Override
    public void onUpdate() {
        sendEvent(new LoadHeadersEvent(this, getFolderId()));
    }

    /**
     * On access it calls back into the fragment's onFoldersChanged, so a completed refresh is
     * followed by a LoadMessagesEvent with the STANDARD initiator.
     */
    private static class RefreshHeadersEvent extends UpdateHeadersEvent<HeadersAccessorFragment> {

        protected RefreshHeadersEvent(HeadersAccessorFragment fragment, long folderId) {
            super(fragment, folderId);
        }

        protected RegularMailMessagesAdapter getHeadersAdapter() {
            return getFragment().getHeadersAdapter();
        }

        @Override
        protected EndlessAdapter getListAdapter() {
            return getFragment().getListAdapter();
        }

        @Override
        protected BaseMailMessagesAdapter getAdapter() {
            return getHeadersAdapter();
        }

        @Override
        public void onAccessed() {
            getFragment().onFoldersChanged();
        }
    }

    /**
     * Carries the initiator through to AbstractRefreshEvent, so one class serves both automatic
     * and manual reloads.
     */
    private static class LoadMessagesEvent extends AbstractRefreshEvent<HeadersAccessorFragment> {

        protected LoadMessagesEvent(HeadersAccessorFragment fragment, long folderId, RequestInitiator initiator) {
            super(fragment, folderId, initiator);
        }

        protected RegularMailMessagesAdapter getHeadersAdapter() {
            return getFragment().getHeadersAdapter();
        }

        @Override
        protected EndlessAdapter getListAdapter() {
            return getFragment().getListAdapter();
        }

        @Override
        protected BaseMailMessagesAdapter getAdapter() {
            return getHeadersAdapter();
        }
    }

    /**
     * Sent from onUpdate; it resolves the same headers adapter as the other events.
     */
    private static class LoadHeadersEvent extends CheckMoreHeadersEvent<HeadersAccessorFragment> {

        @Override
        protected BaseMailMessagesAdapter getAdapter() {
            return getHeadersAdapter();
        }

        protected LoadHeadersEvent(HeadersAccessorFragment fragment, long folderId) {
            super(fragment, folderId);
        }

        protected RegularMailMessagesAdapter getHeadersAdapter() {
            return getFragment().getHeadersAdapter();
        }

        @Override
        protected EndlessAdapter getListAdapter() {
            return getFragment().getListAdapter();
        }
    }

    /**
     * RequestMoreHeadersEvent has no type parameter, so every fragment access here casts
     * getFragment.
     */
    private static class MarkMessageEvent extends RequestMoreHeadersEvent {

        @Override
        protected BaseMailMessagesAdapter getAdapter() {
            return getHeadersAdapter();
        }

        protected RegularMailMessagesAdapter getHeadersAdapter() {
            return ((HeadersAccessorFragment) getFragment()).getHeadersAdapter();
        }

        @Override
        protected EndlessAdapter getListAdapter() {
            return ((HeadersAccessorFragment) getFragment()).getListAdapter();
        }

        @Override
        public void onComplete(Fragment fragment, AbstractCommand command) {
            HeadersAccessorFragment newFragment = (HeadersAccessorFragment) fragment;
            // The callback's fragment is cast and passed along.
            handleResult(newFragment, command);
        }

        public void handleResult(HeadersAccessorFragment fragment, AbstractCommand command) {
            // The adapter comes from the event's own fragment, not from the fragment parameter.
            final RegularMailMessagesAdapter adapter = getHeadersAdapter();
            adapter.onCommandFinished(command);
        }

        protected MarkMessageEvent(HeadersAccessorFragment fragment, int headersCount, long folderId,
                RequestInitiator initiator) {
            super(fragment, headersCount, folderId, initiator);
        }
    }

}
