/*
 * Builds the pager adapter used while reading mail. It wraps a list adapter chain that it creates
 * itself: a MailsMessagesAdapter with a null data source and a null completion listener, inside a
 * MailsRegularAdapter. The chain is passed to EndlessViewPagerAdapter together with the activity's
 * support fragment manager and the header info. The inner adapter's row binding does nothing. A
 * header change makes the innermost message adapter attach a null ResourceObserver.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import ru.pelraro.fragments.mailbox.FoldersListener;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.MailboxDataSource;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "EndlessMailsViewPagerAdapter")
public class EndlessMailsViewPagerAdapter extends EndlessViewPagerAdapter<EndlessRegularAdapter> {

    public EndlessMailsViewPagerAdapter(FragmentActivity activity, MailViewFragment.HeaderInfo<?> args, FoldersListener callbacks) {
        super(activity.getSupportFragmentManager(), args, createAdapter(activity, callbacks));
    }

    /**
     * Static because it is evaluated inside the super(...) call, before any instance method can be
     * used.
     */
    private static EndlessRegularAdapter createAdapter(Context context, FoldersListener callbacks) {
        RegularMailMessagesAdapter baseAdapter = new MailsMessagesAdapter(
                context,
                null,
                null,
                callbacks
        );
        return new MailsRegularAdapter(
                context,
                baseAdapter,
                callbacks
        );
    }

    /**
     * Adds nothing to EndlessRegularAdapter; it only fixes the wrapped type to
     * RegularMailMessagesAdapter.
     */
    private static class MailsRegularAdapter extends EndlessRegularAdapter {

        public MailsRegularAdapter(Context context, RegularMailMessagesAdapter baseAdapter, FoldersListener callbacks) {
            super(context, baseAdapter, callbacks);
        }
    }

    private static class MailsMessagesAdapter extends RegularMailMessagesAdapter {

        public MailsMessagesAdapter(Context context, MailboxDataSource dataSource, OnCompleteListener onCompleteListener, FoldersListener callbackHolder) {
            super(context, dataSource, onCompleteListener, callbackHolder);
        }

        /**
         * Empty, so no message holder gets any content.
         */
        @Override
        public void bindHolder(BaseMailMessagesAdapter.MessageHolder holder, int position) {

        }

        @Override
        public void onBindViewHolder(BaseMailMessagesAdapter.MessageHolder holder, int position) {
            // Goes straight to the empty bindHolder without calling the superclass's binding.
            bindHolder(holder, position);
        }
    }

    @Override
    public void onHeadersChanged() {
        // Reaches through the EndlessRegularAdapter to its RegularMailMessagesAdapter.
        getAdapter().getInnerAdapter().attachObserver((ResourceObserver) null);
    }
}
