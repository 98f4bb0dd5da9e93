/*
 * Drives a RecyclerView list of mail messages, keeps a multi-selection keyed by message id, and
 * builds a quick-action list for each row. setMessages replaces the list and drops selected ids
 * that are no longer present. onBindViewHolder then hands each row to the current ItemBinder,
 * which is chosen from the avatar and snippet preferences and fills the holder's views. Tap,
 * long-press and checkbox handlers, along with the binders, share one StateList, and each change
 * to its count is reported to the MailboxDataSource as a (before, after) pair. The binder is built
 * when an observer registers, so an observer must be registered before holders are created, and
 * setMailbox must be called before quick actions are built.
 */
package ru.pelraro.fragments.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.util.AuthUtils;
import ru.pelraro.fragments.mailbox.MessageOperations;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.CheckedRoundedImageView;
import ru.pelraro.fragments.view.MailItemTextView;
import ru.pelraro.fragments.view.quickactions.QuickActionAdapter;
import ru.pelraro.fragments.view.quickactions.QuickActionAdapter2;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.MailboxDataSource;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "BaseMailMessagesAdapter", level = Log.Level.V)
@SuppressLint("FieldGetter")
public abstract class BaseMailMessagesAdapter extends QuickActionAdapter2<BaseMailMessagesAdapter.MessageHolder> {

    private static final Log LOG = Log.forClass(BaseMailMessagesAdapter.class);
    /**
     * Backing list whose indexes are the adapter positions. setMessages stores the given list
     * reference as is.
     */
    private List<MailMessage> messages = new ArrayList<MailMessage>();
    /**
     * Set by applyAllSelected and restoreSelection. It is turned off when the selected count drops
     * from nonzero to zero. While it is on, bindSelection selects each bound row that has no entry
     * yet.
     */
    private boolean selectionMode;
    private final int avatarSize;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Replaced wholesale by applySelection. It is exposed through getSelectionState so it can be
     * saved as a Serializable.
     */
    private StateList selection;

    private SelectionListener itemClickListener;

    /**
     * Set only by applySelection: 0 after a state was applied to a non-empty list, 2 if the list
     * was empty in selection mode, 1 if it was empty otherwise.
     */
    private int emptyState;
    /**
     * Current row strategy. It decides the view type, layout and holder class, and it is rebuilt
     * on observer registration and on avatar or snippet preference changes.
     */
    private ItemBinder<? extends MessageHolder> binder;
    /**
     * Read only by buildQuickActions, which calls its action factories for each row.
     */
    private MessageOperations mailbox;
    /**
     * Receives every selected-count change, as before and after values.
     */
    private final MailboxDataSource selectionCounter;

    /**
     * Protected hook so subclasses can wrap or replace binding. The type parameter ties the holder
     * type to the binder that created it.
     */
    protected <T extends MessageHolder> void bindItem(View convertView, T messageHolder, MailMessage message, int position, ItemBinder<T> binder) {
        binder.bindData(convertView, messageHolder, message, position);
    }

    public interface SelectionListener {
        void onSelect(MessageHolder referenceObject);
    }

    /**
     * Handles a plain tap on a row. If any message is selected, the tap toggles this row instead
     * of opening it. Otherwise it calls clearSelection and forwards the holder to
     * itemClickListener. Looking the message up by the holder's id drops taps on rows whose
     * message has left the list.
     */
    private final SelectionListener selectListener = new SelectionListener() {

        @Override
        public void onSelect(final MessageHolder holder) {
            final MailMessage message = findMessageById(holder.getMessageId());
            if (message == null) {
                return;
            }

            if (selection.selectedCount > 0) {
                // bindSelection reads pendingSelect on the next bind and passes it as
                // checkedOnCreate to bindCheckbox.
                holder.pendingSelect = selection.selectedCount > 0;
                toggleSelection(holder.getPosition());
                if (!holder.pendingSelect) {
                    holder.pendingSelect = selection.selectedCount > 0;
                }
                return;
            }

            clearSelection();

            if (itemClickListener != null) {
                itemClickListener.onSelect(holder);
            }
        }
    };

    /**
     * On a long press the row at the holder's position is toggled, which reports the count change
     * and refreshes that row. pendingSelect is set so the next bind passes checkedOnCreate as
     * true.
     */
    private final SelectionListener longPressListener = new SelectionListener() {
        @Override
        public void onSelect(final MessageHolder holder) {
            clearSelection();
            toggleSelection(holder.getPosition());
            holder.pendingSelect = true;
        }
    };

