/*
 * Screen built on a MailSlideStackView whose pages come from FolderPagerAdapter; page 0 is cast to
 * the message list fragments and page 1 to FoldersFragment. It answers callbacks from those pages
 * for folder, profile and message selection, refresh, the avatars tutorial and the sign-up promo.
 * Navigation state is the slide stack's current position. The menu key and close requests toggle
 * between pages 0 and 1, and back moves one page back unless the current page consumes it. Banner
 * updates run only while the activity is resumed.
 */
package ru.pelraro.ui;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.my.mail.R;

import ru.pelraro.ctrl.dialogs.RateAppDialog;
import ru.pelraro.ctrl.dialogs.RateGoogleDialog;
import ru.pelraro.fragments.mailbox.FoldersFragment;
import ru.pelraro.fragments.mailbox.MailboxListFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.promo.MyComRegisterPromoDialog;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.tutorial.EditModeTutorial;
import ru.pelraro.fragments.view.EditModeTutorialView;
import ru.pelraro.fragments.view.FolderPagerAdapter;
import ru.pelraro.fragments.view.MailSlideStackView;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.log.Log;
import ru.pelraro.view.slide.SlideStackFragmentAdapter;
import ru.pelraro.view.slide.SlideStackView;

@Log.LogConfig(level = Log.Level.D, tag = "SlideStackActivity")
public class SlideStackActivity extends BaseMailActivity implements MyComRegisterPromoDialog.OnSignUpListener,
		ProfileSelectListener, RefreshListener, FolderSelectListener, MessageListener, AvatarsTutorialListener {

	private final static Log LOG = Log.forClass(SlideStackActivity.class);
	private MailSlideStackView slideStackView;
	private FolderPagerAdapter pagerAdapter;
    /**
     * Set in onResume and cleared in onPause; refresh skips banner work while it is false.
     */
    private boolean resumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On first launch only, the analytics calls are logged and the rating and promo dialogs
		// are added; after recreation the fragment manager restores those dialogs itself.
		if (savedInstanceState == null) {
			Flurry.logPartnerBuild(BaseSettingsActivity.getPartnerBuild(getApplicationContext()));
			Flurry.logAccountsConnected(getDataManager().getAccounts().size());
			getSupportFragmentManager().beginTransaction().add(new RateGoogleDialog(), "rate_the_google").commitAllowingStateLoss();
			RateAppDialog.newInstance(false).show(getFragmentManager(), "RateTheApp");
            MyComRegisterPromoDialog dialog = MyComRegisterPromoDialog.newInstance(isPushIntent(this, getIntent()));
			dialog.setRequestCode(43637);
			getSupportFragmentManager().beginTransaction().add(dialog, "mycom_register_promo_dialog").commitAllowingStateLoss();
		}
		
		// The layout, adapter and page listener are set up on every creation, including after
		// recreation.
		setContentView(R.layout.slide_stack);
		slideStackView = (MailSlideStackView) findViewById(R.id.slideStackView1);
        pagerAdapter = new FolderPagerAdapter(this, getSupportFragmentManager(), slideStackView);
        slideStackView.setAdapter(pagerAdapter);
		slideStackView.setOnPageChangeListener(new PageChangeListener());

        AnalyticsManager.initHockeyApp(this);
		processIntent();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        resumed = true;
        // refresh runs after resumed is set, so the banner icon is updated on each resume.
        refresh();
	}

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		processIntent();
	}

	@Override
	public void onFolderSelected(MailBoxFolder folder) {
        // Any open side page is closed before the data manager switches to the folder.
        returnToMessageList();
		getDataManager().setFolderId(folder.getId());
	}

	@Override
	public void refresh() {
        if (resumed) {
            updateBannerIcon(hasBannerSections());
        }
    }

    /**
     * Does nothing until the stack has children; otherwise page 0's fragment gets the banner icon
     * state.
     */
    private void updateBannerIcon(boolean show) {
        if (slideStackView != null && slideStackView.getChildCount() > 0) {
		    ((MailboxListFragment) pagerAdapter.instantiateItem(slideStackView, 0)).setBannerIconVisible(show);
        }
    }

	/**
	 * Returns false when the view is missing or empty; otherwise page 1 decides by whether it has
	 * sections.
	 */
	private boolean hasBannerSections() {
		return slideStackView != null && slideStackView.getChildCount() > 0
				&& ((FoldersFragment) pagerAdapter.instantiateItem(slideStackView, 1)).hasSections();
	}

    private void returnToMessageList() {
        // From position 1 or 2, a single showPrevious call is made; at 0 nothing changes.
        if (slideStackView.getCurrentPosition() == 1 || slideStackView.getCurrentPosition() == 2) {
            slideStackView.showPrevious(true);
        }
    }

	@Override
	public void onProfileSelected(MailboxProfile profile) {
		attachAccountEvent(new AccountSwitchEvent(this, profile));
	}

	@Override
	public void onBackPressed() {
		Object current = pagerAdapter.instantiateItem(slideStackView, slideStackView.getCurrentPosition());
		// The current page gets the back press first. If it is not a BackHandler or does not
		// consume it, the stack steps back one page, and only at page 0 does the default back
		// behaviour run.
		if (!(current instanceof BackHandler) || !((BackHandler) current).isBackHandled()) {
			if (slideStackView.getCurrentPosition() > 0) {
				slideStackView.showPrevious(true);
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;

		// A menu key release toggles the folder list and returns false; other keys go to the
		// default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			result = false;
			onCloseRequested();
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		slideStackView.setAdapter((SlideStackFragmentAdapter) null);
		pagerAdapter = null;
	}

	@Override
	public void onMessageSelected(MailMessage message) {
		openMessage(message);
	}

	@Override
	public void onCloseRequested() {
		toggleFolderList();
	}

	/**
	 * Toggles between pages 0 and 1: on 0 it opens the folders and reloads their banners; on 1 it
	 * goes back.
	 */
	private void toggleFolderList() {
		if (slideStackView.getCurrentPosition() == 0) {
			slideStackView.showNext(true);
            Flurry.logFolderListView();
			((FoldersFragment) pagerAdapter.instantiateItem(slideStackView, 1)).refreshBanners();
		}

		else if (slideStackView.getCurrentPosition() == 1) {
			slideStackView.showPrevious(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (slideStackView.getCurrentPosition() == 0) {
			Flurry.logMessageListView();
		} else if (slideStackView.getCurrentPosition() == 1) {
			Flurry.logFolderListView();
		}
	}

	@Override
	public void onFolderAccessCancelled(MailBoxFolder folder) {
		// Cancelling a folder other than incoming falls back to incoming. Cancelling incoming
		// itself moves to the next account, and the activity finishes when there is none.
		if (folder.getId() != MailBoxFolder.FOLDER_ID_INCOMING) {
			getDataManager().setFolderId(MailBoxFolder.FOLDER_ID_INCOMING);
		} else {
			// Try to login with next credentials
			switchToNextAccount();
		}
	}

	private void switchToNextAccount() {
		MailboxProfile nextProfile = ((DefaultDataManagerImpl) getDataManager()).getNextMailboxProfile();
		if (nextProfile != null) {
			// The current request is cancelled before the account changes.
			RequestArbitor.getInstance().cancelCurrent();
			getDataManager().setAccount(nextProfile);
		} else {
			finish();
		}
	}

	@Override
	public void onAvatarsTutorialRequested(EditModeTutorialView.AvatarsParams avatarsParams) {
		// Steps back page by page until position 0, then starts the tutorial with the avatar
		// parameters.
		while (slideStackView.getCurrentPosition() != 0) {
			slideStackView.showPrevious(true);
		}
		Intent intent = new Intent(this, EditModeTutorial.class);
		intent.putExtra("avatar_params", avatarsParams);
		startActivity(intent);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
    public void onSignUp() {
        Bundle options = new Bundle();
        options.putString("EMAIL_SERVICE_TYPE", "LOGIN_TO_MYCOM_DOMAIN");
        options.putBoolean("REGISTER_NEW_MYCOM_ACCOUNT", true);
        // Asks the platform AccountManager to add an account of type "com.my.mail" with the given
        // options; passing this activity lets the account manager launch its own screens.
        AccountManager.get(this).addAccount("com.my.mail", "ru.pelraro", null, options, this, null, null);
    }
	
	private final class PageChangeListener implements SlideStackView.OnPageChangeListener {

		/**
		 * Guards the reset so it runs once per drag away from page 0. For example, pixel offsets 5
		 * then 12 trigger the reset only at 5, and a return to 0 clears the flag for the next
		 * drag.
		 */
		private boolean handledFirstPage;

		@Override
		public void onPageScrolled(int positionOffset, float positionOffsetPixels) {
			if (positionOffset == 0 && positionOffsetPixels > 0 && !handledFirstPage) {
				MailsAbstractFragment messagesFragment = (MailsAbstractFragment) pagerAdapter.instantiateItem(
						slideStackView, positionOffset);
				messagesFragment.resetQuickActions();
				messagesFragment.animatePanelsVisibility(true);
				handledFirstPage = true;
            } else if (positionOffset == 0 && positionOffsetPixels == 0) {
				handledFirstPage = false;
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Page 1 marks the banners loaded and page 0 marks them not loaded, and each logs its
			// view; other positions change nothing.
			if (position == 1) {
				Flurry.logFolderListView();
				((FoldersFragment) pagerAdapter.instantiateItem(slideStackView, 1)).setBannersLoaded(true);
			} else if (position == 0) {
				Flurry.logMessageListView();
				((FoldersFragment) pagerAdapter.instantiateItem(slideStackView, 1)).setBannersLoaded(false);
			}
		}
	}

	/**
 	 * Switches the account and resets the selected folder id.
	 */
	private static class AccountSwitchEvent extends SetAccountEvent<SlideStackActivity> {

		public AccountSwitchEvent(SlideStackActivity fragment, MailboxProfile profile) {
			super(fragment, profile);
		}

		@Override
		public void access(AccessCallBackHolder cb) throws AccessibilityException {
			// Pending requests are cancelled before the account switch in super.access, and the
			// folder is reset to incoming afterwards; onSignInButtonClick follows the same order.
			RequestArbitor.getInstance().cancelCurrent();
			super.access(cb);
			getDataManager().setFolderId(MailBoxFolder.FOLDER_ID_INCOMING);
		}

		@Override
		public void onSignInButtonClick() {
			RequestArbitor.getInstance().cancelCurrent();
			super.onSignInButtonClick();
			getDataManager().setFolderId(MailBoxFolder.FOLDER_ID_INCOMING);
		}
	}
}
