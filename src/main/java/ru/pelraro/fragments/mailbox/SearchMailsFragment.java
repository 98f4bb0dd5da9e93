/*
 * Mail search screen: a toolbar search box with people suggestions, tabs choosing which field the
 * text matches (sender, recipient, subject or all text), and a result list paged by an endless
 * adapter. The typed text and the selected tab's SearchMode build a MailboxSearch, which is sent
 * as a RefreshSearchResult event; its completion calls onSearchResult, which fills searchAdapter.
 * The query and tab type are stored in arguments or saved state, and restoreState puts them back
 * into the tabs and the box. Closing happens either at once or through the toolbar's collapse
 * animation, depending on useOpenAnimation.
 */
package ru.pelraro.fragments.mailbox;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.ctrl.dialogs.MoveMailsDialog;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.EndlessSearchAdapter;
import ru.pelraro.fragments.adapter.LettersSuggestionsAdapter;
import ru.pelraro.fragments.adapter.MailItemAnimator;
import ru.pelraro.fragments.adapter.SearchMailMessagesAdapter;
import ru.pelraro.fragments.adapter.SuggestPersonAdapter;
import ru.pelraro.fragments.adapter.SuggestionsAdapter;
import ru.pelraro.fragments.view.SlidingTabLayout;
import ru.pelraro.fragments.view.ViewHelper;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.SearchPeopleFlowCommand;
import ru.pelraro.mailbox.cmd.server.SearchCmd;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.ui.CustomSearchToolbar;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.TextNormalizer;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "SearchMailsFragment")
public class SearchMailsFragment extends MailsAbstractFragment implements MailboxSearchListener {

    private static final Log LOG = Log.forClass(SearchMailsFragment.class);
    /**
     * Starts as an empty text search until restoreState or applySearch replaces it; onSearch and
     * onSaveInstanceState always use this current value.
     */
    private MailboxSearch searchQuery = MailboxSearch.forText("");

    protected SearchMailMessagesAdapter searchAdapter;
    /**
     * Wraps searchAdapter to add endless loading and is the adapter actually set on the
     * RecyclerView.
     */
    private EndlessAdapter messagesAdapter;

    private AutoCompleteTextView getSearchView() {
        // The toolbar must be a CustomSearchToolbar, or this cast throws ClassCastException.
        CustomSearchToolbar searchToolbar = (CustomSearchToolbar) getToolbar();
        return searchToolbar.getSearchView();
    }

    /**
     * Set once the collapse has started, so a second back press does not restart it.
     */
    private boolean searchClosing;
    private View rootView;

    @Override
    protected CharSequence getFolderTitle(MailBoxFolder folder) {
        // The title is always the fixed search hint, whatever folder is passed.
        return getFolderHint(folder);
    }

    @Override
    public String formatCountTitle(int countAll, int countChecked) {
        // Only the checked count appears in the title; countAll is not used.
        return getString(R.string.selected, countChecked);
    }

    protected String getFolderHint(MailBoxFolder folder) {
        return getString(R.string.mapp_search_letters);
    }

    @Override
    protected BaseMailMessagesAdapter getAdapter() {
        return getSearchAdapter();
    }

    protected SearchMailMessagesAdapter getSearchAdapter() {
        return searchAdapter;
    }

    /**
     * Stays null until suggestions load with an OK status.
     */
    private List<FilterData> searchSuggestions;
    private SlidingTabLayout tabLayout;
    private SlidingTabLayout.TabProvider tabAdapter;
    private String title;
    /**
     * One-shot guard for the global layout listener in onResume.
     */
    private boolean toolbarReady;
    /**
     * Read from the use_open_animation argument (default false); it decides between animated and
     * immediate open and close.
     */
    private boolean useOpenAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        if (getArguments() != null) {
            useOpenAnimation = getArguments().getBoolean("use_open_animation", false);
        }
        // With the open animation, the activity transition is replaced by the empty animation and
        // the title is built. Without it, title stays null.
        if (useOpenAnimation) {
            getActivity().overridePendingTransition(R.anim.empty, R.anim.empty);
            buildTitle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before setupTabs, which looks up the tab strip inside it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        setupTabs();
        Bundle args = getArguments();
        if (args != null) {
            // Runs after setupTabs because restoreState needs tabAdapter.
            restoreState(args);
        }
        getToolbar().inflateMenu(R.menu.mails);
        setupSearchView();
        loadSuggestions();
        updateUnreadCounters();
        return rootView;
    }