    /**
     * Reacts only to the avatar and snippet keys and ignores all others. Both settings feed
     * getViewMode, so the binder, and with it the layout and holder type, is rebuilt and every row
     * is rebound.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("prefs_key_appearance_avatar".equals(key)
                    || "prefs_key_appearance_snippets".equals(key)) {

                binder = createBinder();
                notifyDataSetChanged();
            }
        }
    };

    /**
     * The checkbox container carries three tags set in bindSelection: the MailMessage, and under
     * R.id.mail_list the row view. The row view in turn holds its bound position under the same
     * id, set in bindData. The toggle passes update false, so this listener reports the count
     * itself and refreshes only that row. Example: with 2 selected, checking an unselected row
     * reports (2, 3).
     */
    private final View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final MailMessage message = (MailMessage) v.getTag();
            int countBefore = selection.selectedCount;
            setMessageSelected(message, !selection.isSelected(message.getId()), false);
            int countAfter = selection.selectedCount;
            selectionCounter.onSelectedCountChanged(countBefore, countAfter);
            View convertView = (View) v.getTag(R.id.mail_list);
            int position = (Integer) convertView.getTag(R.id.mail_list);
            notifyItemChanged(position);
        }
    };

    /**
     * Stable ids are turned on so getItemId, the message row id, identifies rows across data
     * changes. The avatar dimension is truncated to whole pixels. No binder exists yet at this
     * point.
     */
    public BaseMailMessagesAdapter(Context context, MailboxDataSource selectionCounter) {
        super(context);
        this.context = context;
        this.selectionCounter = selectionCounter;
        inflater = LayoutInflater.from(context);
        avatarSize = (int) context.getResources().getDimension(R.dimen.mail_list_item_avatar_size);
        setHasStableIds(true);
        selection = new StateList();
    }

    /**
     * Starts listening for preference changes and builds the binder. Until an observer registers,
     * binder is null. Each registration rebuilds it from the current settings.
     */
    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(prefsListener);
        binder = createBinder();
    }

    /**
     * Stops listening for preference changes. The current binder is kept.
     */
    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Maps view mode 0 to 3 onto the four factory methods. Example: avatars on and snippets off
     * gives mode 1, which selects createAvatarBinder. getViewMode only yields 0 to 3, so the throw
     * is reached only for a value outside that range.
     */
    ItemBinder<?> createBinder() {
        ItemBinder<?> binder;
        switch (getViewMode()) {
            case 0:
                binder = createPlainBinder();
                break;
            case 1:
                binder = createAvatarBinder();
                break;
            case 2:
                binder = createSnippetBinder();
                break;
            case 3:
                binder = createSnippetAvatarBinder();
                break;
            default:
                throw new IllegalArgumentException("wrong view type - " + getViewMode());
        }
        return binder;
    }

    // bit 0: avatars shown, bit 1: snippets shown
    private int getViewMode() {
        // Example: avatars off and snippets on gives 0 + (1 << 1) = 2, the snippet binder.
        return (BaseSettingsActivity.isAvatarsEnabled(context) ? 1 : 0) + ((BaseSettingsActivity.isSnippetsEnabled(context) ? 1 : 0) << 1);
    }

    /**
     * Each factory is protected so a subclass can supply its own binder for that mode.
     */
    protected ItemBinder<?> createAvatarBinder() {
        return new AvatarBinder();
    }

    protected ItemBinder<?> createPlainBinder() {
        return new PlainBinder();
    }

    protected ItemBinder<?> createSnippetAvatarBinder() {
        return new SnippetAvatarBinder();
    }

    protected ItemBinder<?> createSnippetBinder() {
        return new SnippetBinder();
    }

    /**
     * Ignores the position and always uses the current binder, matching getItemViewType.
     */
    @Override
    public MessageHolder createViewHolder(QuickActionView parent, int position) {
        return createHolder(parent, binder);
    }

    /**
     * Inflates the current binder's layout to serve as the row's content view.
     */
    @Override
    public View createActionView(ViewGroup parent, int position) {
        return inflateItemView();
    }

    /**
     * The cast assumes the holder was created by a binder of the same type. getItemViewType
     * returns the binder's own type, so RecyclerView only binds holders created under that type.
     */
    @Override
    public void onBindViewHolder(MessageHolder holder, int index) {
        super.onBindViewHolder(holder, index);
        MailMessage message = messages.get(index);
        bindItem(holder.itemView, holder, message, index, (ItemBinder<MessageHolder>) binder);
    }

    /**
     * Builds the action list for the message at this position and wraps it with the adapter's own
     * view pool from getViewPool.
     */
    @Override
    public QuickActionAdapter createActionSource(int position, ViewPool viewPool) {
        final List<QuickAction> quickActions = buildQuickActions(getMessageAt(position));
        return new ButtonActionSet(quickActions, getViewPool());
    }

    @Override
    public void onViewAttachedToWindow(MessageHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(MessageHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * The holder is created first, then bindViews searches the given parent for the row's child
     * views and stores them in the holder.
     */
    private <T extends MessageHolder> T createHolder(ViewGroup parent, ItemBinder<T> binder) {
        final T holder = binder.createHolder(parent);
        binder.bindViews(holder, parent);
        return holder;
    }

    public MailMessage getMessageAt(int position) {
        return messages.get(position);
    }

    /**
     * Every row shares one type, the current binder's. It changes only when the binder is rebuilt.
     */
    @Override
    public int getItemViewType(int position) {
        return binder.getViewType();
    }

    /**
     * Inflating with a null parent means the root's layout_ attributes are not applied.
     */
    private View inflateItemView() {
        return inflater.inflate(binder.getLayoutId(), null);
    }

    /**
     * True only when no entry exists at all. A row explicitly deselected keeps an entry with
     * selected false, so bindSelection's selection-mode auto-select skips it.
     */
    private boolean isUnselected(final String id) {
        return selection.getEntry(id) == null;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Gives the message row id, which is what setHasStableIds relies on.
     */
    @Override
    public long getItemId(int i) {
        return messages.get(i).getRowId();
    }

    /**
     * Linear scan that returns the first id match, or null when none is found. Message ids must be
     * non-null because equals is called on them.
     */
    public MailMessage findMessageById(String id) {
        for (MailMessage message : messages) {
            if (message.getId().equals(id)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Empties the list but leaves the selection untouched. Stale ids are pruned on the next
     * setMessages.
     */
    public void clearMessages() {
        messages = null;
        messages = new ArrayList<MailMessage>();
        notifyDataSetChanged();

    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    private void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * Selection mode is turned on before applying, so if the list is empty applySelection records
     * emptyState 2.
     */
    public void restoreSelection(final StateList selectionState) {
        setSelectionMode(true);
        applySelection(selectionState);

    }

    /**
     * Returns the ids whose entry is selected, in the TreeMap's sorted key order.
     */
    public List<String> getSelectedIds() {
        return selection.getKeysWithFlag(true);
    }

    /**
     * Returns the live StateList, so later selection changes show through it.
     */
    public Serializable getSelectionState() {
        return selection;
    }

    /**
     * With no messages, the given state is not stored and only emptyState is recorded. Otherwise
     * it replaces the selection and reports the change as starting from zero. Example: restoring a
     * state with 3 selected reports (0, 3).
     */
    public void applySelection(StateList selection) {

        if (messages == null || messages.isEmpty()) {
            emptyState = isSelectionMode() ? 2 : 1;
            return;
        }

        this.selection = selection;
        emptyState = 0;
        selectionCounter.onSelectedCountChanged(0, this.selection.selectedCount);
    }

    /**
     * The list must be non-null because pruneSelection iterates it before the rows are refreshed.
     */
    public void setMessages(List<MailMessage> messages) {
        this.messages = messages;
        pruneSelection();
        notifyDataSetChanged();
    }

    /**
     * Removes selected ids that are absent from the new list; unselected entries stay. A report is
     * sent only if the count changed. Example: selected {a, b} with a new list of a and c removes
     * b and reports (2, 1).
     */
    private void pruneSelection() {
        HashSet<String> idSet = new HashSet<String>();
        for (MailMessage message : messages) {
            idSet.add(message.getId());
        }

        final int countBefore = selection.selectedCount;
        List<String> keysWithFlag = selection.getKeysWithFlag(true);
        for (String key : keysWithFlag) {
            if (!idSet.contains(key)) {
                selection.remove(key);
            }
        }

        if (countBefore != selection.selectedCount) {
            selectionCounter.onSelectedCountChanged(countBefore, selection.selectedCount);
        }
    }

    /**
     * Decides from selectionMode, not from the count. A selection built from single toggles leaves
     * the mode off, so calling this selects all.
     */
    public void toggleSelectAll() {
        if (isSelectionMode()) {
            deselectAll();
        } else {
            selectAll();
        }
    }

    public void selectAll() {
        setAllSelected(true);
    }

    public void deselectAll() {
        setAllSelected(false);
    }

    /**
     * Applies the change, rebinds every row, then sends one report for the whole change.
     */
    private void setAllSelected(boolean value) {
        int countBefore = selection.selectedCount;
        applyAllSelected(value);
        notifyDataSetChanged();
        selectionCounter.onSelectedCountChanged(countBefore, selection.selectedCount);
    }

    /**
     * The mode is set first. Each message is changed with update false, so no per-item refresh or
     * report happens. Deselecting also clears the map, so no explicit-false entries remain to
     * block auto-select later.
     */
    public void applyAllSelected(boolean value) {
        setSelectionMode(value);
        for (MailMessage message : messages) {
            setMessageSelected(message, value, false);
        }
        if (!value) {
            selection.clear();
        }
    }

    /**
     * Leaves selection mode when the count goes from nonzero to zero, for example when deselecting
     * the last of 1. With update false, the caller must refresh the rows and report the count
     * itself.
     */
    public void setMessageSelected(MailMessage message, boolean value, boolean update) {
        int countBefore = selection.selectedCount;
        selection.setSelected(message.getId(), value);
        int countAfter = selection.selectedCount;

        if (countBefore != 0 && countAfter == 0 && isSelectionMode()) {
            setSelectionMode(false);
        }

        if (update) {
            notifyDataSetChanged();
            selectionCounter.onSelectedCountChanged(countBefore, countAfter);
        }
    }

    /**
     * Pixel size taken from the dimension resource, truncated to int.
     */
    int getAvatarSize() {
        return avatarSize;
    }

    public int getSelectedCount() {
        return selection.selectedCount;
    }

    /**
     * Returns messages in list order. Selected ids with no message in the list are left out.
     */
    public List<MailMessage> getSelectedMessages() {
        List<MailMessage> selectedMessages = new ArrayList<MailMessage>();
        for (MailMessage message : messages) {
            if (selection.isSelected(message.getId())) {
                selectedMessages.add(message);
            }
        }
        return selectedMessages;
    }

    /**
     * A mutable flag. It is Serializable so StateList can be serialized with its entries.
     */
    static class SelectionEntry implements Serializable {
        boolean selected;
    }

    /**
     * Maps message ids to entries in a TreeMap and keeps selectedCount in step incrementally. Only
     * setSelected and remove change the count.
     */
    public static class StateList implements Serializable {

        private final TreeMap<String, SelectionEntry> states = new TreeMap<String, SelectionEntry>();
        private int selectedCount;

        /**
         * The mapper returns null for entries whose flag differs, and collect skips those.
         */
        public List<String> getKeysWithFlag(final boolean select) {
            return collect(new EntryMapper<String>() {
                @Override
                public String map(Map.Entry<String, SelectionEntry> entry) {
                    return entry.getValue().selected == select ? entry.getKey() : null;
                }
            });
        }

        /**
         * A null result from the mapper means skip, so mapped values themselves can never be null.
         */
        private <T> List<T> collect(EntryMapper<T> entryHolder) {
            List<T> list = new ArrayList<T>();
            for (Map.Entry<String, SelectionEntry> entry : states.entrySet()) {
                T value = entryHolder.map(entry);
                if (value != null) {
                    list.add(value);
                }
            }
            return list;
        }

        /**
         * The count moves only when the flag flips. A missing entry starts as false, so setting
         * false on a new id adds an entry without changing the count. Example: a new id set true
         * adds 1, and setting it true again adds nothing.
         */
        public void setSelected(String id, boolean value) {
            SelectionEntry entry = states.get(id);
            if (entry == null) {
                entry = new SelectionEntry();
            }
            if (entry.selected != value) {
                selectedCount += value ? 1 : -1;
            }
            entry.selected = value;
            states.put(id, entry);
        }

        /**
         * Returns null for an id that was never set or has been removed.
         */
        public SelectionEntry getEntry(String id) {
            return states.get(id);
        }

        public void clear() {
            states.clear();
        }

        /**
         * Decrements the count only if the removed entry was selected.
         */
        public SelectionEntry remove(Object key) {
            SelectionEntry entry = states.remove(key);
            if (entry != null) {
                selectedCount += entry.selected ? -1 : 0;
            }
            return entry;
        }

        /**
         * Unknown ids count as unselected.
         */
        public boolean isSelected(final String id) {
            SelectionEntry entry = states.get(id);
            return entry == null ? false : entry.selected;
        }

        private interface EntryMapper<T> {
            T map(Map.Entry<String, SelectionEntry> mEntry);
        }
    }

    /**
     * Holds the row's view references, which are filled once by bindViews. pendingSelect, flagged
     * and messageId carry state from one bind to the next. Clicks and long clicks on the content
     * are forwarded to the adapter's listeners.
     */
    public static class MessageHolder extends ActionViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView folderView;
        TextView dateView;
        MailItemTextView senderView;
        ImageView importantIcon;
        ImageView flagIcon;
        ImageView attachIcon;
        MailItemTextView subjectView;
        ImageView unreadIcon;
        ImageView forwardIcon;
        ImageView replyIcon;
        View checkboxContainer;
        Checkable checkbox;
        /**
         * Set by the tap and long-press listeners, then consumed and reset by bindSelection.
         */
        boolean pendingSelect;
        /**
         * flagged and messageId record the last bound message, so bindFlag can animate only a flag
         * change on the same message.
         */
        boolean flagged;
        String messageId;
        String displayText;
        final SelectionListener clickListener;
        final SelectionListener longClickListener;

        MessageHolder(ViewGroup parent, SelectionListener clickListener, SelectionListener longClickListener) {
            super(parent);
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
        }

        @Override
        public String toString() {
            return displayText;
        }

        @Override
        public void onClick(View v) {
            clickListener.onSelect(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no click follows it.
            longClickListener.onSelect(this);
            return true;
        }

        public String getMessageId() {
            return messageId;
        }
    }

    /**
     * Adds the snippet text view used by SnippetBinder.
     */
    public static class SnippetHolder extends MessageHolder {
        TextView snippetView;

        SnippetHolder(ViewGroup parent, SelectionListener clickListener, SelectionListener longClickListener) {
            super(parent, clickListener, longClickListener);
        }
    }

    /**
     * Adds the avatar image used by AvatarBaseBinder.
     */
    public static class AvatarHolder extends MessageHolder {
        ImageView avatarView;

        AvatarHolder(ViewGroup parent, SelectionListener clickListener, SelectionListener longClickListener) {
            super(parent, clickListener, longClickListener);
        }
    }

    /**
     * Extends AvatarHolder so AvatarBaseBinder can bind it as well.
     */
    public static class AvatarSnippetHolder extends AvatarHolder {
        TextView snippetView;

        AvatarSnippetHolder(ViewGroup parent, SelectionListener clickListener, SelectionListener longClickListener) {
            super(parent, clickListener, longClickListener);
        }
    }

    public Context getContext() {
        return context;
    }

    public List<MailMessage> getMessages() {
        return messages;
    }

    /**
     * Actions are added in this order: archive or delete, then spam or not-spam when allowed, then
     * move, then a flag toggle, then a read toggle. A null message yields an empty list. Example:
     * an unread, flagged inbox message without the archive action gets delete, spam, move,
     * FLAG_UNSET and UNREAD_UNSET.
     */
    List<QuickAction> buildQuickActions(MailMessage message) {
        final List<QuickAction> list = new ArrayList<QuickAction>();

        if (message == null) return list;

        MailApplication app = (MailApplication) context.getApplicationContext();
        if (app.getDataManager().needArchiveAction()) {
            // The icon and the operation are chosen separately here; each QuickAction pairs
            // whichever MessageOperations call is given with its icon.
            list.add(new QuickAction(R.drawable.ic_action_archive_contrast, mailbox.archiveAction(message.getId())));
        } else {
            list.add(new QuickAction(R.drawable.ic_action_delete_contrast, mailbox.deleteAction(message.getId())));
        }

        if (canReportSpam(message)) {
            // Inside the spam folder the action reverses spam status; elsewhere it reports spam.
            if (message.getFolder() == MailBoxFolder.FOLDER_ID_SPAM) {
                list.add(new QuickAction(R.drawable.ic_action_unspam_contrast, mailbox.notSpamAction(message.getId())));
            } else {
                list.add(new QuickAction(R.drawable.ic_action_spam_contrast, mailbox.spamAction(message.getId())));
            }
        }

        list.add(new QuickAction(R.drawable.ic_action_move_contrast, mailbox.moveAction(message.getId())));

        // The operation is the opposite of the current state: a flagged message gets FLAG_UNSET,
        // otherwise FLAG_SET.
        if (message.isFlagged()) {
            list.add(new QuickAction(R.drawable.ic_action_flag_contrast, mailbox.flagAction(
                    MarkMessageCommand.MARK_OPERATION.FLAG_UNSET, message.getId())));
        } else {
            list.add(new QuickAction(R.drawable.ic_action_unflag_contrast, mailbox.flagAction(
                    MarkMessageCommand.MARK_OPERATION.FLAG_SET, message.getId())));
        }

        // A new message gets UNREAD_UNSET, otherwise UNREAD_SET.
        if (message.isNew()) {
            list.add(new QuickAction(R.drawable.ic_action_unread_contrast, mailbox.readAction(
                    MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET, message.getId())));
        } else {
            list.add(new QuickAction(R.drawable.ic_action_read_contrast, mailbox.readAction(
                    MarkMessageCommand.MARK_OPERATION.UNREAD_SET, message.getId())));
        }

        return list;
    }

    /**
     * Excluded only for the sent and drafts folders.
     */
    private boolean canReportSpam(MailMessage message) {
        return (message.getFolder() != MailBoxFolder.FOLDER_ID_SENT
                && message.getFolder() != MailBoxFolder.FOLDER_ID_DRAFTS);
    }

    /**
     * View type 0: the base layout with only the shared ItemBinder binding.
     */
    class PlainBinder extends ItemBinder<MessageHolder> {
        @Override
        int getViewType() {
            return 0;
        }

        @Override
        int getLayoutId() {
            return R.layout.mail_list_item;
        }

        @Override
        MessageHolder createHolder(ViewGroup parent) {
            return new MessageHolder(parent, selectListener, longPressListener);
        }
    }

    /**
     * View type 1: the avatar layout, with binding supplied by AvatarBaseBinder.
     */
    class AvatarBinder extends AvatarBaseBinder<AvatarHolder> {

        @Override
        AvatarHolder createHolder(ViewGroup parent) {
            return new AvatarHolder(parent, selectListener, longPressListener);
        }

        @Override
        int getViewType() {
            return 1;
        }

        @Override
        int getLayoutId() {
            return R.layout.mail_list_item_avatars;
        }
    }

    /**
     * View type 2: adds snippet text on top of the base binding.
     */
    class SnippetBinder extends ItemBinder<SnippetHolder> {

        @Override
        int getViewType() {
            return 2;
        }

        @Override
        SnippetHolder createHolder(ViewGroup parent) {
            return new SnippetHolder(parent, selectListener, longPressListener);
        }

        @Override
        int getLayoutId() {
            return R.layout.mail_list_item_snippets;
        }

        @Override
        void bindViews(SnippetHolder holder, View convertView) {
            super.bindViews(holder, convertView);
            holder.snippetView = findSnippetView(convertView);
        }

        private TextView findSnippetView(View convertView) {
            return (TextView) convertView.findViewById(R.id.snippet);
        }

        @Override
        void bindData(View convertView, SnippetHolder holder, MailMessage message, int position) {
            super.bindData(convertView, holder, message, position);
            holder.snippetView.setText(message.getSnippet());
        }

    }

    /**
     * View type 3: avatar binding plus snippet text.
     */
    class SnippetAvatarBinder extends AvatarBaseBinder<AvatarSnippetHolder> {

        @Override
        int getViewType() {
            return 3;
        }

        @Override
        int getLayoutId() {
            return R.layout.mail_list_item_snippets_avatars;
        }

        @Override
        void bindViews(AvatarSnippetHolder holder, View convertView) {
            super.bindViews(holder, convertView);
            holder.snippetView = findSnippetView(convertView);
        }

        private TextView findSnippetView(View convertView) {
            return (TextView) convertView.findViewById(R.id.snippet);
        }

        @Override
        void bindData(View convertView, AvatarSnippetHolder holder, MailMessage message, int position) {
            super.bindData(convertView, holder, message, position);
            holder.snippetView.setText(message.getSnippet());
        }

        @Override
        AvatarSnippetHolder createHolder(ViewGroup parent) {
            return new AvatarSnippetHolder(parent, selectListener, longPressListener);
        }
    }

    /**
     * Shared by both avatar binders. The avatar view is looked up by R.id.checkbox, the same id
     * the base binder uses for the checkbox container, so in these layouts the avatar image and
     * the checkbox are one view.
     */
    abstract class AvatarBaseBinder<T extends AvatarHolder> extends ItemBinder<T> {
        @Override
        void bindViews(T holder, View convertView) {
            super.bindViews(holder, convertView);
            holder.avatarView = findAvatarView(convertView);
        }


        private ImageView findAvatarView(View convertView) {
            return (ImageView) convertView.findViewById(R.id.checkbox);
        }

        /**
         * A message with more than one email address gets the conversation placeholder image.
         * Otherwise its avatar is loaded for the single sender.
         */
        @Override
        void bindData(View convertView, T holder, MailMessage message, int position) {
            super.bindData(convertView, holder, message, position);
            if (message.getEmails().size() > 1) {
                holder.avatarView.setImageResource(R.drawable.avatar_conversation);
            } else {
                bindAvatar(holder, message);
            }
        }

        /**
         * Loads the avatar through the application's image loader at the adapter's avatar size,
         * keyed by the message's email.
         */
        void bindAvatar(AvatarHolder holder, MailMessage message) {
            MailApplication application = (MailApplication) context.getApplicationContext();
            application.getImageLoader().displayAvatarWithKey(holder.avatarView, message.getEmail(),
                    message.getName(), avatarSize, context,
                    message.getAvatarUrl(context, avatarSize));
        }

        @Override
        void bindUnread(MessageHolder holder, MailMessage message) {
            super.bindUnread(holder, message);
            holder.unreadIcon.setVisibility(message.isNew() ? View.VISIBLE : View.GONE);
        }

        /**
         * Casts the container to CheckedRoundedImageView and passes checkedOnCreate along with the
         * selected state, in place of the base checkbox call.
         */
        @Override
        void bindCheckbox(View convertView, T holder, MailMessage message, boolean checkedOnCreate) {
            final CheckedRoundedImageView roundedImageView = (CheckedRoundedImageView) holder.checkboxContainer;
            roundedImageView.setCheckedWithAnimation(selection.isSelected(message.getId()), checkedOnCreate);
        }
    }

    /**
     * Row strategy. Subclasses give the view type, layout and holder. bindViews runs once per
     * holder; bindData runs on every bind.
     */
    abstract class ItemBinder<T extends MessageHolder> {
        /**
         * checkbox and checkboxContainer are the same view held under two types. The content's
         * click and long-click listeners route input to the holder.
         */
        void bindViews(T holder, View convertView) {
            holder.folderView = (TextView) convertView.findViewById(R.id.folder);
            holder.dateView = (TextView) convertView.findViewById(R.id.date);
            holder.senderView = (MailItemTextView) convertView.findViewById(R.id.sender);
            holder.subjectView = (MailItemTextView) convertView.findViewById(R.id.subject);
            holder.importantIcon = (ImageView) convertView.findViewById(R.id.important);
            holder.flagIcon = (ImageView) convertView.findViewById(R.id.flag);
            holder.attachIcon = (ImageView) convertView.findViewById(R.id.attach);
            holder.unreadIcon = (ImageView) convertView.findViewById(R.id.unread);
            holder.forwardIcon = (ImageView) convertView.findViewById(R.id.forward);
            holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply);
            holder.checkbox = (Checkable) convertView.findViewById(R.id.checkbox);
            holder.checkboxContainer = convertView.findViewById(R.id.checkbox);

            holder.content.setOnLongClickListener(holder);
            holder.content.setOnClickListener(holder);
        }

        /**
         * The position tag is set first because checkClickListener reads it from the row view.
         */
        void bindData(View convertView, T holder, MailMessage message, int position) {
            convertView.setTag(R.id.mail_list, position);
            bindSender(holder, message);
            holder.dateView.setText(message.getFormattedStr(context));
            bindSelection(convertView, holder, message, position);
            bindSubject(holder, message);
            setVisibleIf(holder.attachIcon, message.hasAttaches());
            setVisibleIf(holder.forwardIcon, message.isForwarded());
            setVisibleIf(holder.replyIcon, message.isReplied());

            bindFlag(holder, message);
            bindPriority(holder, message);
            bindUnread(holder, message);
            bindExtra(holder, message);
        }

        /**
         * Shows the recipients for sent and draft messages and the sender for everything else.
         */
        private void bindSender(MessageHolder holder, MailMessage message) {
            holder.senderView.setHorizontallyScrolling(true);
            if (message.getFolder() == MailBoxFolder.FOLDER_ID_SENT || message.getFolder() == MailBoxFolder.FOLDER_ID_DRAFTS) {
                holder.senderView.setText(message.getToConcise(context));
            } else {
                holder.senderView.setText(message.getFromConcise(context));
            }
        }

        /**
         * Empty hook that subclasses can override to bind more fields.
         */
        void bindExtra(T holder, MailMessage message) {
        }

        void bindUnread(MessageHolder holder, MailMessage message) {
            holder.subjectView.setUnread(message.isNew());
            holder.senderView.setUnread(message.isNew());
            holder.unreadIcon.setVisibility(message.isNew() ? View.VISIBLE : View.GONE);
        }

        /**
         * animate must be computed before flagged and messageId are overwritten, or the comparison
         * would always match. messageId stored here is also what selectListener uses to find the
         * tapped message.
         */
        void bindFlag(MessageHolder holder, MailMessage message) {
            final boolean animate = isFlagChanged(message, holder);
            setVisibleAnimated(holder.flagIcon, message.isFlagged(), animate);
            holder.flagged = message.isFlagged();
            holder.messageId = message.getId();
        }

        void setVisibleIf(final View view, final boolean value) {
            view.setVisibility(value ? View.VISIBLE : View.GONE);
        }

        /**
         * Attaches the animation, or clears it, and then sets the final visibility.
         */
        void setVisibleAnimated(View view, final boolean value, boolean animate) {
            animateVisibility(view, value, animate);
            view.setVisibility(value ? View.VISIBLE : View.GONE);
        }

        /**
         * Both animations are loaded each time and one is picked by value. Passing null clears an
         * animation left on a recycled view.
         */
        private void animateVisibility(View view, final boolean value, boolean animate) {
            Animation animation = createSlideAnimation(view, value);
            view.setAnimation(animate ? animation : null);
        }

        /**
         * True only when the holder last showed this same message and its flag differs. Example:
         * holder shows X unflagged, X is now flagged, true ^ false gives true, so it animates. A
         * different id gives false.
         */
        private boolean isFlagChanged(MailMessage message, MessageHolder holder) {
            return message.getId().equals(holder.messageId) && (message.isFlagged() ^ holder.flagged);
        }

        private Animation createSlideAnimation(View view, final boolean value) {
            Context context = view.getContext();
            Animation slideIn = AnimationUtils.loadAnimation(context, R.anim.vertical_slide_in_anim);
            Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.vertical_slide_out_anim);
            return value ? slideIn : slideOut;
        }

        /**
         * The icon resource is set only when the priority says it is visible.
         */
        void bindPriority(MessageHolder holder, MailMessage message) {
            final boolean show = message.getPriority().isIconVisible();
            setVisibleIf(holder.importantIcon, show);
            if (show) {
                holder.importantIcon.setImageResource(message.getPriority().getIconImageResId());
            }
        }

        /**
         * In selection mode, a row with no entry is selected as it is bound, for example new rows
         * after select-all, and the count is reported. Such a row gets checkedOnCreate false. The
         * checkbox tags and listener are then wired for checkClickListener.
         */
        void bindSelection(View convertView, T holder, final MailMessage message, int position) {
            boolean checkedOnCreate = holder.pendingSelect;

            if (isSelectionMode() && isUnselected(message.getId())) {
                final int countBefore = selection.selectedCount;
                setMessageSelected(message, true, false);
                selectionCounter.onSelectedCountChanged(countBefore, selection.selectedCount);
                checkedOnCreate = false;
            }

            holder.checkboxContainer.setTag(message);
            holder.checkboxContainer.setOnClickListener(checkClickListener);
            holder.checkboxContainer.setTag(R.id.mail_list, convertView);
            // Enlarges the checkbox's touch target by a dimension resource, on every bind.
            AuthUtils.expandTouchArea(holder.checkboxContainer, context.getResources().getDimensionPixelSize(R.dimen.avatar_click_extention));
            bindCheckbox(convertView, holder, message, checkedOnCreate);
            // Reset here so a tap's pendingSelect affects only one bind.
            holder.pendingSelect = false;
            holder.content.setSelected(selection.isSelected(message.getId()));

        }

        /**
         * Base rows set the Checkable directly from the selection state. The avatar binder
         * overrides this.
         */
        void bindCheckbox(View convertView, T holder, MailMessage message,
                          boolean checkedOnCreate) {
            holder.checkbox.setChecked(selection.isSelected(message.getId()));
        }

        /**
         * TextUtils.isEmpty covers both null and "", and either case shows the empty-subject
         * string.
         */
        void bindSubject(MessageHolder holder, MailMessage message) {
            holder.subjectView.setHorizontallyScrolling(true);
            if (TextUtils.isEmpty(message.getSubject())) {
                holder.subjectView.setText(context.getString(R.string.mailbox_mailmessage_empty_subject));
            } else {
                final String subject = message.getSubject();
                holder.subjectView.setText(subject);
            }
        }

        abstract int getViewType();

        abstract int getLayoutId();

        abstract T createHolder(ViewGroup parent);

    }

    public int getEmptyState() {
        return emptyState;
    }

    public void setItemClickListener(BaseMailMessagesAdapter.SelectionListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setMailbox(MessageOperations mailbox) {
        this.mailbox = mailbox;
    }

    /**
     * Reports the count change and refreshes only this row. It never changes selectionMode, so
     * from 0 it goes to (0, 1) with auto-select still off.
     */
    public void toggleSelection(int position) {
        MailMessage messageById = getMessageAt(position);
        int countBefore = getSelectedCount();
        // Toggles the message at this position; the position must be inside the current list, or
        // getMessageAt throws.
        setMessageSelected(messageById, !selection.isSelected(messageById.getId()), false);
        final int countAfter = getSelectedCount();

        selectionCounter.onSelectedCountChanged(countBefore, countAfter);
        notifyItemChanged(position);
    }
}
