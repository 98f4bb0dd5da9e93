/*
 * Base fragment for a mail list. It builds a recycler list with pull-to-refresh, a toolbar that
 * hides while scrolling, and a bottom action bar that is shown while messages are selected.
 * Selection changes from the adapter arrive in onSelectedCountChanged, which refreshes the bar
 * icons, animates both panels and switches edit mode: toolbar icon, menu and title. Bar items and
 * per-row quick actions are QuickAction click listeners. Each one either marks messages through a
 * MarkMessageEvent or opens a dialog targeted at this fragment, whose request code returns in
 * onActivityResult to log the action and clear the selection. Folder, counter and mark access goes
 * through FragmentAccessEvent subclasses passed to sendEvent, and subclasses supply the layout,
 * adapter, page loading and post-action hook.
 */
package ru.pelraro.fragments.mailbox;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.util.Predicate;
import com.my.mail.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.ctrl.bottombar.BottomBar;
import ru.pelraro.ctrl.dialogs.BaseMailDialog;
import ru.pelraro.ctrl.dialogs.BitUtils;
import ru.pelraro.ctrl.dialogs.ChoiceDialog;
import ru.pelraro.ctrl.dialogs.MarkNoSpamDialog;
import ru.pelraro.ctrl.dialogs.MarkSpamDialog;
import ru.pelraro.ctrl.dialogs.MoveMailDialog;
import ru.pelraro.ctrl.dialogs.MoveMailsDialog;
import ru.pelraro.ctrl.dialogs.MoveToBinDialog;
import ru.pelraro.ctrl.dialogs.MoveToTrashConfirmDialog;
import ru.pelraro.ctrl.dialogs.RepeatableDialogFragment;
import ru.pelraro.fragments.MailList;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.CounterDrawable;
import ru.pelraro.fragments.view.quickactions.QuickActionAdapter2;
import ru.pelraro.mailbox.MailboxDataSource;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand.MARK_OPERATION;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.pulltorefresh.SwipeRefreshLayout;
import ru.pelraro.ui.BackHandler;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.MessageListener;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.FlurryEvent;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;

/**
 * The view fields are assigned in onCreateView and dataManager in onCreate, so most methods here
 * need both to have run; getAdapter may still return null, and isEditMode and resetQuickActions
 * allow for that.
 */
