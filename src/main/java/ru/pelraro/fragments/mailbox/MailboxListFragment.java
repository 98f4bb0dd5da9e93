/*
 * Shows the mail list of the data manager's current folder and keeps it in step with folder, mail
 * and mailbox context changes. onCreate takes the folder id from saved state or from the
 * arguments. onCreateView then builds a MailListController, virtual or ordinary depending on the
 * folder id, which owns the adapters and carries the mail observer; it is rebuilt whenever the
 * context changes. User and controller callbacks become request events sent through sendEvent, and
 * the nested classes route their command results back to the adapters or to handleCheckNewResult.
 * The avatars tutorial is shown once, after a list layout.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.fragments.MailList;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.fragments.adapter.SearchMailMessagesAdapter;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.EditModeTutorialView;
import ru.pelraro.fragments.view.quickactions.QuickActionView;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SearchCmd;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.OnStartLoadingMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.folders.MailListController;
import ru.pelraro.mailbox.content.folders.OrdinaryFolderController;
import ru.pelraro.mailbox.content.folders.VirtualFolderController;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.AvatarsTutorialListener;
import ru.pelraro.ui.RefreshListener;
import ru.pelraro.util.push.ShowNotificationTask;

public class MailboxListFragment extends MailsAbstractFragment implements MailboxSearchListener, FoldersListener {

    /**
     * Rebuilt by rebuildMailListController whenever the folder or mailbox context changes; reach it through
     * getMailListController so a missing adapter triggers a rebuild.
     */
    MailListController mailListController;
    /**
     * Both host references are the attached activity cast to a listener type. They are set in
     * onAttach and cleared in onDetach, so they are null outside that window.
     */
    private AvatarsTutorialListener tutorialHost;
    private RefreshListener mailboxHost;
    private Bundle savedState;
    /**
     * True until onResume and true again after onPause. The avatars tutorial is shown only while
     * this is false.
     */
    private boolean paused = true;

    /**
     * Cached tutorial flag. Once it reads false it stays false without consulting preferences
     * again; while it is true, each check rereads the preference.
     */
    private boolean editTutorialPending=true;

    @Override
    protected BaseMailMessagesAdapter getAdapter() {
        // Going through getMailListController means an adapter request can rebuild the controller
        // when it or its adapter is missing, so this never reads from a null controller.
        return getMailListController().getMailsAdapter();
    }

    /**
     * On folder or account changes, refreshes the unread counters and falls back to the incoming
     * folder if the current one has gone. It is registered with the data manager for the view's
     * lifetime.
     */
    private ResourceObserver folderAccountsObserver = new FolderChangeObserver(
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.accounts");

    /**
     * Handles folder and mail message changes the same way, but it is registered on the current
     * MailListController, so rebuildMailListController moves it to each new controller.
     */
    private ResourceObserver mailsObserver = new FolderChangeObserver(
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.folder",
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message",
            "vnd.android.cursor.item/vnd.com.my.mailbox.content.mail_message");

    /**
     * Passed to every controller so that any load it starts shows the refresh indicator.
     */
    private OnStartLoadingMessage startLoadingListener = new OnStartLoadingMessage() {
        @Override
        public void onStartLoading() {
            showRefreshing();
        }
    };

    private boolean isAvatarsEnabled() {
        // The default comes from a boolean resource and applies when the preference has never been
        // written.
        final boolean defaultValue = getResources().getBoolean(
                R.bool.prefs_appearance_avatar_default_value);
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                "prefs_key_appearance_avatar",
                defaultValue);
    }

    private boolean isEditTutorialPending() {
        if(editTutorialPending) {
            // A preference that is absent counts as pending.
            editTutorialPending = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("tutorial_edit_menu_key", true);
        }
        return editTutorialPending;
    }

    private void saveEditTutorialPending(boolean value) {
        // commit writes synchronously. The cached field is left alone; the next
        // isEditTutorialPending call rereads this false value and caches it.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("tutorial_edit_menu_key",value).commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the activity does not implement
        // AvatarsTutorialListener and RefreshListener.
        tutorialHost = (AvatarsTutorialListener) activity;
        mailboxHost = (RefreshListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        tutorialHost = null;
        mailboxHost = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The folder is set only when the data manager has none yet, so an existing selection
        // survives recreation. Saved state wins over arguments.
        if (getCurrentFolder() == null) {
            if (savedInstanceState != null) {
                // A missing key yields folder id 0.
                long folderId = savedInstanceState.getLong("extra_folder_id");
                getDataManager().setFolderId(folderId);
            } else {
                applyFolderFromArguments();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.mails_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        getToolbar().setTitle(getString(R.string.mailbox_incoming));
        setupRefreshListener();
        // The controller needs the recycler view created by super.onCreateView. It is built here,
        // before onViewCreated reads its adapter.
        rebuildMailListController();
        setEditModeActive(false);
        MailboxContext mailboxContext = getDataManager().getMailboxContext();
        // The current folder is now on screen, so any notification for this login and folder is
        // cleared. The layout listener set next drives the tutorial check.
        ShowNotificationTask.clearNotification(getActivity(), mailboxContext.getProfile().getLogin(), mailboxContext.getFolderId());
        ((MailList) getRecyclerView()).setLayoutListener(mailListListener);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.mails, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Runs after each list layout, when the row views have positions that can be measured.
     */
    private MailList.LayoutListener mailListListener = new MailList.LayoutListener() {
        @Override
        public void onLayoutCompleted() {
            showAvatarsTutorialIfPending();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so rebuildMailListController can reuse the saved message count and restoreSelectionState the
        // saved selection.
        savedState = savedInstanceState;
        updateTitle();
        getDataManager().registerObserver(folderAccountsObserver);
        getDataManager().addContextChangedListener(contextChangedListener);
        updateUnreadCounters();
        // Select-all takes precedence. restoreSelection is used when select-all was saved;
        // otherwise applySelection is used when plain edit mode was saved.
        if (savedState != null) {
            if (savedState.getBoolean("edit_state_select_all")) {
                getMailListController().getMailsAdapter().restoreSelection((BaseMailMessagesAdapter.StateList) savedState.getSerializable("extra_selected_state"));
            } else if (savedState.getBoolean("edit_state")) {
                getMailListController().getMailsAdapter().applySelection((BaseMailMessagesAdapter.StateList) savedState.getSerializable("extra_selected_state"));
            }
        }
    }

    /**
     * Returns true whenever arguments exist; a missing folder id key gives 0. onCreate ignores the
     * result.
     */
    private boolean applyFolderFromArguments() {
        boolean result = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            result = true;
            long folderId = bundle.getLong("extra_folder_id");
            getDataManager().setFolderId(folderId);
        }
        return result;
    }

    @Override
    protected void onMailActionCompleted() {
        // A completed mail action asks the controller for an update rather than a full refresh.
        getMailListController().requestUpdateAction();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the refresh, so a layout caused by the refresh can show the tutorial. The
        // host activity is then asked to refresh as well.
        paused = false;
        requestRefresh();
        mailboxHost.refresh();
    }

    private void requestRefresh() {
        getMailListController().requestRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back by onViewCreated, rebuildMailListController and
        // restoreSelectionState. The adapter-dependent keys are skipped when there is no adapter.
        outState.putBoolean("edit_state", isEditMode());
        if (getAdapter() != null) {
            outState.putBoolean("edit_state_select_all", getAdapter().isSelectionMode());
            outState.putInt("extra_mails_count", getMailListController().getMailsAdapter().getItemCount());
            outState.putSerializable("extra_selected_state", getMailListController().getMailsAdapter().getSelectionState());
        }
    }

    @Override
    public void onDestroyView() {
        // Mirrors the registrations made in onViewCreated and rebuildMailListController.
        getDataManager().unregisterObserver(folderAccountsObserver);
        getDataManager().removeContextChangedListener(contextChangedListener);
        getMailListController().unregisterObserver(mailsObserver);
        super.onDestroyView();
    }

    private MailListController getMailListController() {
        // A controller whose adapter is gone counts as missing and is rebuilt.
        if (mailListController == null || mailListController.getMailsAdapter() == null) {
            rebuildMailListController();
        }
        return mailListController;
    }

    private void rebuildMailListController() {
        // The current folder id decides between a virtual and an ordinary controller.
        long folderVirtualId = getDataManager().getCurrentFolderId();
        if (mailListController != null) {
            // The mail observer is detached from the old controller before it is replaced, so
            // changes are not delivered through both.
            mailListController.unregisterObserver(mailsObserver);
        }
        if (MailBoxFolder.isVirtual(folderVirtualId)) {
            // Virtual folders start from the saved list size minus 60, floored at 0. A saved count
            // of 100 gives 40, a count of 50 gives 0, and no saved state gives 0.
            int lastCount = savedState == null ? 0 : savedState.getInt("extra_mails_count");
            lastCount -= 60;
            lastCount = Math.max(0, lastCount);
            mailListController = new VirtualFolderController(getActivity(), folderVirtualId, getRecyclerView(), this, lastCount, this, startLoadingListener);
        } else {
            mailListController = new OrdinaryFolderController(getActivity(), folderVirtualId, getRecyclerView(), this, this, startLoadingListener);
        }
        mailListController.registerObserver(mailsObserver);
        // The fragment serves as both the item click listener and the mailbox for each new
        // adapter.
        mailListController.getMailsAdapter().setItemClickListener(this);
        mailListController.getMailsAdapter().setMailbox(this);
        // The controller is non-null here, so this does not recurse into rebuildMailListController.
        getMailListController().requestRefreshAction();
        // onFinished then requests folder content, but only for non-virtual folders.
        onFinished();
    }

    @Override
    protected void setupAdapter() {
        //do nothing
    }

    @Override
    protected void loadMessages(int newPage) {
        requestManualRefresh();
    }

    private void requestManualRefresh() {
        getMailListController().requestRefreshActionManual();
    }

    /**
     * Reads the selection from savedState. An empty state of 1 applies it, 2 restores it, and any
     * other value leaves the selection untouched.
     */
    private void restoreSelectionState() {
        BaseMailMessagesAdapter adapter = getAdapter();
        switch (adapter.getEmptyState()) {
            case 1:
                adapter.applySelection((BaseMailMessagesAdapter.StateList) savedState.getSerializable("extra_selected_state"));
                break;
            case 2:
                adapter.restoreSelection((BaseMailMessagesAdapter.StateList) savedState.getSerializable("extra_selected_state"));
                break;
        }
    }

    @Override
    public String formatCountTitle(int selectedMessages, int messages) {
        return getMailListController().buildEditModeTitle(selectedMessages, messages);
    }

    @Override
    public void onSearch(MailboxSearch search, int newPage) {
        // Each search page goes through a SearchResultRequest, whose result lands in
        // handleMailsLoaded.
        sendEvent(new SearchResultRequest(MailboxListFragment.this, search, newPage));
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    private void showAvatarsTutorialIfPending() {
        // The tutorial needs all of these: still pending, avatars enabled, and the fragment
        // resumed. It also needs the second and third visible rows to be measurable.
        if (isEditTutorialPending() && isAvatarsEnabled() && !paused) {
            EditModeTutorialView.AvatarsSize size;
            if (BaseSettingsActivity.isLargeAvatarsEnabled(getActivity())) {
                size = EditModeTutorialView.AvatarsSize.LARGE;
            } else {
                size = EditModeTutorialView.AvatarsSize.SMALL;
            }
            Point point1 = getAvatarPoint(1);
            Point point2 = getAvatarPoint(2);
            if (point1 != null && point2 != null) {
                tutorialHost.onAvatarsTutorialRequested(new EditModeTutorialView.AvatarsParams(point1, point2, size));
                // The tutorial is marked done only after the host has been asked. A layout without
                // two measurable rows therefore leaves it pending for the next layout.
                saveEditTutorialPending(false);
            }
        }
    }

    private Point getAvatarPoint(int position) {
        LinearLayoutManager lm = getLayoutManager();
        // The index is an offset from the first visible item, so position 1 is the second visible
        // row. Position 2 needs at least three laid-out children.
        if (lm != null && lm.getChildCount() > position) {
            int index = lm.findFirstVisibleItemPosition() + position;
            View avatar = lm.findViewByPosition(index);
            // Rows of any other view type give no point.
            if (avatar instanceof QuickActionView) {
                return getCheckboxPoint(((QuickActionView) avatar));
            }
        }
        return null;
    }

    private Point getCheckboxPoint(QuickActionView avatar) {
        View checkbox = avatar.findViewById(R.id.checkbox);
        int[] recyclerviewLocation = new int[2];
        int[] checkboxLocation = new int[2];
        getRecyclerView().getLocationInWindow(recyclerviewLocation);
        checkbox.getLocationInWindow(checkboxLocation);
        // Subtracting the two window positions gives the checkbox's top-left corner relative to
        // the recycler view. For example, a checkbox at (40, 300) with the list at (0, 120) gives
        // (40, 180).
        return new Point(checkboxLocation[0] - recyclerviewLocation[0], checkboxLocation[1] - recyclerviewLocation[1]);
    }

    private void handleCheckNewResult(final AbstractCommand cmd) {
        // The refresh indicator is hidden for every result, before any early return.
        hideRefreshing();
        // A LongResult ends handling without any message.
        if (cmd.getResult() instanceof CommandResult.LongResult) {
            return;
        }
        // Having no network, or getting a DataResult or OptionalResult, is reported with a toast
        // saying the check for new mail failed.
        if (!ru.pelraro.util.NetworkUtils.isNetworkAvailable(getActivity()) || cmd.getResult() instanceof CommandResult.DataResult || cmd.getResult() instanceof CommandResult.OptionalResult) {
            Toast.makeText(getActivity(), getString(R.string.checknew_completed_with_error), Toast.LENGTH_SHORT).show();
        } else {
            // An EmptyGenericResult switches back to the incoming folder; any other result
            // re-enables the refresh listener.
            if (cmd.getResult() instanceof CommandResult.EmptyGenericResult) {
                getDataManager().setFolderId(MailBoxFolder.FOLDER_ID_INCOMING);
            } else {
                getRefreshListener().enable();
            }
        }
    }

    private void handleMailsLoaded(SearchCmd cmd) {
        handleCheckNewResult(cmd);
        // The cast requires the controller's adapter to be a SearchMailMessagesAdapter whenever a
        // search result arrives.
        SearchMailMessagesAdapter adapter = (SearchMailMessagesAdapter) getMailListController().getMailsAdapter();
        // More pages stay enabled only while the loaded count exceeds the messages received. For
        // example, 120 loaded with 50 returned keeps loading on, while 50 with 50 turns it off.
        getMailListController().getEndlessAdapter().setLoadingEnabled(cmd.getLoadedCount() > cmd.getMessages().size());
        adapter.setMessages2(cmd.getMessages());
        restoreSelectionState();
    }

    /**
     * A folder refresh. Completion goes to handleCheckNewResult; cancellation only hides the
     * indicator and returns false.
     */
    private static class MailsRefreshRequest extends AbstractRefreshEvent {

        protected MailsRefreshRequest(MailboxListFragment fragment, long folderId, RequestInitiator refreshState) {
            super(fragment, folderId, refreshState);
        }

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            onResult((MailboxListFragment) fragment, cmd);
        }

        public void onResult(MailboxListFragment fragment, AbstractCommand cmd) {
            ((MailboxListFragment) getFragment()).handleCheckNewResult(cmd);
        }

        @Override
        public boolean onCancelled() {
            ((MailboxListFragment) getFragment()).hideRefreshing();
            return false;
        }

        @Override
        protected BaseMailMessagesAdapter getAdapter() {
            return ((MailboxListFragment) getFragment()).getAdapter();
        }

        @Override
        protected EndlessAdapter getListAdapter() {
            return ((MailboxListFragment) getFragment()).getMailListController().getEndlessAdapter();
        }
    }

    /**
     * Asks for more headers of a folder. Both adapters are looked up through the fragment on each
     * call, so a rebuilt controller is picked up.
     */
    private static class EndlessPageRequest extends CheckMoreHeadersEvent<MailboxListFragment> {

        protected EndlessPageRequest(MailboxListFragment fragment, long id) {
            super(fragment, id);
        }

        @Override
        protected BaseMailMessagesAdapter getAdapter() {
            return getFragment().getAdapter();
        }

        @Override
        protected EndlessAdapter getListAdapter() {
            return getFragment().getMailListController().getEndlessAdapter();
        }
    }

    /**
     * Loads the given page, then hands the command to the regular adapter's onCommandFinished.
     */
    private static class PageRefreshRequest extends RequestMoreHeadersEvent {

        protected PageRefreshRequest(MailboxListFragment fragment, int page, long folderId, RequestInitiator refreshState) {
            super(fragment, page, folderId, refreshState);
        }

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            onResult((MailboxListFragment) fragment, cmd);
        }

        public void onResult(MailboxListFragment fragment, AbstractCommand cmd) {
            getTypedAdapter().onCommandFinished(cmd);
        }

        @Override
        protected BaseMailMessagesAdapter getAdapter() {
            return getTypedAdapter();
        }

        protected RegularMailMessagesAdapter getTypedAdapter() {
            // The cast requires the ordinary folder's RegularMailMessagesAdapter.
            return (RegularMailMessagesAdapter) ((MailboxListFragment) getFragment()).getAdapter();
        }

        @Override
        protected EndlessAdapter getListAdapter() {
            return ((MailboxListFragment) getFragment()).getMailListController().getEndlessAdapter();
        }
    }

    /**
     * Sent by onFinished for non-virtual folders. Once access succeeds, it calls onFoldersChanged,
     * which sends a STANDARD MailsRefreshRequest.
     */
    private static class FolderContentRequest extends UpdateHeadersEvent<MailboxListFragment> {

        protected FolderContentRequest(MailboxListFragment fragment, long id) {
            super(fragment, id);
        }

        protected RegularMailMessagesAdapter getTypedAdapter() {
            return (RegularMailMessagesAdapter) getFragment().getAdapter();
        }

        @Override
        protected EndlessAdapter getListAdapter() {
            return getFragment().getMailListController().getEndlessAdapter();
        }

        @Override
        protected BaseMailMessagesAdapter getAdapter() {
            return getTypedAdapter();
        }

        @Override
        public void onAccessed() {
            getFragment().onFoldersChanged();
        }
    }

    /**
     * A search request whose completion, through either callback, goes to handleMailsLoaded.
     * Cancellation returns true.
     */
    private static class SearchResultRequest extends SearchMailsFragment.RefreshSearchResult {

        protected SearchResultRequest(MailboxListFragment fragment, MailboxSearch mailboxSearch, int newPage) {
            super(fragment, mailboxSearch, newPage);
        }

        @Override
        public void onSearchComplete(MailsAbstractFragment fragment, AbstractCommand cmd) {
            onSearchResult((MailboxListFragment) fragment, cmd);
        }

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            onSearchResult((MailboxListFragment) fragment, cmd);
        }

        public void onSearchResult(MailboxListFragment fragment, AbstractCommand cmd) {
            ((MailboxListFragment) getFragment()).handleMailsLoaded((SearchCmd) cmd);
        }

        @Override
        public boolean onCancelled() {
            return true;
        }
    }

    /**
     * Non-static, so it can update counters and reset the folder through the enclosing fragment.
     */
    private class FolderChangeObserver extends ResourceObserver {

        public FolderChangeObserver(String... resourceTypes) {
            super(resourceTypes);
        }

        @Override
        public void onChanged() {
            updateUnreadCounters();
            // A folder that no longer exists is replaced by the incoming folder.
            if (!getDataManager().isFolderWithCurrentIdExist(getCurrentFolderId())) {
                getDataManager().setFolderId(MailBoxFolder.FOLDER_ID_INCOMING);
            }
        }
    }

    /**
     * When the mailbox context changes, the old list is torn down. Selection and messages are
     * cleared if an adapter exists, and detachAll runs. The controller is then rebuilt for the new
     * folder, the counters are updated and the new folder's notification is cleared.
     */
    private final DataManager.ContextChangedListener contextChangedListener = new DataManager.ContextChangedListener() {
        @Override
        public void onContextChanged(MailboxContext mailboxContext) {
            hideRefreshing();
            if (getAdapter() != null) {
                getAdapter().deselectAll();

                getAdapter().clearMessages();
            }
            detachAll();
            rebuildMailListController();
            updateUnreadCounters();
            ShowNotificationTask.clearNotification(getActivity(), mailboxContext.getProfile().getLogin(), mailboxContext.getFolderId());
        }
    };

    @Override
    public void onFinished() {
        long folderId = getDataManager().getCurrentFolderId();
        // Virtual folders get no content request.
        if (!getDataManager().isVirtualFolderId(folderId)) {
            sendEvent(new FolderContentRequest(this, folderId));
        }
    }

    @Override
    public void onPageSelected(int page) {
        // A selected page is always fetched with the MANUAL initiator.
        sendEvent(new PageRefreshRequest(this, page, getDataManager().getCurrentFolderId(), RequestInitiator.MANUAL));
    }

    @Override
    public void onFoldersChanged() {
        // Folder changes refresh with the STANDARD initiator, while onClear sends the same request
        // with MANUAL.
        sendEvent(new MailsRefreshRequest(this, getDataManager().getCurrentFolderId(), RequestInitiator.STANDARD));
    }

    @Override
    public void onClear() {
        sendEvent(new MailsRefreshRequest(this, getDataManager().getCurrentFolderId(), RequestInitiator.MANUAL));
    }

    @Override
    public void onUpdate() {
        // Fetches more headers for the current folder.
        sendEvent(new EndlessPageRequest(this, getDataManager().getCurrentFolderId()));
    }

    public void setBannerIconVisible(boolean value) {

    }
}