    private void restoreState(Bundle state) {

        searchQuery = (MailboxSearch) state.getSerializable("extra_search_query");
        // A missing type falls back to TEXT. The name stored by onSaveInstanceState parses back
        // through valueOf.
        String serializable = state.getString("extra_search_type", SearchType.TEXT.toString());
        // values() is in declaration order and enums compare by ordinal, so the search returns the
        // ordinal; for example, "TEXT" gives 3.
        int index = Arrays.binarySearch(SearchType.values(), SearchType.valueOf(serializable));
        // Selecting a tab also runs searchIfTextEntered, which searches at once if the box already holds
        // text.
        tabAdapter.setSelectedPosition(index);
        // The box is filled with the field the selected mode reads; on the FROM tab, for example,
        // it shows query.getFrom().
        if (searchQuery != null) {
            String text = getSearchMode().format(searchQuery);
            getSearchView().setText(text);
        }
    }

    private void setupTabs() {
        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        tabAdapter = new SearchTabAdapter();
        tabLayout.setTabViewIds(R.layout.tab_item, R.id.text);
        tabLayout.setTabColorizer(new TabColorProvider());
        tabLayout.setAdapter(tabAdapter);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Saved state is applied after the arguments already restored in onCreateView, so it wins
        // over them.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        // Pull-to-refresh stays off until onSearchResult reports more results to load.
        getSwipeRefresh().setEnabled(false);
        searchIfTextEntered();
    }

    @Override
    protected int getToolbarHeight() {
        // Adds the tab strip height, so the offset covers both the toolbar and the tabs.
        return super.getToolbarHeight() + tabLayout.getHeight();
    }

    void loadSuggestions() {
        // The result comes back through SuggestionsAccessEvent.onComplete and onSuggestionsLoaded.
        sendEvent(new SuggestionsAccessEvent(this));
    }

    private boolean hasSearchText() {
        return !TextUtils.isEmpty(getSearchView().getText().toString());
    }

    private void onSuggestionsLoaded(SearchPeopleFlowCommand cmd) {
        // Failed commands are ignored. The suggestions adapter is built only while an activity is
        // attached and the people list is non-null.
        if (cmd.statusOK()) {
            searchSuggestions = cmd.getPeople();
            if (getActivity() != null && searchSuggestions != null) {
                setupSuggestions();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.search_fragment;
    }

    @Override
    protected boolean isArchiveEnabled() {
        return getDataManager().needArchiveAction(true);
    }

    @Override
    protected DialogFragment createFolderSelectionDialog(Flurry.QuickActionMoveEvent event, String... ids) {
        // Preselects the folder shared by all the chosen messages, or passes -1 when they are
        // mixed.
        return MoveMailsDialog.newInstanceWithEvent(event, R.string.action_move_to_folder, getCommonFolder(ids), ids);
    }

    private long getCommonFolder(String[] ids) {
        // For example, messages in folders 5 and 5 give 5, folders 5 and 7 give -1, and null or no
        // ids give -1; each id is looked up in searchAdapter.
        if (ids == null || ids.length == 0) {
            return -1;
        }
        long common = searchAdapter.findMessageById(ids[0]).getFolder();
        for (String id : ids) {
            if (searchAdapter.findMessageById(id).getFolder() != common) {
                return -1;
            }
        }
        return common;
    }

    private void buildTitle() {
        // Produces, for example, "Inbox 5" for five unread messages. With a count of 0 only the
        // name remains, and with no arguments the title is empty.
        StringBuilder builder = new StringBuilder();
        if (getArguments() != null) {
            builder.append(getArguments().getString("extra_folder_name"));
            int count = getArguments().getInt("extra_folder_unread_messages_count", 0);
            if (count > 0) {
                builder.append(" ").append(count);
            }
        }
        title = builder.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // In edit mode the home press goes to the superclass, and the search icon comes
                // back once selection mode has ended; otherwise home acts as the search button.
                if (isEditMode()) {
                    super.onOptionsItemSelected(item);
                    if (!getSearchAdapter().isSelectionMode()) {
                        getToolbar().setNavigationIcon(R.drawable.ic_action_search);
                    }
                } else {
                    searchIfTextEntered();
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }

    private void setupSearchView() {
        getSearchView().setOnItemClickListener(new ItemClickListener());
        getSearchView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDarkScreenVisible(true);
            }
        });
        addSearchTextWatcher();
        setupDarkScreenDismiss();
        getSearchView().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // && binds tighter than ||, so either the IME search action or any key-down event
                // triggers the search; returning true consumes it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    searchIfTextEntered();
                    hideKeyboard();
                    handled = true;
                }

