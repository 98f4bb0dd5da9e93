/*
 * Supplies RecyclerView rows that can be swiped sideways to reveal a strip of quick action
 * buttons. createHolder wraps each subclass content view in a QuickActionView and adds a
 * QuickActionLayout as its second child. bindHolder gives the row its item's
 * QuickActionScrollState and a fresh action source from createActionSource. Every row takes button
 * views from one shared ViewPool. One HolderSelectionTracker is installed as every holder's
 * listener and dismisses the open row when another opens, so only one row stays open.
 */
package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "QuickActionsAdapter")
public abstract class QuickActionAdapter2<T extends QuickActionAdapter2.ActionViewHolder>
        extends RecyclerView.Adapter<T> {
    private static final Log LOG = Log.forClass(QuickActionAdapter2.class);
    /**
     * Swipe state per item id, so an item keeps its offset and any running animation when it is
     * rebound to a different holder. As a WeakHashMap it may drop an entry once the boxed key is
     * no longer strongly reachable elsewhere; bindHolder then creates a fresh idle state.
     */
    private final Map<Integer, QuickActionScrollState> stateCache = new WeakHashMap<Integer, QuickActionScrollState>();
    private final Context context;
    private final ViewPool viewPool;
    private final HolderSelectionTracker holderTracker = new HolderSelectionTracker();

    protected QuickActionAdapter2(Context context) {
        this(context, new ViewPoolImpl(context, 10));
    }

    public QuickActionAdapter2(Context context, ViewPool pool) {
        this.context = context;
        viewPool = pool;
    }

    /**
     * Shared source of recyclable action button views; setLayoutId says which layout to inflate,
     * and hasPooledViews lets createHolder decide whether that still has to be done.
     */
    public interface ViewPool {
        public View obtainView();

        public void setLayoutId(int layoutId);

        public void releaseView(View v);

        public boolean hasPooledViews();
    }

    public interface HolderListener<T> {
        public void onHolderSelected(boolean selected, T holder);
    }

    public static class ActionViewHolder extends RecyclerView.ViewHolder implements
            QuickActionView.SwipeListener {
        public final View content;
        HolderListener<ActionViewHolder> listener;

        public ActionViewHolder(ViewGroup itemView) {
            super(itemView);
            content = itemView.getChildAt(0);
        }

        @Override
        public void onOpen() {
            if (listener != null) {
                listener.onHolderSelected(true, this);
            }
        }

        @Override
        public void onClose() {
            if (listener != null) {
                listener.onHolderSelected(false, this);
            }
        }
    }

    private int toItemId(int position) {
        // The long id is narrowed to int, keeping its low 32 bits, because the cache is keyed by
        // Integer.
        return (int) getItemId(position);
    }

    public abstract View createActionView(ViewGroup parent, int position);

    /**
     * Called on every bind with the shared pool, so each binding gets a new source describing the
     * buttons for that position.
     */
    public abstract QuickActionAdapter createActionSource(int position,
            ViewPool pool);

    public abstract T createViewHolder(QuickActionView actionView, int i);

    public ViewPool getViewPool() {
        return viewPool;
    }

    @Override
    public T onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createHolder(viewGroup, type);
    }

    public T createHolder(ViewGroup viewGroup, int type) {
        QuickActionView v = (QuickActionView) LayoutInflater
                .from(context).inflate(
                        R.layout.quick_action_viewgroup,
                        viewGroup, false);
        // The pool learns its layout from the first row, and again whenever it has run empty; for
        // ViewPoolImpl each such call also inflates a batch of maxSize views.
        if (!viewPool.hasPooledViews()) {
            viewPool.setLayoutId(v.getItemLayoutId());
        }
        // Order matters: QuickActionView treats child 0 as the content and child 1 as the
        // QuickActionLayout.
        v.addView(createActionView(v, type));
        v.addView(new QuickActionLayout(context));

        T holder = createViewHolder(v, type);
        // The holder hears open and close from its view and forwards them to the shared tracker.
        holder.listener = holderTracker;
        ((QuickActionView) holder.itemView).setSwipeListener(holder);
        return holder;
    }

    public void bindHolder(T holder, int position) {
        // Keys come from getItemId, so items keep separate swipe states only when getItemId
        // returns distinct values for them.
        QuickActionScrollState state = stateCache.get(toItemId(position));
        if (state == null) {
            state = new QuickActionScrollState(context);
            stateCache.put(toItemId(position), state);
        }

        final QuickActionView actionView = (QuickActionView) holder.itemView;
        final QuickActionAdapter actionSource = createActionSource(position,
                viewPool);
        actionView.setActionSource(actionSource);
        actionView.attachState(state);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public void onViewRecycled(T holder) {
        detachHolder(holder);
    }

    /**
     * Recycling any holder dismisses whichever row is open, not only the recycled one.
     */
    public void detachHolder(T holder) {
        super.onViewRecycled(holder);
        holderTracker.releaseSelected();
        holderTracker.selectedHolder = null;
    }

    public void clearSelection() {
        holderTracker.releaseSelected();
    }

    public static class QuickAction {
        private int iconResId;
        private MailsAbstractFragment.QuickAction tag;

        public QuickAction(int iconResId, MailsAbstractFragment.QuickAction tag) {
            this.iconResId = iconResId;
            this.tag = tag;
        }
    }

    /**
     * FIFO pool: obtainView takes the oldest pooled view or inflates one when empty, releaseView
     * appends, and maxSize only sets how many views each setLayoutId call inflates.
     */
    private static class ViewPoolImpl implements ViewPool {
        private final List<View> pool;
        private final int maxSize;
        private final Context context;
        private int layoutId;

        public ViewPoolImpl(Context context, int maxSize) {
            pool = new ArrayList<View>(maxSize);
            this.maxSize = maxSize;
            this.context = context;
        }

        @Override
        public View obtainView() {
            if (pool.size() < 1) {
                return inflateView();
            } else {
                return pool.remove(0);
            }
        }

        @Override
        public void releaseView(View v) {
            pool.add(v);
        }

        @Override
        public void setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            // Each call adds maxSize more views, ten for the default pool, on top of any already
            // pooled.
            fillPool(maxSize);
        }

        private void fillPool(int amount) {
            for (int i = 0; i < amount; i++) {
                pool.add(inflateView());
            }
        }

        private View inflateView() {
            return LayoutInflater.from(context).inflate(layoutId, null, false);
        }

        @Override
        public boolean hasPooledViews() {
            return pool.size() > 0;
        }
    }

    /**
     * Action source over a fixed list of QuickAction entries; every view given to bindView is cast
     * to ImageButton without a check.
     */
    public static class ButtonActionSet implements QuickActionAdapter {

        private final List<QuickAction> actions;
        private final ViewPool viewPool;

        public ButtonActionSet(List<QuickAction> actions, ViewPool viewPool) {
            this.actions = actions;
            this.viewPool = viewPool;
        }

        @Override
        public ViewPool getViewPool() {
            return viewPool;
        }

        @Override
        public int getCount() {
            return actions.size();
        }

        @Override
        public void bindView(View v, int position) {
            ImageButton buttonV = (ImageButton) v;
            buttonV.setImageResource(actions.get(position).iconResId);
            buttonV.setTag(actions.get(position).tag);
        }

    }

    private static class HolderSelectionTracker implements
            HolderListener<ActionViewHolder> {

        private ActionViewHolder selectedHolder;

        @Override
        public void onHolderSelected(boolean selected, ActionViewHolder holder) {
            if (selected) {
                releaseSelected();
                selectedHolder = holder;
            } else {
                // A close from a holder that was already replaced must not clear the newer
                // selection.
                if (holder == selectedHolder) {
                    selectedHolder = null;
                }
            }
        }

        /**
         * dismiss only starts the close animation; the record is dropped at once, so the later
         * close callback from that view finds a different or null selection and changes nothing.
         */
        private void releaseSelected() {
            if (selectedHolder != null) {
                QuickActionView actionView = (QuickActionView) selectedHolder.itemView;
                actionView.dismiss();
                selectedHolder = null;
            }
        }

    }

}
