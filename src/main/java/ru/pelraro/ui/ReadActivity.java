/*
 * Hosts a swipeable pager of mail messages: subclasses supply the adapter and the title, and
 * onCreate wires the bottom action bar, the pager and then the adapter, built from the header info
 * in the launching intent. Page changes go through onPageSelected, which logs the move, marks the
 * shown message read, moves the adapter's current header and refreshes the bottom bar and menu.
 * Adapter data changes come back through adapterObserver into syncPage, which moves the pager to
 * the adapter's position. The viewMode field links the two paths: button and internal moves set it
 * before calling setCurrentItem, and onPageSelected reads it and then resets it to SWIPE.
 * Bottom-bar actions open dialogs with request codes whose results return through onDialogResult,
 * and a swipe hint is driven by two counters in the default shared preferences.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.b_2;

import ru.pelraro.MailApplication;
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
import ru.pelraro.fragments.adapter.EndlessViewPagerAdapter;
import ru.pelraro.fragments.mailbox.ContactInfoFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.email.EmailAddressParser;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.print.MailMessagePrinter;

@Log.LogConfig(level = Log.Level.D, tag = "ReadActivity")
public abstract class ReadActivity<T extends EndlessViewPagerAdapter<?>> extends BaseMailActivity implements ViewPager.OnPageChangeListener, ContactListener
{
	private static final Log LOG = Log.forClass(ReadActivity.class);

	/**
	 * Taken from the application in onCreate before setupBottomBar, which already needs it to
	 * decide between the archive and delete actions.
	 */
	protected CommonDataManager dataManager;
    protected SimpleAccessor accessor;
	private ViewPager viewPager;
    private T adapter;
	private BottomBar bottomBar;
	/**
	 * Set on the first failed load only, so onMessageLoadFailed shows the tutorial at most once
	 * per activity.
	 */
	private boolean isDataLoaded;
	// Held while the printer's WebView loads the page, which nothing else keeps.
	private MailMessagePrinter printer;
    /**
     * True when the selected page index is at or past the adapter's header count, i.e. a trailing
     * page after the loaded headers; syncPage reads it to move the header forward.
     */
    private boolean isLastPage = false;
    /**
     * Records what caused the next page change so onPageSelected can log it and pick the tutorial
     * behaviour; it starts and is reset to SWIPE.
     */
    private ViewMode viewMode = ViewMode.SWIPE;
	/**
	 * Registered on each new adapter, so any change in its data re-aligns the pager with the
	 * adapter's position and refreshes the bottom bar and menu.
	 */
	private final DataSetObserver adapterObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
            syncPage();
            updateBottomBar();
		}
	};
    /**
     * Last selected page index; isForward compares the new position against it, so it must be
     * updated only after logging.
     */
    private int currentPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_activity);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		dataManager = ((MailApplication) getApplicationContext()).getDataManager();
		accessor = getAccessor();
        bottomBar = (BottomBar) findViewById(R.id.bottom_bar);
		// Runs before the pager exists; it reads the launch header's folder from the intent and
		// the data manager, both already available here.
		setupBottomBar();
		handleIntentAction();
		b_2.a(this, ((MailApplication) getApplicationContext()).getCrashListener());
		processIntent();
        setupTitle();
        // The pager must exist before refreshAdapter, which calls viewPager.setAdapter on it.
        setupViewPager();
        refreshAdapter();
	}

    private void setupViewPager() {
        viewPager = (ViewPager)findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(this);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_page_margin));
        // Keeps one page on each side of the current one alive, so neighbouring messages load
        // ahead of a swipe.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setPageMarginDrawable(R.color.view_pager_page_margin_drawable);
    }

    protected abstract void setupTitle();

	/**
	 * Detaches the old adapter's observer before reloading it so its notifications stop moving the
	 * pager, then builds a new adapter from the launch header, attaches it and fires the observer
	 * once by hand so the pager position and bottom bar match at once.
	 */
	public void refreshAdapter()
	{
        if(adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
            adapter.reloadAdapter();
        }
        adapter = createAdapter(getHeaderInfo());
		adapter.onHeadersChanged();
        adapter.registerDataSetObserver(adapterObserver);
        viewPager.setAdapter(adapter);
		adapterObserver.onChanged();
	}

	@Override
    protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
        if(adapter != null) {
            adapter.reloadAdapter();
        }
	}

	@Override
	public void onContactSelected(ContactInfoFragment.ContactInfo contactInfo)
	{
		Intent contactIntent = new Intent(this, ContactActivity.class);
		contactIntent.putExtra("contactInfo", contactInfo);
		startActivity(contactIntent);
	}

	/**
	 * Called on every refreshAdapter with the header from the intent, not with the header
	 * currently shown.
	 */
	protected abstract T createAdapter(MailViewFragment.HeaderInfo<?> headerInfo);

	@SuppressWarnings("unchecked")
	protected MailViewFragment.HeaderInfo<?> getHeaderInfo()
	{
		// Read afresh from the intent each time, so it stays the header the activity was opened
		// with even after paging.
		return (MailViewFragment.HeaderInfo) getIntent().getSerializableExtra("extra_mail_header_info");
	}

	/**
	 * Logs only the two push actions, compared against string resources; any other action logs
	 * nothing.
	 */
	private void handleIntentAction()
	{
		Intent startedFrom = getIntent();
		if (startedFrom != null)
		{
			Intent intent = getIntent();

			if (getString(R.string.action_show_push_message).equals(intent.getAction()))
			{
				Flurry.logOpenFromPush();
			}
			else if (getString(R.string.action_show_push_message_in_folder).equals(intent.getAction()))
			{
				Flurry.logOpenFromPushInFolder();
			}
		}
	}

	/**
	 * Looks up the data manager's current folder, which can differ from the folder of the shown
	 * message returned by getFolderId.
	 */
	protected MailBoxFolder getFolder()
	{
		return dataManager.getFolder(new AccessCallBackHolder(this, null), dataManager.getCurrentFolderId());
	}

	@Override
	public void onBackPressed()
	{
		if (bottomBar.isOverflowShowing())
		{
			bottomBar.dismissOverflow();
		}
		else
		{
			super.onBackPressed();
			if (isPushIntent(this, getIntent()))
			{
				Intent intent = new Intent(this, SlideStackActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onFolderAccessCancelled(MailBoxFolder folder)
	{
		// Resets the current folder to incoming before leaving, whether or not the activity was
		// opened from a push.
		getDataManager().setFolderId(MailBoxFolder.FOLDER_ID_INCOMING);

		if (isPushIntent(this, getIntent()))
		{
			Intent intent = new Intent(this, SlideStackActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		}
		finish();
	}

	public String getMessageId()
	{
		// Comes from the adapter's current header, which onPageSelected keeps in step with the
		// shown page.
		return adapter.getHeaderInfo().getMessageId();
	}

	protected MailViewFragment getCurrentFragment()
	{
        // Finds the fragment by the tag the adapter builds from the pager id and the item id;
        // returns null when there is no adapter, the current item is out of range, or the fragment
        // is not yet added or is not a MailViewFragment.
        MailViewFragment result = null;
        if (adapter != null && viewPager.getCurrentItem() < adapter.getCount())
        {
            String mailTag = adapter.makeFragmentTag(viewPager.getId(), adapter.getItemId(viewPager.getCurrentItem()));
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentByTag(mailTag);
            if (fragment instanceof MailViewFragment)
            {
                result = (MailViewFragment)fragment;
            }
        }
        return result;
	}

	protected long getFolderId(){
		return adapter.getHeaderInfo().getFolderId();
	}

	public void setActionTitle(String text){
		getSupportActionBar().setTitle(text);
    }

    private boolean isArchiveAction()
    {
        return getDataManager().needArchiveAction();
    }

	public void updateBottomBar()
	{
		// The bar is enabled only once the current page has content; invalidateOptionsMenu makes
		// onPrepareOptionsMenu re-evaluate previous and next.
		bottomBar.setEnabled(hasCurrentContent());
		invalidateOptionsMenu();
	}

    private boolean hasCurrentContent()
	{
        MailViewFragment fragment = getCurrentFragment();
        return fragment != null && fragment.getContent() != null;
	}

	private void printMessage()
	{
		Flurry.logPrintMessage();
		MailMessageContent content = getCurrentFragment().getContent();

		// Each print replaces the printer held in the field.
		printer = new MailMessagePrinter(this, content);
		printer.printMessage();
	}

	/**
	 * Builds the overflow: Print when printing is supported and, only for a Google account with an
	 * All Mail folder, whichever of Delete or Archive setupBottomBar did not put on the main bar.
	 * Example: with the archive action on, the main bar gets Archive and the overflow gets Print
	 * and Delete.
	 */
	private List<BottomBar.BottomBarItem> buildBottomBarItems()
	{
		List<BottomBar.BottomBarItem> items = new ArrayList<BottomBar.BottomBarItem>();
		if (MailMessagePrinter.supportsPrint())
		{
			items.add(new PrintItem());
		}

		if (!getDataManager().isCurrentGoogleAccount() || !getDataManager().hasAllMailFolder())
		{
			return items;
		}
		else if (isArchiveAction())
		{
			items.add(new DeleteItem());
		}
		else
		{
			items.add(new ArchiveItem());
		}
		return items;
	}

	private void showDeleteDialog()
	{
		// Outside trash the message goes to the bin with request code 4; inside trash a
		// confirmation dialog with code 5 is shown instead.
		if (getFolderId() != MailBoxFolder.FOLDER_ID_TRASH)
		{
			RepeatableDialogFragment dialog = MoveToBinDialog.create(getMessageId());
			dialog.setRequestCode(4);
			// commitAllowingStateLoss lets the dialog be added even after the activity state is
			// saved, at the cost of the dialog not being restored.
			getSupportFragmentManager().beginTransaction().add(dialog, "MoveTrash").commitAllowingStateLoss();
		}
		else
		{
			RepeatableDialogFragment dialog = MoveToTrashConfirmDialog.newInstance(getMessageId());
			dialog.setRequestCode(5);
			getSupportFragmentManager().beginTransaction().add(dialog, "MoveFromTrash").commitAllowingStateLoss();
		}
	}

	private void showSpamDialog()
	{
		MarkSpamDialog markSpamDialog = MarkSpamDialog.create(getMessageId());
		markSpamDialog.setRequestCode(2);
		getSupportFragmentManager().beginTransaction().add(markSpamDialog, "MarkSpam").commitAllowingStateLoss();
	}

	private void showNotSpamDialog()
	{
		RepeatableDialogFragment markNoSpamDialog = MarkNoSpamDialog.newInstance(getMessageId());
		markNoSpamDialog.setRequestCode(3);
		getSupportFragmentManager().beginTransaction().add(markNoSpamDialog, "MarkNoSpam").commitAllowingStateLoss();
	}

	private void showArchiveDialog()
	{
		// Moves into the All Mail folder; code 96 matches the toast and the log case in
		// onDialogResult(int, Intent).
		BaseMailDialog dialog = MoveMailDialog.newInstance(MailBoxFolder.FOLDER_ID_ALL_MAIL, getMessageId());
		dialog.setRequestCode(96);
		getSupportFragmentManager().beginTransaction().add(dialog, "MoveCompleteDialog").commitAllowingStateLoss();
	}

	/**
	 * Code 6 is the reply chooser and is handled here. Other OK results go to onDialogResult(int,
	 * Intent) only when BitUtils.hasOnlyHighNibbleBits(requestCode) is true. A cancelled chooser still
	 * counts as a view.
	 */
	@Override
	public void onDialogResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == 6)
			{
                // The chooser returns the picked item under "extra_item_click_action", which
                // handleReplyAction compares by identity.
                ChoiceDialog.ChoiceItem action = (ChoiceDialog.ChoiceItem) data.getSerializableExtra("extra_item_click_action");
				handleReplyAction(action);
			}
			else if (BitUtils.hasOnlyHighNibbleBits(requestCode))
			{
				onDialogResult(requestCode, data);
			}
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			if (requestCode == 6)
			{
				Flurry.logMessageViewed();
			}
		}
	}

    /**
     * Uses the adapter's position, while hasNext uses the pager's item against the page count.
     * Example: with 5 pages and the pager on item 4, hasNext is false; an adapter position of 0 or
     * -1 makes hasPrevious false.
     */
    protected boolean hasPrevious()
    {
        return adapter.getCurrentPosition() > 0;
    }

    protected boolean hasNext()
    {
        return viewPager.getCurrentItem() < adapter.getCount() - 1;
    }

	/**
	 * Logs the action, then toasts for archive only; subclasses extend this to decide what to show
	 * next.
	 */
	protected void onDialogResult(int requestCode, Intent data)
	{
		logDialogAction(requestCode, data);
		if (requestCode == 96){
            Toast.makeText(this, R.string.message_archived, Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * Maps the multiples of 16 from 16 to 96 onto analytics events; any other code throws
	 * IllegalArgumentException, so a new code reaching here needs its own case.
	 */
	private void logDialogAction(int requestCode, Intent data)
	{
		switch (requestCode)
		{
			case 16:
				Flurry.logMessageMovedToFolder();
				break;
			case 32:
				Flurry.logMarkedAsSpam();
				break;
			case 48:
				Flurry.logMarkedAsNotSpam();
				break;
			case 64:
				Flurry.logMessageMovedToTrash();
				break;
            case 80:
				Flurry.logMessageDeleted();
				break;
            case 96:
				Flurry.logMessageArchived();
				break;
			default:
				throw new IllegalArgumentException("unknown request code");
		}
	}

	/**
	 * Reply to sender from either enum becomes a reply with reply_all false, forward becomes a
	 * forward action, and reply to all adds reply_all true and the current folder id. The intent
	 * names no component, so it is resolved by its action and the default category.
	 */
	private void handleReplyAction(ChoiceDialog.ChoiceItem item)
	{
		Intent intent = new Intent().addCategory(Intent.CATEGORY_DEFAULT);
        if (item == ReplyAllActions.REPLY_ALL_TO_SENDER
                || item == ReplayActions.REPLY_ALL_TO_SENDER)
        {
            intent.putExtra("flurry_on_create", "Message_Action_Reply");
			intent.setAction(getString(R.string.action_reply));
			intent.putExtra("reply_all", false);
        }
        else if (item == ReplyAllActions.ACTION_MOVE_FORVARD
				|| item == ReplayActions.ACTION_MOVE_FORVARD)
		{
			intent.putExtra("flurry_on_create", "Message_Action_Forward");
			intent.setAction(getString(R.string.action_forward));
		}
        else if (item == ReplyAllActions.REPLY_ALL_TO_ALL)
		{
            intent.putExtra("flurry_on_create", "Message_Action_ReplyAll");
			intent.setAction(getString(R.string.action_reply));
			intent.putExtra("reply_all", true);
            intent.putExtra("previous_folder", getFolder().getId());
		}

		// The new-mail parameters carry the current message id and the header of the fragment
		// currently shown.
		intent.putExtra("extra_new_mail_params", new NewMailParameters.Builder().setMessageId(getMessageId()).setHeaderInfo(getCurrentFragment().getHeaderInfo()).build());
		startActivity(intent);
	}

	/**
	 * Choices offered when the message has two or more To and CC addresses; ReplayActions is the
	 * same set without reply to all.
	 */
	public enum ReplyAllActions implements ChoiceDialog.ChoiceItem
	{
		REPLY_ALL_TO_SENDER(R.string.mailbox_reply_all_to_sender, R.string.tag_reply_to_sender),
        REPLY_ALL_TO_ALL(R.string.mailbox_reply_all_to_all, R.string.tag_reply_to_all),
		ACTION_MOVE_FORVARD(R.string.mailbox_mailmessage_action_move_forvard, R.string.tag_forward);

		int titleRes;
		int tagRes;

		ReplyAllActions(int titleRes, int tagRes)
		{
			this.titleRes = titleRes;
			this.tagRes = tagRes;
		}

		@Override
		public String getTitle(Context context)
		{
			return context.getResources().getString(titleRes);
		}

		@Override
		public String getTag(Context context)
		{
			return context.getResources().getString(tagRes);
		}

        @Override
        public int getIconResId()
        {
            // Zero means the choice has no icon.
            return 0;
        }
	}

    public enum ReplayActions implements ChoiceDialog.ChoiceItem
    {
		REPLY_ALL_TO_SENDER(R.string.mailbox_reply_all_to_sender, R.string.tag_reply_to_sender),
		ACTION_MOVE_FORVARD(R.string.mailbox_mailmessage_action_move_forvard, R.string.tag_forward);

        int titleRes;
        int tagRes;
        ReplayActions(int titleRes, int tagRes)
        {
            this.titleRes = titleRes;
            this.tagRes = tagRes;
        }
        @Override
        public String getTitle(Context context)
        {
            return context.getResources().getString(titleRes);
        }

        @Override
        public String getTag(Context context)
        {
            return context.getResources().getString(tagRes);
        }

        @Override
        public int getIconResId()
        {
            return 0;
        }
    }

	private boolean isTutorialNeeded()
	{
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		int swipeCount = defaultSharedPreferences.getInt("swipe_count", 0);
		int tutorialCount = defaultSharedPreferences.getInt("read_tutorial_count", 0);
		// the hint is shown until the user has swiped twice or seen it ten times
		return swipeCount < 2 && tutorialCount < 10;
	}

	/**
	 * Animates the left arrow only when a previous page exists and the right arrow only when a
	 * next one does, and counts a showing only if at least one arrow played. Example: a single
	 * message shows nothing and leaves read_tutorial_count unchanged.
	 */
	private void showTutorial()
	{
		if (isTutorialNeeded())
		{
            if (hasPrevious())
            {
                startTutorialAnimation(findViewById(R.id.tutorial_left));
            }
            if (hasNext())
            {
                startTutorialAnimation(findViewById(R.id.tutorial_right));
            }
            if (hasPrevious() || hasNext()) {
                incrementTutorialCount();
            }
		}
	}

	/**
	 * A swipe counts toward swipe_count, which ends the hints after two; a button move replays the
	 * hint; INTERNAL moves do neither.
	 */
	private void showTutorialForMode()
	{
		if (viewMode == ViewMode.SWIPE)
		{
			incrementSwipeCount();
		}
		else if (viewMode == ViewMode.BUTTON)
		{
			showTutorial();
		}
	}

    private void startTutorialAnimation(View view)
	{
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.read_tutorial_anim);
		animation.setAnimationListener(new ToggleVisibilityListener(view));
        view.startAnimation(animation);
    }

	/**
	 * Keeps the hint view visible only while its animation runs.
	 */
	private static class ToggleVisibilityListener implements Animation.AnimationListener
	{
		private View view;

		private ToggleVisibilityListener(View view)
		{
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation)
		{
			view.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			view.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}
	}

	/**
	 * Read, increment and write back with apply, so the stored value is written asynchronously.
	 */
	private void incrementTutorialCount()
	{
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		int count = defaultSharedPreferences.getInt("read_tutorial_count", 0);
		defaultSharedPreferences.edit().putInt("read_tutorial_count", ++count).apply();
	}

	private void incrementSwipeCount()
	{
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		int count = defaultSharedPreferences.getInt("swipe_count", 0);
		defaultSharedPreferences.edit().putInt("swipe_count", ++count).apply();
	}

	/**
	 * Clears the shown count only when the user has never swiped. Example: swipe_count 1 leaves
	 * read_tutorial_count as it is.
	 */
	public static void resetTutorial(Context context)
	{
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		int swipeCount = defaultSharedPreferences.getInt("swipe_count", 0);
		if (swipeCount == 0)
		{
			defaultSharedPreferences.edit().putInt("read_tutorial_count", 0).apply();
		}
	}

	@Override
	public void onMessageLoaded(String messageId)
	{
		// Loads for other messages, such as neighbours preloaded by the pager, are ignored here.
		if (getMessageId().equals(messageId))
		{
            Flurry.logMessageViewed();
            MailViewFragment fragment = getCurrentFragment();
            // Marking read and the hint wait for content; the bottom bar is refreshed either way.
            if(fragment != null && fragment.getContent() != null){
                fragment.markReadIfNeeded();
                showTutorial();
            }
            updateBottomBar();
		}
	}

	@Override
	public void onMessageLoadFailed(String messageId)
	{
		if (!isDataLoaded)
		{
			showTutorial();
			isDataLoaded = true;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	/**
	 * Order matters: logPageChange reads the old currentPosition and the current viewMode before
	 * both are overwritten, and showTutorialForMode reads viewMode before it is reset to SWIPE.
	 */
	@Override
	public void onPageSelected(int position)
	{
        logPageChange(position);
        currentPosition = position;
        markCurrentRead();
        clearCurrentNotification();
        // Positions below the header count map to a header, which becomes the adapter's current
        // one only when its message id differs; any other position is the trailing page.
        if(position < adapter.getHeadersCount()) {
            if (!adapter.getHeaderInfoAt(position).getMessageId().equals(adapter.getHeaderInfo().getMessageId())) {
                adapter.setHeaderInfo(adapter.getHeaderInfoAt(position));
            }
            isLastPage = false;
        } else {
            isLastPage = true;
        }
		updateBottomBar();
		showTutorialForMode();
		viewMode = ViewMode.SWIPE;
	}

    private void logPageChange(int position) {
        if (viewMode == ViewMode.SWIPE) {
            logSwipe(position);
        } else {
            logButton(position);
        }
    }

    private void logButton(int position) {
        if(isForward(position)){
            Flurry.logButtonForward();
        } else {
            Flurry.logButtonBackward();
        }
    }

    /**
     * Compares with the previous page. Example: from 3, moving to 4 is forward; moving to 2, or
     * staying at 3, counts as backward.
     */
    private boolean isForward(int position) {
        return position - currentPosition > 0;
    }

    private void logSwipe(int position) {
        if (isForward(position)) {
            Flurry.logSwipeForward();
        } else {
            Flurry.logSwipeBackward();
        }
    }

    /**
     * Only loaded content is marked read; otherwise onMessageLoaded does it when the message
     * arrives.
     */
    protected void markCurrentRead() {
        if(getCurrentFragment() != null && getCurrentFragment().getContent() != null){
            Flurry.logMessageViewed();
            getCurrentFragment().markReadIfNeeded();
        }
    }

    protected void clearCurrentNotification() {
        if(getCurrentFragment() != null){
            getCurrentFragment().clearNotificationIfOpen();
        }
    }

    @Override
	public void onPageScrollStateChanged(int state)
	{
	}

	public T getAdapter()
	{
		return adapter;
	}

    /**
     * An adapter position of -1 jumps to the last page without animation. Otherwise, if the pager
     * differs from the adapter, a trailing page first moves the header one forward when one exists
     * (page 4 with 7 headers moves to header 5), and the pager then goes to the position read
     * again. INTERNAL is not SWIPE, so the resulting onPageSelected logs through the button events
     * and shows no tutorial.
     */
    public void syncPage() {
        int page = adapter.getCurrentPosition();
        if(page == -1) {
            viewMode = ViewMode.INTERNAL;
            viewPager.setCurrentItem(adapter.getCount()-1, false);
        } else if (viewPager.getCurrentItem() != page){
            if(isLastPage && page + 1 < adapter.getHeadersCount()) {
                adapter.setHeaderInfo(adapter.getHeaderInfoAt(page+1));
            }
            viewMode = ViewMode.INTERNAL;
            viewPager.setCurrentItem(adapter.getCurrentPosition(), false);
        }
    }

	/**
	 * Reply and move are always present; the spam toggle is left out for Sent and Drafts and
	 * becomes Not spam in the Spam folder. The choice uses the launch header's folder and is not
	 * rebuilt when paging.
	 */
	private void setupBottomBar()
	{
		bottomBar.addItem(R.drawable.ic_action_reply, new ReplyClickListener());
		bottomBar.addItem(R.drawable.ic_action_move, new MoveClickListener());
		long headerInfoId = getHeaderInfo().getFolderId();
		if (headerInfoId != MailBoxFolder.FOLDER_ID_SENT && headerInfoId != MailBoxFolder.FOLDER_ID_DRAFTS)
		{
			if (headerInfoId == MailBoxFolder.FOLDER_ID_SPAM)
			{
				bottomBar.addItem(R.drawable.ic_action_unspam, new NotSpamClickListener());
			}
			else
			{
				bottomBar.addItem(R.drawable.ic_action_spam, new SpamClickListener());
			}
		}
        if (isArchiveAction())
        {
            bottomBar.addItem(R.drawable.ic_action_archive, new ArchiveItem());
        }
        else
        {
            bottomBar.addItem(R.drawable.ic_action_delete, new DeleteItem());
        }
		List<BottomBar.BottomBarItem> overflowItems = buildBottomBarItems();
		if (!overflowItems.isEmpty())
		{
			bottomBar.setOverflowItems(overflowItems);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.read_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.findItem(R.id.action_prev).setEnabled(hasPrevious());
		menu.findItem(R.id.action_next).setEnabled(hasNext());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Unhandled items return false without calling super.
		boolean handled = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_prev:
				moveToPrevious();
				break;
			case R.id.action_next:
				moveToNext();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	private void moveToPrevious()
	{
		if (hasPrevious())
		{
			// Set before setCurrentItem so the onPageSelected it triggers logs a button move and
			// replays the hint.
			viewMode = ViewMode.BUTTON;
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
		}
	}

	private void moveToNext()
	{
		if (hasNext())
		{
			viewMode = ViewMode.BUTTON;
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
		}
	}

	private final class ArchiveItem extends BottomBar.BottomBarItem
	{
		public ArchiveItem(){
			super(R.string.archive, R.string.tag_archive);
		}

		@Override
		public void onClick(View bottomBarView)
		{
			showArchiveDialog();
		}
	}

	private final class PrintItem extends BottomBar.BottomBarItem
	{
		public PrintItem()
		{
			super(R.string.print, R.string.tag_print);
		}

		@Override
		public void onClick(View v)
		{
			printMessage();
		}
	}

	private final class SpamClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			showSpamDialog();
		}
	}

	private final class NotSpamClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			showNotSpamDialog();
		}
	}

	private final class DeleteItem extends BottomBar.BottomBarItem
	{
		public DeleteItem()
		{
			super(R.string.delete, R.string.tag_delete);
		}

		@Override
		public void onClick(View v)
		{
			showDeleteDialog();
		}
	}

	private final class ReplyClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			MailViewFragment fragment = getCurrentFragment();
            MailMessageContent content = fragment == null ? null : fragment.getContent();
			if (content == null)
			{
				return;
			}
			ChoiceDialog dialog;
			// Counts To and CC addresses together. Example: one To and one CC give 2, so reply to
			// all is offered.
			if (EmailAddressParser.parse(content.getTo()).length + EmailAddressParser.parse(content.getCC()).length >= 2)
			{
				dialog = ChoiceDialog.newInstance(R.string.select_action, ReplyAllActions.values());
			}
			else
			{
				dialog = ChoiceDialog.newInstance(R.string.select_action, ReplayActions.values());
			}
			dialog.setRequestCode(6);
			getSupportFragmentManager().beginTransaction().add(dialog, "Forward/Reply").commitAllowingStateLoss();
		}
	}

	private final class MoveClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
            MoveMailsDialog dialog = MoveMailsDialog.newInstance(R.string.action_move_to_folder, getFolderId(), getMessageId());
            dialog.setRequestCode(1);
			getSupportFragmentManager().beginTransaction().add(dialog, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
		}
	}

	/**
	 * SWIPE is a user drag and the default, BUTTON a previous or next menu move, INTERNAL a move
	 * made by syncPage.
	 */
	private enum ViewMode
	{
		SWIPE,
        BUTTON,
        INTERNAL

	}
}