                return handled;
            }
        });
        // An empty box takes focus with the cursor at 0, and the window asks for the soft keyboard
        // to be shown.
        if (getSearchView().getText().length() == 0) {
            getSearchView().requestFocus();
            getSearchView().setSelection(0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getSearchView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void addSearchTextWatcher() {
        getSearchView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text change brings the dark overlay back; applySearch or a touch on the
                // overlay hides it again.
                setDarkScreenVisible(true);
            }
        });
    }

    private void setupDarkScreenDismiss() {
        // The touch listener hides the overlay and returns false, so the touch still reaches the
        // views beneath it.
        rootView.findViewById(R.id.dark_search_screen).setOnTouchListener(new DismissTouchListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        final CustomSearchToolbar searchToolbar = (CustomSearchToolbar) getToolbar();
        // Waits until the toolbar has been laid out, then performs the one-time setup, expands the
        // search and fades in the tabs before removing itself. toolbarReady blocks any layout pass
        // that arrives before the removal takes effect.
        searchToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!toolbarReady) {
                    toolbarReady = true;
                    CustomSearchToolbar toolbar = (CustomSearchToolbar) getToolbar();
                    toolbar.setTitle(title);
                    toolbar.setCloseIcon(getUnreadCounterView());
                    toolbar.setTransitionListener(animatorListener);
                    toolbar.setNewActionClickListener(closeClickListener);
                    toolbar.expandSearch(useOpenAnimation);
                    fadeInTabs();
                    ViewHelper.removeOnGlobalLayoutListener(searchToolbar, this);
                }
            }
        });
        // When results already exist, resuming reruns the search so actions done elsewhere show up
        // in the list.
        if (searchAdapter != null) {
            onMailActionCompleted();
        }
    }

    private void fadeInTabs() {
        // Alpha is reset to 0 first, so the fade always starts from invisible.
        tabLayout.setAlpha(0);
        tabLayout.animate().alpha(1).start();
    }

    private Animator.AnimatorListener animatorListener = new AnimationEndListener();

    private class AnimationEndListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The end of each toolbar transition reported here asks the host to close the screen,
            // if callbacks is set.
            if (callbacks != null) {
                callbacks.onCloseRequested();
            }

        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In edit mode the close button clears the selection; otherwise it behaves like back.
            if (isEditMode()) {
                getSearchAdapter().deselectAll();
            } else {
                isBackHandled();
            }
        }
    };

    @Override
    public boolean isBackHandled() {
        // Without the open animation the host closes the screen at once. Otherwise the search
        // collapses and the tabs fade out, and the close request comes from AnimationEndListener.
        // The method always returns true.
        if (!useOpenAnimation) {
            callbacks.onCloseRequested();
        } else if (!searchClosing) {
            searchClosing = true;
            getToolbar().setTitle(title);
            CustomSearchToolbar searchToolbar = (CustomSearchToolbar) getToolbar();
            searchToolbar.collapseSearch(useOpenAnimation);
            tabLayout.animate().alpha(0).start();
        }
        return true;
    }

    private void setDarkScreenVisible(boolean isShow) {
        rootView.findViewById(R.id.dark_search_screen).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMailActionCompleted() {
        hideKeyboard();
        // Reloads from the start with 60 more than currently loaded; with 40 results shown, for
        // example, it asks for 100.
        onSearch(searchQuery, searchAdapter.getItemCount() + 60);
    }

    private void buildSearchIndex() {
        // searchSuggestions must be non-null; setupSuggestions is only reached after that check.
        // Each key is the display name, the email, and their normalized forms joined together,
        // then lowercased.
        for (FilterData suggestion : searchSuggestions) {
            suggestion.setSearchKey(new StringBuilder(suggestion.getDisplayName()).append(suggestion.getEmailAddress())
                    .append(TextNormalizer.getInstance().normalize(suggestion.getDisplayName())).append(TextNormalizer.getInstance().normalize(suggestion.getEmailAddress())).toString().toLowerCase());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start, before any results exist, is logged as a search view; later starts are
        // logged as results views.
        if (searchAdapter == null) {
            Flurry.logSearchView();
        } else {
            Flurry.logSearchResultsView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void searchIfTextEntered() {
        if (hasSearchText()) {
            applySearch();
        }
    }

    private void applySearch() {
        // Focus is cleared and the overlay hidden before the query is rebuilt from the current tab
        // and text and the list is initialized.
        getSearchView().clearFocus();
        setDarkScreenVisible(false);
        searchQuery = buildQuery();
        initializeList();
    }

    private SearchMode getSearchMode() {
        // The selected tab position is a SearchType ordinal.
        return SearchType.values()[tabAdapter.getSelectedPosition()].searchMode;
    }

    private MailboxSearch buildQuery() {
        return getSearchMode().createSearch(getSearchView().getText().toString());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the enum name so restoreState can parse it back with valueOf.
        outState.putSerializable("extra_search_query", searchQuery);
        outState.putString("extra_search_type", SearchType.values()[tabAdapter.getSelectedPosition()].toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setupAdapter() {
        // The refresh indicator shows until onSearchResult hides it. The activity must implement
        // AccessibilityErrorDelegate, or the cast throws.
        showRefreshing();
        searchAdapter = new SearchMailMessagesAdapter(this, getActivity(), new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null));
        messagesAdapter = new EndlessSearchAdapter(getActivity(), searchAdapter, searchQuery, false, 0, this);
        getRecyclerView().setAdapter(messagesAdapter);
        searchAdapter.setItemClickListener(this);
        searchAdapter.setMailbox(this);
    }

    @Override
    protected void loadMessages(int offset) {
        // Rebuilds the query from the box and asks for as many results as are shown, from offset 0
        // through the three-argument RefreshSearchResult.
        searchQuery = buildQuery();
        onSearch(searchQuery, searchAdapter.getItemCount());
    }

    private void onSearchResult(SearchCmd cmd) {
        // More exist when the server count exceeds the messages returned; 250 found with 60
        // returned, for example, keeps endless loading on.
        boolean hasMore = cmd.getLoadedCount() > cmd.getMessages().size();
        messagesAdapter.setLoadingEnabled(hasMore);
        if (hasMore) {
            getSwipeRefresh().setEnabled(true);
        }
        hideRefreshing();
        searchAdapter.setMessages(cmd.getMessages());
        Flurry.logSearchResultsView();
    }

    @Override
    protected void setEditModeActive(boolean activate) {
        super.setEditModeActive(activate);
        updateToolbarMenu();
    }

    private void updateToolbarMenu() {
        // The menu is cleared on every switch: edit mode gets the edit menu, and otherwise only
        // the search navigation icon is set.
        getToolbar().getMenu().clear();
        if (isEditMode()) {
            getToolbar().inflateMenu(R.menu.mails_edit_mode);
        } else {
            getToolbar().setNavigationIcon(R.drawable.ic_action_search);
        }
    }

    public MailboxSearch getSearchQuery() {
        return searchQuery;
    }

    private void setupSuggestions() {
        // The search index must be built before the adapter uses the people list. Two sections
        // follow, people first and then letters.
        buildSearchIndex();
        SuggestionsAdapter suggestionsAdapter = new SuggestionsAdapter(getActivity(), searchSuggestions, getDataManager().getMailboxContext());
        suggestionsAdapter.addSection(new MailItemAnimator.Section2(getResources().getString(R.string.search_suggestions_people), new SuggestPersonAdapter(getActivity(), searchSuggestions)));
        suggestionsAdapter.addSection(new MailItemAnimator.Section2(getResources().getString(R.string.search_suggestions_in_letters), new LettersSuggestionsAdapter(getActivity())));
        getSearchView().setAdapter(suggestionsAdapter);
    }

    @Override
    public void onSearch(MailboxSearch searchQuery, int limit) {
        // The offset is always 0; only the limit varies between callers.
        sendEvent(new RefreshSearchResult(this, searchQuery, limit));
    }

    @Override
    protected Drawable getNavigationIcon() {
        return getResources().getDrawable(R.drawable.ic_action_up_normal);
    }

    private class DismissTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            setDarkScreenVisible(false);
            return false;
        }
    }

    private class TabColorProvider implements SlidingTabLayout.TabColorizer {
        @Override
        public int getIndicatorColor(int position) {
            return getActivity().getResources().getColor(R.color.contrast_primary);
        }

        @Override
        public int getDividerColor(int position) {
            // A divider color of 0 is returned for every position.
            return 0;
        }
    }

    /**
     * Keeps the selected tab position for the strip. Selecting a tab notifies pageChangeListener
     * and then searches if the box has text, so setOnPageChangeListener must have been called
     * before the first selection.
     */
    private class SearchTabAdapter implements SlidingTabLayout.TabProvider {

        private ViewPager.OnPageChangeListener pageChangeListener;
        private int selectedPosition;

        @Override
        public int getCount() {
            return SearchType.values().length;
        }

        @Override
        public String getPageTitle(int position) {
            return getActivity().getString(SearchType.values()[position].titleRes);
        }

        @Override
        public void setSelectedPosition(int position) {
            selectedPosition = position;
            pageChangeListener.onPageSelected(selectedPosition);
            searchIfTextEntered();
        }

        @Override
        public int getSelectedPosition() {
            return selectedPosition;
        }

        @Override
        public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
            pageChangeListener = listener;
        }
    }

    interface SearchTextFormatter {

        String format(MailboxSearch query);

    }

    /**
     * Each mode turns the box text into a search on one field and reads that same field back out
     * of a query for display.
     */
    interface SearchMode extends SearchTextFormatter, Serializable {
        MailboxSearch createSearch(String text);

    }

    private static class TextSearchMode implements SearchMode {

        @Override
        public MailboxSearch createSearch(String text) {
            return MailboxSearch.forText(text);
        }

        @Override
        public String format(MailboxSearch query) {
            return query.getSearchText();
        }
    }

    private static class FromSearchMode implements SearchMode {

        @Override
        public MailboxSearch createSearch(String text) {
            return MailboxSearch.forSender(text);
        }

        @Override
        public String format(MailboxSearch query) {
            return query.getFrom();
        }
    }

    private static class ToSearchMode implements SearchMode {

        @Override
        public MailboxSearch createSearch(String text) {
            return MailboxSearch.forRecipient(text);
        }

        @Override
        public String format(MailboxSearch query) {
            return query.getTo();
        }
    }

    private static class SubjectSearchMode implements SearchMode {

        @Override
        public MailboxSearch createSearch(String text) {
            return MailboxSearch.forSubject(text);
        }

        @Override
        public String format(MailboxSearch query) {
            return query.getSubject();
        }
    }

    /**
     * Declaration order fixes the tab order and the ordinals used as tab positions; TEXT is the
     * default when no type is stored.
     */
    public enum SearchType {
        FROM(new FromSearchMode(), R.string.tab_from),
        TO(new ToSearchMode(), R.string.tab_to),
        SUBJECT(new SubjectSearchMode(), R.string.tab_subject),
        TEXT(new TextSearchMode(), R.string.tab_all);

        private final SearchMode searchMode;
        private final int titleRes;

        private SearchType(SearchMode searchMode, int titleRes) {
            this.searchMode = searchMode;
            this.titleRes = titleRes;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Picking a person suggestion switches to the FROM tab (ordinal 0), whose selection
            // runs the search; any other item searches directly.
            if (parent.getItemAtPosition(position) instanceof FilterData) {
                int index = Arrays.binarySearch(SearchType.values(), SearchType.FROM);
                tabAdapter.setSelectedPosition(index);

            } else {
                searchIfTextEntered();
            }
            hideKeyboard();
        }
    }

    /**
     * Event that runs a mail search with a fixed query, offset and limit, and routes the finished
     * command to the fragment's onSearchResult.
     */
    public static class RefreshSearchResult<T extends MailsAbstractFragment> extends FragmentAccessEvent {

        private final MailboxSearch search;
        private final int offset;
        private final int limit;

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            onSearchComplete((T) fragment, cmd);
        }

        protected RefreshSearchResult(T fragment, MailboxSearch searchQuery, int offset, int limit) {
            super(fragment);
            this.search = searchQuery;
            this.offset = offset;
            this.limit = limit;
        }

        protected RefreshSearchResult(T fragment, MailboxSearch searchQuery, int limit) {
            this(fragment, searchQuery, 0, limit);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The event itself is passed as the callback, so completion comes back through
            // onComplete.
            getDataManager().searchMailMessages(accessCallBackHolder, search, getOffset(), getLimit(), this);
        }

        public void onSearchComplete(T fragment, AbstractCommand cmd) {
            ((SearchMailsFragment) getFragment()).onSearchResult((SearchCmd) cmd);
        }

        protected final int getOffset() {
            return offset;
        }

        protected final int getLimit() {
            return limit;
        }

        @Override
        public boolean onCancelled() {
            // Always returns false.
            return false;
        }
    }

    /**
     * Event that fetches people suggestions and hands the finished command to onSuggestionsLoaded.
     */
    private static class SuggestionsAccessEvent extends FragmentAccessEvent {

        @Override
        public void onComplete(Fragment fragment, AbstractCommand cmd) {
            onSuggestionsComplete((SearchMailsFragment) fragment, cmd);
        }

        protected SuggestionsAccessEvent(SearchMailsFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The event itself is the callback, so the result returns through onComplete.
            getDataManager().getSearchSuggestion(accessCallBackHolder, this);
        }

        public void onSuggestionsComplete(SearchMailsFragment fragment, AbstractCommand cmd) {
            ((SearchMailsFragment) getFragment()).onSuggestionsLoaded((SearchPeopleFlowCommand) cmd);
        }
    }
}