@Log.LogConfig(level = Log.Level.V, tag = "MailsAbstractFragment")
public abstract class MailsAbstractFragment extends AbstractAccessFragment implements
    BaseMailMessagesAdapter.SelectionListener,
    MessageOperations, MailboxDataSource, BackHandler {

    private final static Log LOG = Log.forClass(MailsAbstractFragment.class);
    /**
     * Set from the host activity in onAttach and cleared in onDetach; closing the list and opening
     * a message both go through it, so those paths find null after detach.
     */
    protected MessageListener callbacks;
    /**
     * Fetched once from the application in onCreate; it is the source of the current folder id,
     * folder objects, unread counts and the archive setting.
     */
    private CommonDataManager dataManager;
    /**
     * The only panel animation in flight; cancelAnimations stops it before a new one starts or a
     * layout reset, so two animators never move the same views at once.
     */
    private AnimatorSet animatorSet;

    private BottomBar bottomBar;
    protected SimpleAccessor accessor;
    private View bottomBarLayout;
    private SwipeRefreshLayout swipeRefresh;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Created lazily by getRefreshListener, so repeated setupRefreshListener calls reuse one
     * instance.
     */
    private ManualRefreshListener refreshListener;
    private Toolbar toolbar;
    private View toolbarLayout;
    /**
     * Created lazily by getUnreadCounterView; it doubles as the default navigation icon, so
     * setting its count changes the toolbar icon.
     */
    private CounterDrawable unreadCounterView;
    private View rootView;
    protected Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Target state of the last layout reset or animation; animatePanelsVisibility compares
     * requests with these two flags and skips any request that matches them.
     */
    private boolean isToolbarVisible = true;
    private boolean isEditLayoutVisible = true;

    /**
     * Pull listener installed in onCreateView; it only clears the quick-action row selection, and
     * initializeList replaces it with a ManualRefreshListener that also reloads.
     */
    private final SwipeRefreshLayout.b swipeRefreshListener = new SwipeRefreshLayout.b() {

        @Override
        public void onPulled() {
            ((QuickActionAdapter2)recyclerView
                    .getAdapter()).clearSelection();
        }
    };

    /**
     * Reports the scroll as blocked whenever no message is selected, and as not blocked in edit
     * mode.
     */
    private final MailList.ScrollFilter scrollCheck = new MailList.ScrollFilter() {
        @Override
        public boolean isScrollBlocked() {
            return !isEditMode();
        }
    };

    /**
     * The host must implement MessageListener and extend BaseMailActivity; otherwise the casts
     * below throw ClassCastException during attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = (MessageListener)activity;
        accessor = ((BaseMailActivity) getActivity()).getAccessor();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    /**
     * Pads the list so rows do not hide under the overlaid panels. The first row gets a top inset
     * equal to the toolbar height; with a 56 px toolbar it starts 56 px down. The last row, when
     * its view type is not 0 and a selection exists, gets a bottom inset equal to the bar height,
     * so it can scroll clear of the bar. Position 0 is checked first, so a lone row only gets the
     * top inset.
     */
    private RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {
        @Override public void getItemOffsets(Rect outRect, View view,
                RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            if(parent.getChildViewHolder(view).getPosition() == 0) {
                outRect.top = getToolbarHeight();
                outRect.bottom = 0;
            } else if(parent.getChildViewHolder(view).getPosition() == state.getItemCount()-1
                && parent.getChildViewHolder(view).getItemViewType() != 0 && isEditMode()){
                outRect.top = 0;
                outRect.bottom = bottomBar.getHeight();
            }else {
                outRect.top = 0;
                outRect.bottom = 0;
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = ((MailApplication)getActivity().getApplicationContext()).getDataManager();
    }

    /**
     * Order matters: views are found and the recycler configured before the toolbar becomes the
     * support action bar. addBottomBarActions reads the folder id from dataManager, set in
     * onCreate. scheduleLayoutUpdate defers panel positioning until the views have been measured.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        bottomBar = (BottomBar)rootView.findViewById(R.id.bottom_bar);
        bottomBarLayout = rootView.findViewById(R.id.bottom_bar_layout);

        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe);
        swipeRefresh.setSpinnerColors(R.color.swipe1, R.color.swipe2, R.color.swipe3, R.color.swipe4);
        swipeRefresh.setOnPullListener(swipeRefreshListener);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new AttachmentItemAnimator());
        recyclerView.addItemDecoration(itemDecoration);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(scrollListener);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        ((MailList)recyclerView).setScrollFilter(scrollCheck);
        TextView emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        ((MailList)recyclerView).setEmptyView(emptyView);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbarLayout = rootView.findViewById(R.id.toolbar_layout);
        ((ActionBarActivity)getActivity()).setSupportActionBar(getToolbar());
        updateNavigationIcon();
        addBottomBarActions();
        scheduleLayoutUpdate();
        return rootView;

    }

    /**
     * One-shot pre-draw hook. It removes itself first, so it runs once per call even though
     * pre-draw fires every frame. Heights are measured by then, so updateLayout gets real values,
     * and notifying the adapter makes the item decoration reapply the real toolbar height.
     * Returning true lets this frame draw.
     */
    protected void scheduleLayoutUpdate(){
            rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                    updateLayout();
                    BaseMailMessagesAdapter adapter = getAdapter();
                    if (adapter != null){
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
            });
    }

    /**
     * Puts the panels at rest positions without animating. The toolbar sits at the top and the
     * spinner just below it; the bar sits inside the bottom edge of the swipe area in edit mode
     * and just outside it otherwise. With a swipe height of 1000 and a bar height of 48, the bar Y
     * is 952 in edit mode and 1000 otherwise.
     */
    protected void updateLayout() {
        // Cancel first, or a running animator would overwrite the positions set here on its next
        // frame.
        cancelAnimations();
        toolbarLayout.setY(0);
        swipeRefresh.setTopOffset(getToolbarHeight());
        bottomBarLayout.setY((isEditMode() ? -bottomBarLayout.getHeight() : 0) + swipeRefresh.getHeight());
        isToolbarVisible = true;
        // The flags are synced to the positions just set, so the next animatePanelsVisibility call
        // compares against what is on screen.
        isEditLayoutVisible = isEditMode();
    }

    /**
     * Sizes change with the configuration, so panel positions are recomputed after the next
     * measure pass rather than now.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        scheduleLayoutUpdate();
    }

    /**
     * Measured height, which is 0 before the first measure pass; this is why positioning waits for
     * the pre-draw hook.
     */
    protected int getToolbarHeight() {
        return toolbar.getMeasuredHeight();
    }

    @Override
    public void onResume() {
        super.onResume();
        setMenuVisibility(true);
        setHasOptionsMenu(true);
        // Runs again on each resume so panels return to rest; heights read here can still be 0
        // before the first layout, and the pre-draw update corrects them.
        updateLayout();
    }

    public CommonDataManager getDataManager() {
        return dataManager;
    }

    /**
     * Read and flag items start with a null operation and no ids. Their MarkAction.execute
     * therefore falls through to executeDefault, which picks read or unread and flag or unflag
     * from the selection at click time.
     */
    private void addBottomBarActions() {
        bottomBar.addItem(R.drawable.ic_action_read, new ReadAction(null));
        bottomBar.addItem(R.drawable.ic_action_flag, new FlagAction(null));
        bottomBar.addItem(R.drawable.ic_action_move, new MoveAction());

        final long folderId = getCurrentFolderId();
        // No spam or not-spam action is added for folders 500000 and 500001. Folder 950 gets
        // not-spam in place of spam. The archive or delete item is added last by addArchiveOrDeleteAction.
        if (folderId != MailBoxFolder.FOLDER_ID_SENT && folderId != MailBoxFolder.FOLDER_ID_DRAFTS) {
            if (folderId != MailBoxFolder.FOLDER_ID_SPAM) {
                bottomBar.addItem(R.drawable.ic_action_spam, new SpamAction());
            } else {
                bottomBar.addItem(R.drawable.ic_action_unspam, new NotSpamAction());
            }
        }
        addArchiveOrDeleteAction();
    }

    /**
     * Bar items are keyed by drawable id, which is how removeArchiveOrDeleteAction, setItemIcon
     * and hasItem later find this entry.
     */
    private void addArchiveOrDeleteAction() {
        if (isArchiveEnabled()) {
           bottomBar.addItem(R.drawable.ic_action_archive, new ArchiveAction(new Flurry.ListEditActionArchiveEvent()));
        } else {
           bottomBar.addItem(R.drawable.ic_action_delete, new DeleteAction());
        }
    }

    /**
     * updateSpamAction uses this to take the last item off, add a spam item, then add this item
     * back, so archive or delete stays last.
     */
    private void removeArchiveOrDeleteAction() {
        if (isArchiveEnabled()) {
            bottomBar.removeItem(R.drawable.ic_action_archive);
        } else {
           bottomBar.removeItem(R.drawable.ic_action_delete);
        }
    }

    /**
     * Swaps the delete and archive drawables in place according to the current archive setting,
     * with a fresh listener each time, so the setting can change between selections without
     * rebuilding the bar.
     */
    private void updateArchiveAction() {
        if (isArchiveEnabled()) {
            bottomBar.setItemIcon(R.drawable.ic_action_delete, R.drawable.ic_action_archive,
                    new ArchiveAction(new Flurry.ListEditActionArchiveEvent()));
        } else {
            bottomBar.setItemIcon(R.drawable.ic_action_archive, R.drawable.ic_action_delete, new DeleteAction());
        }
    }

    /**
     * Protected so subclasses can override whether archive replaces delete; by default dataManager
     * decides.
     */
    protected boolean isArchiveEnabled() {
        return dataManager.needArchiveAction();
    }

    /**
     * All three heights are 0 before layout, and the animation ratios and targets are computed
     * from them. Animation is therefore refused until each one is non-zero.
     */
    public boolean areViewsMeasured() {
        return swipeRefresh.getHeight() !=0
                && bottomBarLayout.getHeight() != 0
                && toolbarLayout.getHeight() != 0;
    }
    /**
     * The edit panel is shown only when the toolbar is shown and a selection exists, so hiding on
     * scroll always hides both. Example: scrolling down with three selected calls this with false;
     * the toolbar slides up, the spinner offset moves above the top and the bar slides off the
     * bottom.
     */
    public void animatePanelsVisibility(boolean showToolbar) {
        boolean showEditPanel = showToolbar && isEditMode() ? true : false;
        if((isToolbarVisible !=showToolbar
                || isEditLayoutVisible != showEditPanel) && areViewsMeasured()) {
            // Flags are updated before starting, so repeated scroll callbacks during the animation
            // match them and do not restart it.
            isToolbarVisible = showToolbar;
            isEditLayoutVisible = showEditPanel;
            cancelAnimations();
            animatorSet = new AnimatorSet();
            if (!isEditMode() && showEditPanel) {
                animatorSet.playTogether(
                        createToolbarSlideAnimator(false),
                        createProgressOffsetAnimator(showToolbar)
                );
            } else {
                // All slides play together, each with a duration scaled to its own remaining
                // distance, so panels stopped halfway finish sooner.
                animatorSet.playTogether(
                        createToolbarSlideAnimator(showToolbar),
                        createProgressOffsetAnimator(showToolbar),
                        createBottomBarSlideAnimator(showEditPanel)
                );
            }
            animatorSet.start();
        }
    }

    /**
     * A cancelled animator leaves views where they stopped; the next animator starts from the
     * current getY, which the distance-based durations rely on.
     */
    protected void cancelAnimations() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    /**
     * Duration equals remaining distance divided by the ratio, in pixels per millisecond. With a
     * 112 px toolbar and getAnimationDuration returning 300, the ratio is about 0.373; showing
     * from Y -56 takes 56 / 0.373, about 150 ms.
     */
    private ObjectAnimator createToolbarSlideAnimator(final boolean isShow) {
        ObjectAnimator slideAnimator;
        if(isShow) {
            // When hidden or partly hidden Y is at most 0, so -Y is the distance still to travel
            // to 0.
            int duration = (int) (-toolbarLayout.getY() / getToolbarAnimationRatio());
            slideAnimator = ObjectAnimator.ofFloat(toolbarLayout, "y",
                    new float[]{toolbarLayout.getY(),
                            (float) 0});
            slideAnimator.setDuration(duration);
       } else {
            // Target is -height, so the distance is Y + height; from Y 0 the full height is
            // covered in the full configured duration.
            int duration = (int) ((toolbarLayout.getY() + toolbarLayout.getHeight()) / getToolbarAnimationRatio());
            slideAnimator = ObjectAnimator.ofFloat(toolbarLayout, "y",
                    new float[]{toolbarLayout.getY(),
                            -toolbarLayout.getHeight()});
            slideAnimator.setDuration(duration);
        }
        return slideAnimator;
    }

    /**
     * ObjectAnimator drives the int property named progressBarTopOffset, so SwipeRefreshLayout
     * must have a matching setter. Showing moves the spinner offset from where it is to the
     * toolbar height, using the toolbar ratio so the spinner keeps pace with the toolbar.
     */
    private ObjectAnimator createProgressOffsetAnimator(final boolean isShow) {
        ObjectAnimator slideAnimator;
        if(isShow) {
            int duration = (int) ((getToolbarHeight() - swipeRefresh.getTopOffset()) / getToolbarAnimationRatio());
            slideAnimator = ObjectAnimator.ofInt(swipeRefresh, "progressBarTopOffset",
                    new int[] { swipeRefresh.getTopOffset(),
                            getToolbarHeight()});
            slideAnimator.setDuration(duration);
        } else {
            // When hiding, the target is minus the value of getSpinnerDiameter(), so the distance is
            // getTopOffset() + getSpinnerDiameter().
            int duration = (int) ((int)(swipeRefresh.getTopOffset()+swipeRefresh.getSpinnerDiameter())  / getToolbarAnimationRatio());
            slideAnimator = ObjectAnimator.ofInt(swipeRefresh, "progressBarTopOffset",
                    new int[] { swipeRefresh.getTopOffset(),
                            -(int)swipeRefresh.getSpinnerDiameter()});
            slideAnimator.setDuration(duration);
        }
        return slideAnimator;
    }


    /**
     * Pixels per millisecond that make a full toolbar-height travel last exactly the configured
     * animation duration.
     */
    private float getToolbarAnimationRatio(){
        return (float) toolbarLayout.getHeight()/BaseSettingsActivity.getAnimationDuration(getActivity());
    }

    /**
     * Same rule as the toolbar ratio, scaled to the bar height, so a full bar slide also takes the
     * configured duration.
     */
    private float getBottomBarAnimationRatio(){
        return (float) bottomBarLayout.getHeight()/BaseSettingsActivity.getAnimationDuration(getActivity());
    }

    /**
     * The shown position is swipe height minus bar height and the hidden one is swipe height. With
     * a swipe height of 1000, a bar of 48 and current Y 1000, showing targets 952 and takes the
     * full duration; hiding from 970 covers 30 px.
     */
    private ObjectAnimator createBottomBarSlideAnimator(final boolean isShow) {
        ObjectAnimator slideAnimator;
        if(isShow) {
            float currentY = bottomBarLayout.getY();
            float targetY = swipeRefresh.getHeight() - bottomBarLayout.getHeight();
            int duration =(int) ((currentY - targetY)/getBottomBarAnimationRatio());
            slideAnimator = ObjectAnimator.ofFloat(bottomBarLayout, "y",
                    new float[] { currentY, targetY });
            slideAnimator.setDuration(duration);

        } else {
            float currentY = bottomBarLayout.getY();
            int duration =(int) ((swipeRefresh.getHeight() - currentY)/getBottomBarAnimationRatio());
            slideAnimator = ObjectAnimator.ofFloat(bottomBarLayout, "y",
                    new float[] { currentY, swipeRefresh.getHeight() });
            slideAnimator.setDuration(duration);
        }
        return slideAnimator;
    }

    /**
     * Icons are updated first so the bar slides in with correct states, and isEditMode already
     * reflects newCount. Only the 0-to-nonzero and nonzero-to-0 transitions switch edit mode;
     * other changes just retitle, because setEditModeActive also calls updateTitle.
     */
    @Override
    public void onSelectedCountChanged(int oldCount, int newCount) {
        updateEditActions();
        animatePanelsVisibility(true);
        if (oldCount == 0 && newCount != 0) {
            setEditModeActive(true);
        } else if (oldCount != 0 && newCount == 0) {
            setEditModeActive(false);
        } else {
            updateTitle();
        }
    }

    /**
     * The title goes through TitleUpdateEvent, so the folder lookup and toolbar update run inside
     * the access-checked event rather than directly here.
     */
    protected void updateTitle() {
        sendEvent(new TitleUpdateEvent(this));
    }

    /**
     * With 3 unread the folder_title string is formatted with the name and 3 and then parsed as
     * HTML; with 0 the plain name is returned.
     */
    protected CharSequence getFolderTitle(final MailBoxFolder folder) {
        CharSequence folderName = folder.getName(getActivity().getApplicationContext());
        int count = folder.getUnreadMessagesCount();
        return count > 0? Html.fromHtml(getString(R.string.folder_title, folderName, count)): folderName;
    }

    /**
     * Uses countMatching with isNew as the filter: 1 when every selected message is new, 0 when
     * none is, -1 when mixed or nothing is selected.
     */
    private int countNewMessages() {
        return countMatching(new Predicate<MailMessage>() {
            public boolean apply(final MailMessage type) {
                return matches(type);
            }
            public boolean matches(final MailMessage t) {
                return t.isNew();
            }
        });
    }

    /**
     * @return 1, if all selected messages match the filter,
     * 0, if none of them match,
     * -1, if some match and some don't or nothing is selected
     */
    private int countMatching(Predicate<MailMessage> filter) {
        // -1 means no message seen yet; the first message sets 1 or 0, and any later mismatch
        // returns -1 at once. Example with isNew over new, new, old: 1 after the first, still 1
        // after the second, then -1 at the third. An empty selection never enters the loop and
        // returns -1.
        int res = -1;
        for (final MailMessage mailMessage : getAdapter().getSelectedMessages()) {
            final boolean isMatch = filter.apply(mailMessage);
            if (res < 0) {
                res = isMatch? 1 : 0;
            } else if (res == 0) {
                if (isMatch) {
                    return -1;
                }
            } else if (res == 1) {
                if (!isMatch) {
                    return -1;
                }
            }
        }
        return res;
    }

    /**
     * @return 1, if all messages are unflagged
     * 0, if all messages are flagged
     * -1, if there are both flagged and not flagged messages
     */
    int countUnflagged() {
        // Same three-way result with the flag filter; an empty selection also yields -1.
        return countMatching(new Predicate<MailMessage>() {
            public boolean apply(final MailMessage type) {
                return matches(type);
            }
            public boolean matches(final MailMessage t) {
                return !t.isFlagged();
            }
        });
    }

    /**
     * Outside the trash folder the dialog from createActionDialog is shown under request code 11;
     * inside trash a confirmation is shown under 12. onActivityResult logs a different event for
     * each. commitAllowingStateLoss lets the dialog be added even after the activity state was
     * saved.
     */
    private void showMoveDialog(final FlurryEvent event, final String... ids) {
        if (dataManager.getCurrentFolderId() != MailBoxFolder.FOLDER_ID_TRASH) {
            RepeatableDialogFragment dialog = createActionDialog(event, ids);
            dialog.setTargetFragment(this, 11);
            getFragmentManager().beginTransaction().add(dialog, "MoveTrash").commitAllowingStateLoss();
        } else {
            RepeatableDialogFragment dialog = MoveToTrashConfirmDialog.newInstanceWithEvent(event, ids);
            dialog.setTargetFragment(this, 12);
            getFragmentManager().beginTransaction().add(dialog, "MoveFromTrash").commitAllowingStateLoss();
        }
    }

    /**
     * Protected hook so subclasses can supply another dialog for the delete path outside trash.
     */
    protected RepeatableDialogFragment createActionDialog(final FlurryEvent event, final String... ids) {
        return MoveToBinDialog.createWithFlurry(event, ids);
    }

    /**
     * Request code 10; on RESULT_OK onActivityResult reads extra_folder_id from the returned
     * intent to log the move.
     */
    void showFolderSelectionDialog(final Flurry.QuickActionMoveEvent event, final String... ids) {
        DialogFragment dialog = createFolderSelectionDialog(event, ids);
        dialog.setTargetFragment(this, 10);
        getFragmentManager().beginTransaction().add(dialog, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
    }

    protected DialogFragment createFolderSelectionDialog(final Flurry.QuickActionMoveEvent event, final String... ids) {
        return MoveMailsDialog.newInstanceWithEvent(event, R.string.action_move_to_folder, getCurrentFolder().getId(), ids);
    }

    /**
     * The array is sized from the selected count, so toArray fills it directly when that count
     * matches the id collection.
     */
    public String[] getSelectedMessageIds() {
        return getAdapter().getSelectedIds().toArray(new String[getAdapter().getSelectedCount()]);
    }

    /**
     * Edit mode is not a stored flag: it exists exactly while the adapter has at least one
     * selected message, and is false before the adapter exists.
     */
    public boolean isEditMode() {
       return getAdapter() != null && getAdapter().getSelectedCount() > 0;
    }

    /**
     * The activity must implement AccessibilityErrorDelegate, because it is cast to one to build
     * the callback holder for this lookup.
     */
    protected MailBoxFolder getCurrentFolder() {
        return dataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate)getActivity(), null),
                dataManager.getCurrentFolderId());
    }

    protected String getCurrentFolderName() {
        MailBoxFolder folder = getCurrentFolder();
        return folder != null ? folder.getName(getActivity()) : null;
    }

    /**
     * Marking runs through a MarkMessageEvent, so it completes through the event machinery and not
     * before this call returns.
     */
    void markMessages(MARK_OPERATION operation, String... messageIds) {
        sendEvent(new MarkMessageEvent(this, operation, messageIds));
    }

    /**
     * Archiving is a move to the all-mail folder under request code 96; onActivityResult shows the
     * archived toast for that code.
     */
    private void showMoveCompleteDialog(String... messageIds) {
        BaseMailDialog dialog = MoveMailDialog.newInstance(MailBoxFolder.FOLDER_ID_ALL_MAIL, messageIds);
        dialog.setTargetFragment(this, 96);
        getFragmentManager().beginTransaction().add(dialog, "MoveCompleteDialog").commitAllowingStateLoss();
    }

    /**
     * Entering edit mode clears any open quick-action row and turns the home icon into select-all;
     * leaving restores the counter icon. Both paths retitle and refresh counters, and
     * updateUnreadCounters leaves the counter icon alone while a selection remains.
     */
    protected void setEditModeActive(boolean active) {
        if (active) {
            resetQuickActions();
            setupEditModeToolbar();
        } else {
            updateNavigationIcon();
        }
        updateTitle();
        updateUnreadCounters();
    }

    /**
     * Invalidating the menu makes onCreateOptionsMenu run again, and it now inflates the edit-mode
     * menu because a selection exists.
     */
    protected void setupEditModeToolbar(){
        ((ActionBarActivity)getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_select_all_normal);
        ((ActionBarActivity)getActivity()).getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Cleared first because the menu is rebuilt on every invalidation and would otherwise
        // stack items from both menus.
        menu.clear();
        if (!isEditMode()) {
            inflater.inflate(R.menu.mails, menu);
        } else {
            inflater.inflate(R.menu.mails_edit_mode, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Home means select-all toggle while a selection exists and close otherwise; the count
            // is logged after toggling.
            case android.R.id.home:
                if (isEditMode()) {
                    getAdapter().toggleSelectAll();
                    Flurry.logSelectAllEdit(getAdapter().getSelectedCount());
                } else {
                    callbacks.onCloseRequested();
                }
                break;
            case R.id.toolbar_action_search:
                Flurry.logMessageListSearch();
                    // Search opens with an empty query and the current folder name and unread
                    // count as extras.
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    intent.putExtra(
                            "extra_search_query",
                            new MailboxSearch(new MailboxSearch.Builder().setSearchText("")));
                    intent.putExtra("use_open_animation", true);
                    intent.putExtra("extra_folder_name", getCurrentFolder().getName(getActivity()));
                    intent.putExtra("extra_folder_unread_messages_count",getCurrentFolder().getUnreadMessagesCount());
                    startActivity(intent);
                break;
            case R.id.toolbar_action_new:
                Flurry.logMessageListNew();
                // The compose screen is reached by the action string stored in resources plus the
                // default category, not by an explicit class.
                startActivity(new Intent(getString(R.string.action_new_mail)).addCategory(Intent.CATEGORY_DEFAULT));
                break;
            case R.id.toolbar_action_cancel_edit:
                // Clearing the selection ends edit mode, because isEditMode is derived from the
                // selected count.
                getAdapter().deselectAll();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onSelect(final BaseMailMessagesAdapter.MessageHolder holder) {
        // The recycler adapter is an EndlessAdapter wrapping the messages adapter; the holder
        // position is used as the index into the inner adapter.
        final MailMessage message = ((BaseMailMessagesAdapter)((EndlessAdapter) recyclerView.getAdapter()).getInnerAdapter()).getMessageAt(
                holder.getPosition());
        callbacks.onMessageSelected(message);
    }

    protected void updateNavigationIcon() {
        getToolbar().setNavigationIcon(getNavigationIcon());
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Defaults to the unread counter drawable; subclasses may supply another icon.
     */
    protected Drawable getNavigationIcon() {
        return getUnreadCounterView();
    }

    /**
     * Called on every selection change so every bar icon matches the current selection and folder.
     */
    private void updateEditActions() {
        updateFlagAction();
        updateReadAction();
        updateArchiveAction();
        updateSpamAction();
    }

    private void updateFlagAction() {
        final int unflaggedCount = countUnflagged();
        // Only 1, when every selected message is unflagged, takes this branch; mixed (-1) and
        // all-flagged (0) take the other.
        if (unflaggedCount > 0) {
            bottomBar.setItemIcon(R.drawable.ic_action_flag, R.drawable.ic_action_unflag, new FlagAction(null));
        } else {
            bottomBar.setItemIcon(R.drawable.ic_action_unflag, R.drawable.ic_action_flag, new FlagAction(null));
        }
    }

    private void updateReadAction() {
        // Any result other than 0 takes this branch, including -1 for a mixed or empty selection.
        if (countNewMessages() != 0) {
            bottomBar.setItemIcon(R.drawable.ic_action_read, R.drawable.ic_action_unread, new ReadAction(null));
        } else {
            bottomBar.setItemIcon(R.drawable.ic_action_unread, R.drawable.ic_action_read, new ReadAction(null));
        }
    }

    /**
     * Sent and drafts lose both spam items. Elsewhere an existing spam item is swapped in place to
     * spam or not-spam. If neither exists, the archive or delete item is removed, the right spam
     * item added, and archive or delete re-added, keeping it last.
     */
    private void updateSpamAction() {
        long currentFolderId = getCurrentFolderId();
        if (currentFolderId != MailBoxFolder.FOLDER_ID_DRAFTS && currentFolderId != MailBoxFolder.FOLDER_ID_SENT) {
            if (bottomBar.hasItem(R.drawable.ic_action_spam)
                    || bottomBar.hasItem(R.drawable.ic_action_unspam)) {
                if (currentFolderId != MailBoxFolder.FOLDER_ID_SPAM) {
                    bottomBar.setItemIcon(R.drawable.ic_action_unspam, R.drawable.ic_action_spam, new SpamAction());
                } else {
                    bottomBar.setItemIcon(R.drawable.ic_action_spam, R.drawable.ic_action_unspam, new NotSpamAction());
                }
            } else {
                removeArchiveOrDeleteAction();
                if (currentFolderId != MailBoxFolder.FOLDER_ID_SPAM) {
                    bottomBar.addItem(R.drawable.ic_action_spam, new SpamAction());
                } else {
                    bottomBar.addItem(R.drawable.ic_action_unspam, new NotSpamAction());
                }
                addArchiveOrDeleteAction();
            }
        } else {
            bottomBar.removeItem(R.drawable.ic_action_unspam);
            bottomBar.removeItem(R.drawable.ic_action_spam);
        }
    }

    /**
     * Request code 14, which onActivityResult logs as mark-not-spam.
     */
    private void showMarkNoSpamDialog(FlurryEvent event, String... ids) {
        RepeatableDialogFragment dialog = MarkNoSpamDialog.newInstanceWithEvent(event, ids);
        dialog.setTargetFragment(this, 14);
        getFragmentManager().beginTransaction().add(dialog, "MarkNoSpam").commitAllowingStateLoss();
    }

    /**
     * Request code 13, which onActivityResult logs as mark-spam.
     */
    private void showMarkSpamDialog(FlurryEvent event, String... ids) {
        MarkSpamDialog dialog = MarkSpamDialog.createWithFlurry(event, ids);
        dialog.setTargetFragment(this, 13);
        getFragmentManager().beginTransaction().add(dialog, "MarkSpam").commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results can arrive while the fragment has no view, and the handling below touches the
        // adapter and views, so nothing runs without a root view.
        if(rootView!=null){
        if (isEditMode()) {
            if (requestCode == 9) {
                if (resultCode == Activity.RESULT_OK) {
                    // data is read without a null check, so a dialog returning RESULT_OK must send
                    // an intent with this extra.
                    handleReadDialogResult((ChoiceDialog.ChoiceItem) data.getSerializableExtra("extra_item_click_action"));
                }
            } else if (requestCode == 8) {
                if (resultCode == Activity.RESULT_OK) {
                    handleFlagDialogResult((ChoiceDialog.ChoiceItem) data.getSerializableExtra("extra_item_click_action"));
                }
            } else if (requestCode == 10) {
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra logs the move with folder id 0.
                    reportFolderMove(data.getLongExtra("extra_folder_id", 0));
                }
            } else if (requestCode == 11) {
                if (resultCode == Activity.RESULT_OK) {
                    // Counts are logged here before the RESULT_OK branch below deselects
                    // everything, so they still reflect the selection the action applied to.
                    Flurry.logMoveToBinEdit(getAdapter().getSelectedCount());
                }
            } else if (requestCode == 12) {
                if (resultCode == Activity.RESULT_OK) {
                    Flurry.logDeleteEdit(getAdapter().getSelectedCount());
                }
            } else if (requestCode == 14) {
                if (resultCode == Activity.RESULT_OK) {
                    Flurry.logMarkNotSpamEdit(getAdapter().getSelectedCount());
                }
            } else if (requestCode == 13 || requestCode == 16323) {
                if (resultCode == Activity.RESULT_OK) {
                    Flurry.logMarkSpamEdit(getAdapter().getSelectedCount());
                }
            }
            // Any OK result in edit mode clears the selection, whichever request code it carries.
            if (resultCode == Activity.RESULT_OK) {
                getAdapter().deselectAll();
            }
        }
        // This runs regardless of edit mode; BitUtils.hasOnlyHighNibbleBits on the request code
        // decides whether onMailActionCompleted runs, and code 96 also shows the archived toast.
        if (BitUtils.hasOnlyHighNibbleBits(requestCode) && resultCode == Activity.RESULT_OK) {
            onMailActionCompleted();
            if (requestCode == 96) {
                Toast.makeText(getActivity(), R.string.message_archived, Toast.LENGTH_SHORT).show();
            }
        }
        }
    }

    /**
     * The result is read right after sendEvent returns, so it reflects access only if the event
     * ran within that call; otherwise it is the default 0.
     */
    protected int getFolderCounter(long excludeFolderExtra) {
        GetOrangeFolderCounterEvent event = new GetOrangeFolderCounterEvent(this, excludeFolderExtra);
        sendEvent(event);
        return event.getResult();
    }

    private void reportFolderMove(long newFolderId) {
        final int selectedCount = getAdapter().getSelectedCount();
        // The source folder is the current folder and the target the one chosen in the dialog.
        Flurry.logMoveOrDeleteEdit(
                dataManager.getCurrentFolderId(),
                newFolderId,
                selectedCount);
    }

    /**
     * Selected ids are still intact here, because onActivityResult deselects only after this
     * handler returns.
     */
    private void handleFlagDialogResult(final ChoiceDialog.ChoiceItem item) {
        if (item == MarkFlagActions.MARK_ALL_FLAGGED) {
            markMessages(MARK_OPERATION.FLAG_SET, getSelectedMessageIds());
            Flurry.logFlagEdit(getSelectedMessageIds().length);
        } else if (item == MarkFlagActions.MARK_ALL_UNFLAGGED) {
            markMessages(MARK_OPERATION.FLAG_UNSET, getSelectedMessageIds());
            Flurry.logUnflagEdit(getSelectedMessageIds().length);
        }
    }

    private void handleReadDialogResult(final ChoiceDialog.ChoiceItem item) {
        if (item == MarkReadActions.MARK_ALL_READ) {
            // Marking as read is expressed as clearing the unread mark, and marking as unread as
            // setting it.
            markMessages(MARK_OPERATION.UNREAD_UNSET, getSelectedMessageIds());
            Flurry.logMarkReadEdit(getSelectedMessageIds().length);
        } else if (item == MarkReadActions.MARK_ALL_UNREAD) {
            markMessages(MARK_OPERATION.UNREAD_SET, getSelectedMessageIds());
            Flurry.logMarkUnreadEdit(getSelectedMessageIds().length);
        }
    }

    /**
     * Subclasses call this once their adapter can be built; it creates the adapter, then replaces
     * the initial pull listener with the reloading one.
     */
    protected void initializeList() {
        setupAdapter();
        setupRefreshListener();
    }

    protected void setupRefreshListener() {
        swipeRefresh.setOnPullListener(getRefreshListener());
    }

    protected ManualRefreshListener getRefreshListener() {
        if(refreshListener == null){
            refreshListener = new ManualRefreshListener();
        }
        return refreshListener;
    }

    protected void refreshMessages() {
        // A manual refresh always reloads from page 0.
        loadPageIfOnline(0);
    }

    private void loadPageIfOnline(int page){
        // When offline the spinner is hidden here, since no load starts that would hide it.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(),
                    getString(R.string.checknew_completed_with_error),
                    Toast.LENGTH_SHORT).show();
            hideRefreshing();
        } else {
            loadMessages(page);
        }
    }

    protected void updateUnreadCounters() {
        int folderUnread = 0;
        // Virtual folders get 0 without a counter query; real folders ask
        // GetOrangeFolderCounterEvent with the current folder excluded.
        if (!MailBoxFolder.isVirtual(getDataManager().getCurrentFolderId())) {
            folderUnread = getFolderCounter(getDataManager().getCurrentFolderId());
        }
        // In edit mode the navigation icon is the select-all drawable, so the counter is not
        // updated then.
        if (!isEditMode()) {
            updateUnreadCounter(folderUnread);
        }
        updateTitle();
        // The home screen widget gets the unread total across all accounts.
        AppWidgetHelper.showUnreadCount(getActivity().getApplicationContext(),
                getDataManager().getAccountsUnreadCount());
    }

    protected void updateUnreadCounter(long count) {
        getUnreadCounterView().setCount(count);
    }

    private CounterDrawable createUnreadCounterView() {
        return new CounterDrawable(getActivity().getApplicationContext());
    }

    protected CounterDrawable getUnreadCounterView() {
        if (unreadCounterView == null) {
            unreadCounterView = createUnreadCounterView();
        }
        return unreadCounterView;
    }

    /**
     * Back in edit mode only clears the selection and reports handled; otherwise the host handles
     * it.
     */
    @Override
    public boolean isBackHandled() {
        if (isEditMode()) {
            getAdapter().deselectAll();
            return true;
        }
        return false;
    }

    public long getCurrentFolderId() {
        return getDataManager().getCurrentFolderId();
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }


    public void showRefreshing() {
        swipeRefresh.setSpinnerShown(true);
    }


    public void hideRefreshing() {
        swipeRefresh.setSpinnerShown(false);
    }

    /**
     * The operation is fixed, so MarkAction skips executeDefault; after the click the quick flag
     * is logged with that operation.
     */
    @Override
    public QuickAction flagAction(final MARK_OPERATION operation, String... ids) {
        return new FlagAction(operation, ids){
            @Override
            protected void onClickFinished(){
                Flurry.logQuickFlagAction(operation);
            }
        };
    }

    /**
     * Same pattern as flagAction, logging the quick read action.
     */
    @Override
    public QuickAction readAction(final MARK_OPERATION operation, String... ids) {
        return new ReadAction(operation, ids){
            @Override
            protected void onClickFinished(){
                Flurry.logQuickReadAction(operation);
            }
        };
    }

    @Override
    public QuickAction deleteAction(String... ids) {
        // The quick delete event records the folder it came from.
        return new DeleteAction(new Flurry.QuickActionDeleteEvent(dataManager.getCurrentFolderId()), ids);
    }

    @Override
    public QuickAction spamAction(String... ids) {
        return new SpamAction(new Flurry.QuickActionMarkSpamEvent(), ids);
    }

    @Override
    public QuickAction notSpamAction(String... ids) {
        return new NotSpamAction(new Flurry.QuickActionMarkNotSpamEvent(), ids);
    }

    @Override
    public QuickAction moveAction(String... ids) {
        return new MoveAction(new Flurry.QuickActionMoveEvent(), ids);
    }

    @Override
    public QuickAction archiveAction(String... ids) {
        return new ArchiveAction(new Flurry.ListActionArchiveEvent(), ids);
    }

    /**
     * Guarded because the recycler has no adapter until setupAdapter runs; when it does, it is
     * assumed to be an EndlessAdapter wrapping a QuickActionAdapter2.
     */
    public void resetQuickActions() {
        if (recyclerView.getAdapter() != null) {
            ((QuickActionAdapter2) ((EndlessAdapter) recyclerView.getAdapter()).getInnerAdapter())
                    .clearSelection();
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Subclasses build the adapter here and attach it to the recycler, called from initializeList.
     */
    protected abstract void setupAdapter();
    public abstract String formatCountTitle(int allCount, int selectedCount);
    protected abstract void loadMessages(int page);
    protected abstract BaseMailMessagesAdapter getAdapter();
    protected abstract int getLayoutResId();
    /**
     * Called after an OK dialog result whose request code passes the BitUtils check.
     */
    protected abstract void onMailActionCompleted();

    /**
     * scrollDelta accumulates dy in one direction and resets to 0 on a direction change; beyond 10
     * px the panels hide or show. Example: dy 4, 4, 4 gives 12 and hides; then dy -3 resets to 0,
     * -5 gives -5, -7 gives -12 and shows. At the first row, or with the last row visible and its
     * type not 0, the panels always show.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        int scrollDelta = 0;
        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            super.onScrollStateChanged(view, newState);
            // Any drag or fling closes the open quick-action row.
            if(newState != RecyclerView.SCROLL_STATE_IDLE && view.getAdapter() != null){
                ((QuickActionAdapter2)((EndlessAdapter) recyclerView.getAdapter())
                        .getInnerAdapter()).clearSelection();
            }
        }
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            // The view type of the last row decides whether reaching the end counts as showing the
            // panels.
            int itemViewType = recyclerView.getAdapter().getItemViewType(recyclerView.getAdapter().getItemCount()-1);
            if(layoutManager.findFirstVisibleItemPosition() == 0 || (layoutManager.findLastVisibleItemPosition() == recyclerView.getAdapter().getItemCount()-1 && itemViewType!=0)) {
                animatePanelsVisibility(true);
            } else {
                if ((scrollDelta > 0 && dy < 0) || (scrollDelta < 0 && dy > 0)) {
                    scrollDelta = 0;
                } else {
                    scrollDelta += dy;
                }
                if (scrollDelta > 10) {
                    animatePanelsVisibility(false);
                } else if (scrollDelta < -10) {
                    animatePanelsVisibility(true);
                }
            }
        }
    };

    /**
     * Computes a counter as the unread total over all accounts minus this account's unread total
     * plus this account's unread in real folders, leaving out the given folder, trash, spam and
     * all-mail. Example: 20 across accounts, 12 for this account and 5 in the counted folders
     * gives 13. A null folder list gives 0.
     */
    protected static class GetOrangeFolderCounterEvent extends FragmentAccessEvent<MailsAbstractFragment> {

        private int result;
        private final long folderId;

        protected GetOrangeFolderCounterEvent(final MailsAbstractFragment fragment,
                long folderId) {
            super(fragment);
            this.folderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            result = calculateUnreadCount(holder, folderId);
            onEventComplete();
        }

        private int calculateUnreadCount(AccessCallBackHolder holder, long excludeFolderId) throws AccessibilityException {
            final List<MailBoxFolder> folders = getDataManager().getRealFolders(holder);
            int result = 0;
            if (folders != null) {
                int countedFoldersUnread = 0;
                for (MailBoxFolder folder : folders) {
                    if (folder.getId() != excludeFolderId
                            && !MailBoxFolder.isTrash(folder)
                            && !MailBoxFolder.isSpam(folder)
                            && !MailBoxFolder.isAllMail(folder)) {
                        countedFoldersUnread += folder.getUnreadMessagesCount();
                    }
                }
                // The login from the current mailbox profile selects this account's total, which
                // is subtracted before its counted folders are added back.
                final MailboxProfile mailboxProfile = getDataManager().getMailboxContext().getProfile();
                result = getDataManager().getAccountsUnreadCount()
                        - getDataManager().getAccountUnreadCount(mailboxProfile.getLogin())
                        + countedFoldersUnread;
            }
            return result;
        }

        /**
         * When access is refused, any loaded messages are removed from the list.
         */
        @Override
        public void onAccessDenied() {
            BaseMailMessagesAdapter adapter = getFragment().getAdapter();
            if(adapter != null) {
                adapter.clearMessages();
            }
        }

        protected int getResult() {
            return result;
        }

    }

    /**
     * Passes itself to markMail, so the data manager reports completion back through onComplete
     * with the owning fragment.
     */
    private static class MarkMessageEvent extends FragmentAccessEvent {

        private final MARK_OPERATION operation;
        private final String[] messageIds;
        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            onMarkResult((MailsAbstractFragment) fragment, cmd);
        }

        protected MarkMessageEvent(final MailsAbstractFragment fragment,
                MARK_OPERATION operation, String... messageIds) {
            super(fragment);
            this.operation = operation;
            this.messageIds = messageIds;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManager().markMail(holder, this, operation, messageIds);
        }

        public void onMarkResult(MailsAbstractFragment fragment, AbstractCommand cmd) {
        }
    }

    /**
     * Built by the bar with no event, or by moveAction with a move event; execute casts the event
     * to the quick-action move type.
     */
    public final class MoveAction extends QuickAction {

        public MoveAction(String... ids) {
            super(ids);
        }

        public MoveAction(FlurryEvent event, String... ids) {
            super(event, ids);
        }

        @Override
        public void execute(final String... ids) {
            showFolderSelectionDialog((Flurry.QuickActionMoveEvent)getEvent(), ids);
        }
    }

    public final class DeleteAction extends QuickAction {

        public DeleteAction(String... ids) {
            super(ids);
        }

        public DeleteAction(FlurryEvent event, String... ids) {
            super(event, ids);
        }

        @Override
        public void execute(final String... ids) {
            // Delegates to showMoveDialog, which picks the confirmation dialog inside trash and
            // the bin dialog elsewhere.
            showMoveDialog(getEvent(),ids);
        }
    }

    public class SpamAction extends QuickAction {

        public SpamAction(String... ids) {
            super(ids);
        }

        public SpamAction(FlurryEvent event, String... ids) {
            super(event, ids);
        }

        @Override
        public void execute(final String... ids) {
            showMarkSpamDialog(getEvent(), ids);
        }
    }

    /**
     * onClickFinished tracks the event without a null check, and both constructions in this class
     * pass an event.
     */
    public class ArchiveAction extends QuickAction {

        public ArchiveAction(FlurryEvent event, String... ids) {
            super(event, ids);
        }

        @Override
        public void execute(final String... ids) {
            showMoveCompleteDialog(ids);
        }

        @Override
        protected void onClickFinished() {
            getEvent().track();
        }
    }

    public class NotSpamAction extends QuickAction {

        public NotSpamAction(String... ids) {
            super(ids);
        }

        /**
         * Private, yet reachable from notSpamAction because inner classes share access with the
         * outer class.
         */
        private NotSpamAction(FlurryEvent event, String... ids) {
            super(event, ids);
        }

        @Override
        public void execute(final String... ids) {
            showMarkNoSpamDialog(getEvent(), ids);
        }
    }

    /**
     * A vararg constructor called with no ids gets an empty array, which onClick treats as "use
     * the selection at click time". Rows built by the quick-action factory methods carry their own
     * ids. onClickFinished is a hook run after execute.
     */
    public abstract class QuickAction implements View.OnClickListener {
        private String[] messageIds;

        private FlurryEvent event;

        public QuickAction(String... ids) {
            this.messageIds = ids;
        }

        public QuickAction(FlurryEvent event, String... ids) {
            this.messageIds = ids;
            this.event = event;
        }


        protected FlurryEvent getEvent() {
            return event;
        }

        public abstract void execute(String... ids);

        @Override
        public void onClick(final View v) {
            execute(messageIds.length == 0 ? getSelectedMessageIds() : messageIds);
            onClickFinished();
        }

        protected void onClickFinished() {
        }

    }

   /**
    * A null operation sends execute to executeDefault, which the bar items use; a non-null one
    * marks the ids directly.
    */
   public abstract class MarkAction extends QuickAction{

        private final MARK_OPERATION operation;

        public MarkAction(MARK_OPERATION operation, String... ids) {
            super(ids);
            this.operation = operation;
        }

        @Override
        public void execute(String... ids) {
            if (operation != null) {
                executeMarkOperation(operation, ids);
            } else {
                executeDefault(ids);
            }
        }

        public abstract void executeDefault(String... ids);

        public void executeMarkOperation(MARK_OPERATION operation, String... ids) {
            markMessages(operation, ids);
        }

    }

    public class ReadAction extends MarkAction {



        public ReadAction(MARK_OPERATION operation, String... ids) {
            super(operation,ids);
        }

        @Override
        public void executeDefault(final String... ids) {
            // The choice is made from the whole selection, not from ids. All new marks read, none
            // new marks unread, and each then deselects; mixed or empty opens a choice dialog
            // under request code 9.
            final int selectedCount = getAdapter().getSelectedCount();
            final int allNew = countNewMessages();
            if (allNew == 1) {
                Flurry.logMarkReadEdit(selectedCount);
                markMessages(MARK_OPERATION.UNREAD_UNSET, ids);
                getAdapter().deselectAll();
            } else if (allNew == 0) {
                Flurry.logMarkUnreadEdit(selectedCount);
                markMessages(MARK_OPERATION.UNREAD_SET, ids);
                getAdapter().deselectAll();
            } else {
                ChoiceDialog choiceDialog =
                        ChoiceDialog.newInstance(R.string.mapp_mark_sel,MarkReadActions.values());
                choiceDialog.setTargetFragment(MailsAbstractFragment.this, 9);
                choiceDialog.show(getFragmentManager(), "Read/Unread");
            }

        }
    }

    /**
     * Choice entries for the read dialog; label and tag are resolved from resources per context,
     * and icon id 0 is returned for both.
     */
    public enum MarkReadActions implements ChoiceDialog.ChoiceItem {
        MARK_ALL_READ(R.string.mapp_mark_all_read, R.string.tag_mark_read),
        MARK_ALL_UNREAD(R.string.mapp_mark_all_unread, R.string.tag_mark_unread);

        int labelRes;
        int tagRes;

        MarkReadActions(int labelRes, int tagRes) {
            this.labelRes = labelRes;
            this.tagRes = tagRes;
        }


        @Override
        public String getTitle(Context context) {
            return context.getResources().getString(labelRes);
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(tagRes);
        }

        @Override
        public int getIconResId() {
            return 0;
        }

    }

    public class FlagAction extends MarkAction {

        public FlagAction(MARK_OPERATION operation, String... ids) {
            super(operation,ids);
        }

        /**
         * Same rule as ReadAction with the flag filter: all unflagged sets the flag, all flagged
         * clears it, and mixed or empty opens a choice dialog under request code 8.
         */
        public void executeDefault(final String... ids) {
            final int selectedCount = getAdapter().getSelectedCount();
            final int allNew = countUnflagged();
            if (allNew == 1) {
                Flurry.logFlagEdit(selectedCount);
                markMessages(MARK_OPERATION.FLAG_SET, ids);
                getAdapter().deselectAll();
            } else if (allNew == 0) {
                Flurry.logUnflagEdit(selectedCount);
                markMessages(MARK_OPERATION.FLAG_UNSET, ids);
                getAdapter().deselectAll();
            } else {
                ChoiceDialog dialog = ChoiceDialog
                        .newInstance(R.string.mapp_mark_sel,MarkFlagActions.values());
                dialog.setTargetFragment(MailsAbstractFragment.this, 8);
                getFragmentManager().beginTransaction().add(dialog, "Flag/Unflag")
                        .commitAllowingStateLoss();
            }

        }
    }

    /**
     * Choice entries for the flag dialog, handled by handleFlagDialogResult with the same label
     * and tag lookup as the read entries.
     */
    public enum MarkFlagActions implements ChoiceDialog.ChoiceItem {
        MARK_ALL_FLAGGED(R.string.mapp_mark_all_flagged, R.string.tag_mark_flag),
        MARK_ALL_UNFLAGGED(R.string.mapp_mark_all_unflagged, R.string.tag_mark_unflag);

        int labelRes;
        int tagRes;

        MarkFlagActions(int labelRes, int tagRes) {
            this.labelRes = labelRes;
            this.tagRes = tagRes;
        }


        @Override
        public String getTitle(Context context) {
            return context.getResources().getString(labelRes);
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(tagRes);
        }

        @Override
        public int getIconResId() {
            return 0;
        }

    }

    /**
     * Checks auth access first, so a failure throws before the toolbar is touched. A null folder
     * completes the event with the title left as it was. Otherwise edit mode shows the subclass
     * count title and normal mode the folder title; the folder name is then stored as the toolbar
     * tag.
     */
    private static class TitleUpdateEvent extends FragmentAccessEvent<MailsAbstractFragment> {

        protected TitleUpdateEvent(MailsAbstractFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManager().checkAuthAccessOrThrow();
            final MailBoxFolder folder = getDataManager().getFolder(holder,
                    getDataManager().getCurrentFolderId());
            if (folder == null) {
                onEventComplete();
            } else {
                if (getFragment().isEditMode()) {
                    int allCount = folder.getMessagesCount();
                    int selectedCount = getFragment().getAdapter().getSelectedCount();
                    getFragment().getToolbar().setTitle(getFragment().formatCountTitle(allCount, selectedCount));
                } else {
                    getFragment().getToolbar().setTitle(String.valueOf(getFragment().getFolderTitle(folder)));
                }
                getFragment().getToolbar().setTag(getFragment().getCurrentFolderName());
                onEventComplete();
            }
        }
    }

    /**
     * Pulling clears any open quick-action row, reloads from page 0 and logs the refresh, then
     * sets refreshEnabled to false.
     */
    protected class ManualRefreshListener implements SwipeRefreshLayout.b {

        private boolean refreshEnabled = true;

        @Override
        public void onPulled() {
            ((QuickActionAdapter2)((EndlessAdapter) recyclerView.getAdapter())
                    .getInnerAdapter()).clearSelection();
            refreshMessages();
            Flurry.logMessageListUpdate();
            setEnabled(false);
        }
        public void enable() {
            setEnabled(true);
        }
        private void setEnabled(boolean enable) {
            refreshEnabled = enable;
        }
    }

}
