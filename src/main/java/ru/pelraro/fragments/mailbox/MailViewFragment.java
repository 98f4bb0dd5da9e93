/*
 * Shows one mail message on Android: a header with subject, date, flag and read buttons and
 * address bubbles, the HTML body in a WebView, and a horizontal gallery of attachments.
 * newInstance stores a HeaderInfo in the arguments, and onCreate reads it back, so the header can
 * be drawn before the content exists. onViewCreated sends a ReloadMessageEvent to the data
 * manager, and its result comes back through onCommandResult, where applyContent binds the header,
 * body and attachments in turn. Flag and read changes go out as MarkMessageEvent. Changes to mail
 * data trigger a HeaderLoadEvent, which replaces headerInfo to refresh the icons. headerInfo and
 * content are the shared state that every step reads.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.my.mail.R;
import com.bridelio.android.view.web.MailMessageContainer;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.AttachmentSpacingDecoration;
import ru.pelraro.fragments.adapter.AttachmentViewBinder;
import ru.pelraro.fragments.adapter.ClickableAttachAdapter;
import ru.pelraro.fragments.widgets.ExpandCollapseAnimator;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCmd;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.ui.ContactListener;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.attachmentsgallery.AttachPagerAdapter;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.util.DateFormatHelper;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.email.EmailAddressParser;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.ShowNotificationTask;
import ru.pelraro.view.letterview.LetterView;

@Log.LogConfig(level = Log.Level.D, tag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractAccessFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, ClickableAttachAdapter.OnItemClickListener {

    @SuppressWarnings("unused")
    private static final Log LOG = Log.forClass(MailViewFragment.class);

    /**
     * The hosting activity, cast in onAttach, so that activity must implement ContactListener or
     * the cast throws. It receives contact taps from the address bubbles and the load success or
     * failure of this message.
     */
    private ContactListener host;

    /**
     * Taken from messageContainer in onCreateView and destroyed and set to null in onDestroyView,
     * which is why showContent checks it for null before touching any view.
     */
    private WebView webView;

    private LetterView fromView;

    /**
     * The CC row and its divider are hidden whenever the current header info has no CC string.
     */
    private LetterView ccView;
    private View ccDivider;

    private LetterView toView;

    private View toAddrDivider;

    private TextView subjectView;

    private TextView dateView;

    /**
     * dismissProgress dismisses this dialog and sets it to null, so calling it again, or with no
     * dialog, does nothing.
     */
    private ProgressDialog progressDialog;

    private MailboxProfile mailboxProfile;

    private View progressBar;

    private View retryBlock;

    private TextView attachCountLabel;

    private TextView attachSizeLabel;

    private View unableToLoadBlock;

    private View retryButton;

    /**
     * Attachment count reported by the loaded content. It decides whether the gallery and the
     * counter row appear, while the label text counts the combined list instead.
     */
    private int attachCount;

    /**
     * The regular attachments, the link attachments and the cloud attachments are always joined in
     * this order, so an adapter position is an index into that joined list.
     */
    private Collection<Attach> attachments;

    private Collection<AttachLink> attachLinks;

    private Collection<AttachCloud> attachCloud;

    private CommonDataManager dataManager;

    private MailApplication app;

    /**
     * Null until a load succeeds; onResume uses this to skip resuming the WebView and logging a
     * view before any body was loaded.
     */
    private MailMessageContent content;

    private MailMessageContainer messageContainer;
    
    /**
     * Sender string of the loaded content, passed to the attachment gallery as the "from" extra.
     */
    private String from;

    /**
     * Comes from the fragment arguments and is replaced by applyMailMessage when refreshed headers
     * arrive. Flag and read decisions are made from it.
     */
    private HeaderInfo<?> headerInfo;

    private View attachCounterView;

    private RecyclerView attachmentsGallery;

    private ClickableAttachAdapter<AttachInformation> attachmentsAdapter;

    private View headerView;

    private int contentPadding = 0;

    /**
     * Pixel value read from resources in onCreateView and later passed to the WebView as its
     * default font size.
     */
    private int lineHeightPadding = 0;

    private SharedPreferences preferences;
    
    /**
     * Created in onAttach with the activity held only weakly; onDetach clears that reference, so
     * later link taps open nothing.
     */
    private LinkClient webViewClient;

    private View hiddenBlock;

    private ToggleButton toggleButton;

    private View toggleView;

    /**
     * Drives the expand and collapse of the hidden header block; set to null in onDestroyView
     * together with the WebView.
     */
    private ExpandCollapseAnimator hiddenBlockHelper;

    private ImageButton flagButton;

    private ImageButton readButton;

    /**
     * Saved in onSaveInstanceState under "selected_attach" and restored in onCreate, where it is
     * cast to Attach.
     */
    private AttachInformation selectedAttach = null;
    
    /**
     * Ignores taps that arrive while the fragment has no activity, because toggleFlag sends an
     * event that needs the fragment to be attached.
     */
    private final View.OnClickListener flagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            toggleFlag();
        }
    };

    /**
     * Used by the retry button that onCommandResult reveals after a failed load; it simply repeats
     * the load request.
     */
    private View.OnClickListener reloadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            reloadMessage();
        }
    };

    /**
     * Watches the mail message content type. On any change it asks for the folder's headers again
     * through HeaderLoadEvent so the flag and read icons follow the stored state. It is registered
     * in onViewCreated and unregistered in onDestroyView.
     */
    private final ResourceObserver mailObserver = new ResourceObserver(
            "vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message") {
        @Override
        public void onInvalidated() {
        }

        @Override
        public void onChanged() {
            sendEvent(new HeaderLoadEvent(MailViewFragment.this, headerInfo));
        }
    };

    /**
     * FragmentFactory picks the class: a header from the sent folder gets a
     * MailViewHeadersFragment, and any other header, including null, gets this class.
     */
    public static MailViewFragment newInstance(HeaderInfo<?> headerInfo) {
        return FragmentFactory.createFragment(headerInfo);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (ContactListener) activity;
        // A new client per attach, so each client holds the activity it was created with.
        webViewClient = new LinkClient(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the weak reference makes shouldOverrideUrlLoading do nothing but return true
        // for links tapped after detaching.
        webViewClient.clearContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            selectedAttach = (Attach) savedInstanceState.getSerializable("selected_attach");
        }

        // The listener registered here is onSharedPreferenceChanged, whose body is empty.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        preferences.registerOnSharedPreferenceChangeListener(this);
        app = (MailApplication)getActivity().getApplicationContext();
        dataManager = app.getDataManager();
        // Must run before onCreateView, which immediately reads headerInfo.getMessageId() and
        // binds the header from it.
        readArguments();
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
    
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater infaflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = infaflater.inflate(R.layout.mailview_message_container, container, false);
        // The view is tagged with the message id's String hash widened to a Long, so two different
        // ids with the same hash get the same tag.
        rootView.setTag(R.id.tag_item_id, Long.valueOf(headerInfo.getMessageId().hashCode()));
        // Header and toggle views are inflated without a parent: the header is handed to the
        // message container, and the toggle is attached later as a side view of the From row.
        headerView = infaflater.inflate(R.layout.mailview_header, null);
        toggleView = infaflater.inflate(R.layout.mailview_toggle_view, null);
        messageContainer = (MailMessageContainer) rootView.findViewById(R.id.mailbox_mailmessage_content_view);
        messageContainer.setNeedDrawBody(true);
        webView = messageContainer.getWebView();

        messageContainer.setHeader(headerView);

        progressBar = headerView.findViewById(R.id.progress_bar);

        retryBlock = headerView.findViewById(R.id.retry_block);

        retryButton = headerView.findViewById(R.id.retry);
        retryButton.setOnClickListener(reloadClickListener);

        unableToLoadBlock = headerView.findViewById(R.id.unable_to_load_message);
        
        attachCountLabel = (TextView) headerView.findViewById(R.id.mailbox_attach_count_label);

        attachSizeLabel = (TextView) headerView.findViewById(R.id.mailbox_attach_size_label);

        attachCounterView = headerView.findViewById(R.id.mailbox_mailcontent_attachcounter_view);

        subjectView = (TextView) headerView.findViewById(R.id.mailbox_mailmessage_content_theme);

        dateView = (TextView) headerView.findViewById(R.id.mailbox_mailmessage_content_date);

        flagButton = (ImageButton) headerView.findViewById(R.id.mailbox_mailmessage_content_flagged);
        flagButton.setOnClickListener(flagClickListener);

        readButton = (ImageButton) headerView.findViewById(R.id.mailbox_mailmessage_content_readed);
        readButton.setOnClickListener(new ReadButtonListener());

        toggleButton = (ToggleButton) toggleView.findViewById(R.id.toggle_btn);

        // Runs before the header is bound, so the toggle view already has a fixed minimum width
        // when it is placed in the From row.
        updateToggleWidth();

        LinearLayout fromToLayout = (LinearLayout) headerView.findViewById(R.id.from_to_layout);
        // The layout from getLayoutResId is inflated into from_to_layout before the address views
        // are looked up. A subclass that overrides it must still provide the from, to and cc
        // blocks, the hidden block and both divider ids.
        infaflater.inflate(getLayoutResId(), fromToLayout, true);
        fromView = (LetterView) headerView.findViewById(R.id.from_addr_block);
        toView = (LetterView) headerView.findViewById(R.id.to_addr_block);
        ccView = (LetterView) headerView.findViewById(R.id.cc_addr_block);
        hiddenBlock = headerView.findViewById(R.id.hidden_block);
        ccDivider = headerView.findViewById(R.id.cc_addr_block_top_divider);
        toAddrDivider = headerView.findViewById(R.id.to_addr_block_top_divider);
        // First bind, from the argument header info and without animation, so subject, date and
        // addresses show while the body is still loading.
        bindHeader(headerInfo, false);

        attachmentsGallery = (RecyclerView) headerView.findViewById(R.id.attachments_gallery);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        attachmentsGallery.setLayoutManager(mLayoutManager);

        // getDimension returns a float in pixels, truncated here to an int.
        contentPadding = (int) getResources().getDimension(R.dimen.mail_view_letter_content_padding);
        lineHeightPadding = (int) getResources().getDimension(R.dimen.mail_view_line_height_padding);
        hiddenBlockHelper = new ExpandCollapseAnimator(hiddenBlock);
        return rootView;
    }

    protected int getLayoutResId() {
        return R.layout.mailview_header_from_to;
    }

    /**
     * Sets the toggle's minimum width to its horizontal padding plus the wider of the two
     * uppercased labels. For example, 10 + 10 padding with text widths of 60 and 45 pixels gives
     * 80, so switching between the two labels does not shrink the slot.
     */
    private void updateToggleWidth() {
        final String LONGEST = getString(R.string.mailbox_hide).toUpperCase();
        final String SHORTEST = getString(R.string.mailbox_show).toUpperCase();
        int width = (int) (toggleButton.getPaddingLeft() + toggleButton.getPaddingRight()
                + Math.max(toggleButton.getPaint().measureText(LONGEST), toggleButton.getPaint().measureText(SHORTEST)));
        toggleView.setMinimumWidth(width);
    }
    
    /**
     * Base WebView setup: zoom with built-in gestures but no on-screen controls, wide viewport, no
     * cache, JavaScript off and overscroll disabled. setupWebView calls it and then sets several
     * of the same values again.
     */
    public void configureWebView(final WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLongClickable(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webView.setInitialScale(1);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDisplayZoomControls(false);

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registration here pairs with unregisterObserver in onDestroyView, so the observer only
        // fires while the view exists.
        dataManager.registerObserver(mailObserver);
        mailboxProfile = dataManager.getMailboxContext().getProfile();
        // Starts loading the message. The result reaches onCommandResult through
        // ReloadMessageEvent.onComplete.
        reloadMessage();
        // Runs on every view creation, but only clears the notification when this fragment's
        // message is the one the activity reports as current.
        clearNotificationIfOpen();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The activity must be a ReadActivity, or the cast throws. The notification is cleared only
     * when both ids are non-null and equal, so a fragment for any other message id leaves it in
     * place.
     */
    public void clearNotificationIfOpen() {
        String currentMessageId = ((ReadActivity) getActivity()).getMessageId();
        String openMessageId = headerInfo == null ? null : headerInfo.getMessageId();

        if(currentMessageId != null && openMessageId != null
                && currentMessageId.equals(openMessageId)) {
            ShowNotificationTask.clearNotification(getActivity(), headerInfo.getAccountName(), headerInfo.getMessageId());
        }
    }


    /**
     * With no arguments, headerInfo keeps its previous value, which is null for a fresh instance.
     */
    private void readArguments() {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            readHeaderInfo(arguments);
        }
    }

    /**
     * A missing or null "extra_mail_header_info" entry likewise leaves headerInfo unchanged.
     */
    private void readHeaderInfo(Bundle arguments) {
        final HeaderInfo<?> argumentHeaderInfo = (HeaderInfo<?>) arguments.getSerializable("extra_mail_header_info");
        if (argumentHeaderInfo != null) {
            headerInfo = argumentHeaderInfo;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView together with the fragment; onResume resumes it only once content has
        // been loaded.
        webView.onPause();
        getActivity().overridePendingTransition(R.anim.empty, R.anim.fade_out);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        // The view is logged and the WebView resumed only when content is present. For a first
        // load, onCommandResult logs the view instead.
        if (content != null) {
            Flurry.logMessageView();
            webView.onResume();
        }
        super.onResume();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Any progress dialog is dismissed and the observer removed before the views go away, so
        // no callback touches a detached header.
        dismissProgress();
        dataManager.unregisterObserver(mailObserver);
        // The WebView is removed from its parent before destroy(), then set to null so showContent
        // and later callbacks return early instead of using a destroyed view.
        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        hiddenBlockHelper = null;
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A null content is ignored. Otherwise the content is stored before the view check, so a
     * result that arrives before or after the views exist is still kept for onResume and
     * getContent.
     */
    private void applyContent(final MailMessageContent content) {
        if (content == null) {
            return;
        }
        this.content = content;

        if (subjectView == null) {
            return;
        }
        if (this.content.getSubject() == null) {
        }
        // Rebinds the header from the content, with flag, read state, folder and account still
        // taken from headerInfo. Then it loads the body, builds the attachment list and hides the
        // progress, in that order, because showContent reads the attachCount set by
        // bindAttachments.
        bindHeader(wrapContent(this.content), true);
        loadBody();
        bindAttachments();
        showContent();
    }

    /**
     * Builds an HTML page around the message body and loads it with an https base URL on the
     * configured host. Relative links in the body resolve against that host, which is the host
     * LinkClient checks for redirect links. Only the body placeholder is substituted, by plain
     * String.replace, so the body is inserted as is.
     */
    public void loadBody() {
        setupWebView();
        webView.loadDataWithBaseURL("https://" + getString(R.string.webview_base_host),
                ("<!DOCTYPE html><html id='root'>"
                        + "<head><style type=\"text/css\">"
                        + "body {font-family:helvetica; font-size: 11.5pt; }"
                        + "</style>"
                        + "<meta charset='utf-8' />"
                        + "<meta id='viewport' name='viewport' content='width=device-width, user-scalable=yes, minimum-scale=1, maximum-scale=10' />"
                        + "</head>"
                        + "<body style='padding: 0px; margin: 0px 0px 2px 0px; word-wrap:break-word; -khtml-nbsp-mode:space; -khtml-line-break:after-white-space; PLACE FOR SPACE BETWEEN LINES' >"
                        + "PLACE FOR MESSAGE BODY"
                        + "</body>"
                        + "</html>").replace("PLACE FOR MESSAGE BODY",
                                content.getBodyHTML()),
                "text/html", "utf-8", null);
        // getLineHeightPadding returns lineHeightPadding in pixels, and that value is used here as
        // the default font size.
        webView.getSettings().setDefaultFontSize(getLineHeightPadding());
    }

    @SuppressLint({ "NewApi" , "SetJavaScriptEnabled" })
    private void setupWebView() {
        configureWebView(webView);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        AttachPreviewCache cache = new AttachPreviewCache(getActivity().getApplicationContext(), "new_mail_api",
                R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host);
        webView.getSettings().setUserAgentString(cache.getUserAgent());
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        
    }

    /**
     * Header info backed by the loaded message content; flag, read state, folder and account
     * come from the fragment's current header info.
     */
    private class ContentHeaderInfo extends HeaderInfo<MailMessageContent> {

        /**
         * The id used through Identifier is the content's message id, and setId writes back into
         * the content.
         */
        @Override
        public Object getId() {
            return getMessageId();
        }

        @Override
        public void setId(Object obj) {
            setMessageId((String) obj);
        }

        ContentHeaderInfo(MailMessageContent content) {
            super(content);
        }

        @Override
        public String getMessageId() {
            return getPayload().getId();
        }

        public void setMessageId(String messageId) {
            getPayload().setId(messageId);
        }

        @Override
        public String getSubject() {
            return getPayload().getSubject();
        }

        @Override
        public String getFrom() {
            return getPayload().getFromFull();
        }

        @Override
        public String getTo() {
            return getPayload().getTo();
        }

        @Override
        public String getCc() {
            return getPayload().getCC();
        }        

        @Override
        public String formatDate(Context context) {
            // The date comes from the content's mMillis field rather than from the list header.
            return DateFormatHelper.getInstance().formatDate(getPayload().mMillis, context);
        }

        /**
         * These four getters read the outer headerInfo at call time, so after applyMailMessage
         * replaces it they return the refreshed flag, read, folder and account values.
         */
        @Override
        public boolean isFlagged() {
            return headerInfo.isFlagged();
        }

        @Override
        public boolean isUnread() {
            return headerInfo.isUnread();
        }

        @Override
        public long getFolderId() {
            return headerInfo.getFolderId();
        }

        @Override
        public String getAccountName() {
            return headerInfo.getAccountName();
        }
        
    }

    
    /**
     * Wrapping lets bindHeader treat loaded content like any other header info.
     */
    private HeaderInfo<MailMessageContent> wrapContent(MailMessageContent content) {
        return new ContentHeaderInfo(content);
    }
    
    /**
     * Only swaps the icon; the stored flag state in headerInfo is not touched here.
     */
    void setFlagged(boolean value) {
        flagButton.setImageResource(value ? R.drawable.ic_flag_on : R.drawable.ic_flag_off);
    }

    /**
     * Called twice per message: from onCreateView with the argument header, and from applyContent
     * with the wrapped content. Each call rebinds every field and installs a fresh toggle
     * listener, which replaces the previous one.
     */
    private void bindHeader(final HeaderInfo<?> headerInfo, final boolean animate) {
        // A null or empty subject shows the placeholder string.
        subjectView.setText(!TextUtils.isEmpty(headerInfo.getSubject()) ? headerInfo.getSubject()
                : getString(R.string.mailbox_mailmessage_empty_subject));

        setFlagged(headerInfo.isFlagged());

        setReadIcon(headerInfo.isUnread());

        dateView.setText(headerInfo.formatDate(getActivity().getApplicationContext()));

        bindAddresses(headerInfo, animate);

        setupToggleListener();
    }

    /**
     * The From row carries the toggle view as its extra side view; To and CC rows get a blank
     * placeholder. For list and push headers, To is "" and CC is null, so both rows and both
     * dividers are hidden until the content arrives.
     */
    protected void bindAddresses(final HeaderInfo<?> headerInfo, boolean animate) {
        addAddressRowWithExtras(fromView, headerInfo.getFrom(), R.string.mailbox_from, toggleView, null);
        addAddressRow(toView, headerInfo.getTo(), R.string.mailbox_to);
        addAddressRow(ccView, headerInfo.getCc(), R.string.mailbox_cc);

        ccDivider.setVisibility(TextUtils.isEmpty(headerInfo.getCc()) ? View.GONE : View.VISIBLE);
        toAddrDivider.setVisibility(!TextUtils.isEmpty(headerInfo.getTo()) ? View.VISIBLE : View.GONE);
    }


    protected void addAddressRow(LetterView letterView, String headerInfoAddresses, int labelResId) {
        addAddressRowWithExtras(letterView, headerInfoAddresses, labelResId, null, null);
    }

    /**
     * Existing bubbles are removed first, so rebinding after the content loads does not duplicate
     * them. The row is made visible before the checks, so a row hidden earlier reappears once
     * addresses exist. With no addresses the row stays only if a right view is given, which is
     * then its sole child; with addresses the right view is not used, and entries whose parsed
     * email is null get no bubble.
     */
    protected void addAddressRowWithExtras(LetterView letterView, String headerInfoAddresses, int labelResId, View leftView, View rightView) {
        letterView.removeBubbles();
        final View toLabel = LayoutInflater.from(getActivity()).inflate(R.layout.mailview_header_to_label, null);
        ((TextView) toLabel.findViewById(R.id.label)).setText(labelResId);
        // A fresh label view is inflated on every call. When no left view is passed, an empty View
        // fills that slot.
        letterView.setSideViews(toLabel, leftView == null ? new View(getActivity()) : leftView);

        letterView.setVisibility(View.VISIBLE);
        if(TextUtils.isEmpty(headerInfoAddresses)) {
            if(rightView != null) {
                letterView.addView(rightView, createAddressLayoutParams());
            } else {
                letterView.setVisibility(View.GONE);
            }
        }
        else {
            for (final EmailAddress address : EmailAddressParser.parse(headerInfoAddresses)) {
                if (address.getEmail() == null) {
                    continue;
                }
                letterView.addView(createBubbleView(address), createAddressLayoutParams());
            }
        }
    }

    /**
     * Each bubble and extra view is added with wrap_content in both directions.
     */
    private static LinearLayout.LayoutParams createAddressLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The listener expands or collapses the hidden block. When the block really moved, the button
     * width is set to the width of the new uppercased label plus padding. Otherwise the checked
     * state is flipped back so the button matches the block.
     */
    private void setupToggleListener() {
        if (toggleView != null) {
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    boolean blockPositionChanged = toggleHiddenBlock(isChecked);

                    if (blockPositionChanged) {
                        final ViewGroup.LayoutParams params = buttonView.getLayoutParams();
                        int paddingLeft = toggleButton.getPaddingLeft();
                        int paddingRight = toggleButton.getPaddingRight();
                        
                        String textToggled = isChecked ? toggleButton.getTextOn().toString() : toggleButton.getTextOff().toString();
                        // Example: a label 48 pixels wide with 8 + 8 padding gives a width of 64.
                        params.width = (int) (toggleButton.getPaint().measureText(textToggled.toUpperCase()) + (paddingLeft + paddingRight));	 
                        buttonView.setLayoutParams(params);                        
                    } else {
                        // the block did not change, so undo the toggle
                        buttonView.setChecked(!isChecked);
                    }
                }
            });
        }
    }
    
    /**
     * Only two cases act: a visible block with the button unchecked collapses, and a hidden block
     * with the button checked expands. Any other combination returns false. The animator's return
     * value tells whether the position changed.
     */
    protected boolean toggleHiddenBlock(boolean isChecked) {
        boolean blockPositionChanged = false;
        
        webView.invalidate();
        
        boolean expanded = hiddenBlock.getVisibility() == View.VISIBLE;
        if (expanded && !isChecked) {
            blockPositionChanged = hiddenBlockHelper.collapse();
        } else if (!expanded && isChecked) {
            blockPositionChanged = hiddenBlockHelper.expand();
        }
        
        return blockPositionChanged;
    }

    /**
     * Picks one of three count word forms. The file1 form is used when the last digit is 1 but the
     * last two digits are not 11, for example 1, 21 or 101. The file2 form is used when the last
     * digit is 2 to 4 and the last two digits are not 12 to 14, for example 3 or 22. Everything
     * else, such as 0, 5, 11, 12 or 112, uses file5.
     */
    public static String formatAttachCount(Context context, Collection<? extends AttachInformation> attachInformation) {
        int attachEnding = R.string.mapp_file5;
        int count = attachInformation.size();
        int lastTwoDigits = count % 100;
        if (count % 10 > 1 && count % 10 < 5 && (lastTwoDigits < 12 || lastTwoDigits > 14)) {
            attachEnding = R.string.mapp_file2;
        } else if (count % 10 == 1 && lastTwoDigits != 11) {
            attachEnding = R.string.mapp_file1;
        }
        return count + " "
                + context.getString(attachEnding);
    }
    
    /**
     * Sums the byte sizes in a long, so the total does not overflow int; an empty collection is
     * formatted as size 0.
     */
    public static String formatAttachSize(Context context, Collection<? extends AttachInformation> attachInformation) {
        long size = 0;

        for (AttachInformation attach : attachInformation) {
            size += attach.getFileSizeInBytes();
        }
        return Attach.getFormattedSize(size, context);
    }
    
    /**
     * Also records the sender for the gallery intent. The gallery is hidden when the content
     * reports no attachments or has no regular attachment list. The link and cloud lists must not
     * be null past that check, because they are read with isEmpty and addAll.
     */
    private void bindAttachments() {
        attachCount = content.getAttachCount();
        attachments = content.getAttachList();
        attachLinks = content.getAttachLinksList();
        attachCloud = content.getAttachmentsCloud();

        from = content.getFrom();
        
        if (attachCount <= 0 || attachments == null) {
            attachmentsGallery.setVisibility(View.GONE);
            return;
        }

        attachmentsGallery.setVisibility(View.VISIBLE);
        attachmentsGallery.setItemAnimator(new AttachmentItemAnimator());
        attachmentsGallery.addItemDecoration(new AttachmentSpacingDecoration(getActivity()));

        List<AttachInformation> attachInformations = new ArrayList<AttachInformation>();
        attachInformations.addAll(attachments);
        // Link attachments are added in their current form. If the first one has no file id, the
        // full link data is fetched in the background and the adapter items are replaced when it
        // arrives.
        if (!attachLinks.isEmpty()) {
            attachInformations.addAll(attachLinks);
            if( ! hasAttachLinkFileId()) {
                loadAttachLinks();
            }
        }
        attachInformations.addAll(attachCloud);
        // The fragment is the click listener, so taps land in onItemClick with the adapter
        // position.
        attachmentsAdapter = new ClickableAttachAdapter<AttachInformation>(getActivity(), attachInformations, this);
        attachmentsGallery.setAdapter(attachmentsAdapter);

        // Count and size labels cover regular, link and cloud attachments together.
        attachCountLabel.setText(formatAttachCount(getActivity(), attachInformations));

        attachSizeLabel.setText(formatAttachSize(getActivity(), attachInformations));
    }

    /**
     * Only the first link is checked. An empty list gives false, and a first link with a file id
     * gives true even if later links have none.
     */
    private boolean hasAttachLinkFileId() {
        Iterator<AttachLink> it = attachLinks.iterator();
        return it.hasNext() && it.next().getFileId() != null;
    }

    /**
     * Nothing is loaded without a group id. On completion, any result other than
     * OptionalDataResult is dropped, as is a result that arrives after the fragment lost its
     * activity; otherwise the value is read as a LinkLoadResult.
     */
    private void loadAttachLinks() {
        final String attachLinkGroupId = content.getAttachLinkGroupId();
        if (attachLinkGroupId == null) {
            return;
        }
        final AttachLinkLoadCommand command = new AttachLinkLoadCommand(getActivity(), new AttachLinkLoadCommand.Params(dataManager.getMailboxContext(), attachLinks, attachLinkGroupId));
        new AsyncTaskCommand(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                if (command.getResult() instanceof CommandResult.OptionalDataResult) {
                    if (getActivity() == null) {
                        return;
                    }
                    final CommandResult.OptionalDataResult result = (CommandResult.OptionalDataResult) command
                            .getResult();

                    final Collection<AttachLink> links = ((AttachLinkLoadCommand.LinkLoadResult) result.getValue()).getLinks();
                    onAttachLinksLoaded(links);
                }
            }
        }.execute();
    }

    /**
     * Rebuilds the list in the same regular, links, cloud order with the loaded links in the
     * middle, then hands it to the existing adapter.
     */
    private void onAttachLinksLoaded(Collection<AttachLink> links) {
        List<AttachInformation> attachInformations = new ArrayList<AttachInformation>();
        attachInformations.addAll(attachments);
        attachInformations.addAll(links);
        attachInformations.addAll(attachCloud);
        attachmentsAdapter.setItems(attachInformations);
    }

    /**
     * Hides the counter and every error or retry element, shows the progress bar, and blanks the
     * WebView scrolled to the top so the previous body is not shown during the load.
     */
    private void showLoading() {
        attachCounterView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        webView.clearView();
        webView.scrollTo(0, 0);
        webView.invalidate();        
        retryBlock.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        unableToLoadBlock.setVisibility(View.GONE);
    }
    
    /**
     * Returns early once the view is destroyed. The counter row shows only when attachCount is
     * positive; the retry and error blocks are left as they are.
     */
    void showContent() {
        if (webView == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        if (attachCount > 0) {
            attachCounterView.setVisibility(View.VISIBLE);
        } else {
            attachCounterView.setVisibility(View.GONE);
        }
        webView.invalidate();
    }

    /**
     * Reloads by the id in headerInfo, so the request always targets the currently bound message.
     */
    private void reloadMessage() {
        sendEvent(new ReloadMessageEvent(this, headerInfo.getMessageId()));
    }

    void showLoadingState() {
        showLoading();
    }

    /**
     * Taps are ignored when the fragment is not added. A preview needs external storage with room
     * for the file; otherwise a dialog explains that storage is not ready.
     */
    @Override
    public void onItemClick(int position) {
        if(!isAdded()) {
            return;
        }

        AttachInformation item = attachmentsAdapter.getItem(position);
        if (canPreview(item, getActivity())) {

            // The visible range is taken before starting the gallery, so only the items on screen
            // are passed on with their on-screen positions.
            final int firstVisibleItem = ((LinearLayoutManager) attachmentsGallery.getLayoutManager()).findFirstVisibleItemPosition();
            int lastVisibleItem = ((LinearLayoutManager) attachmentsGallery.getLayoutManager()).findLastVisibleItemPosition();


            Intent intent = new Intent(getActivity(), AttachmentGalleryActivity.class);
            intent.putExtra("visible_attachments", buildVisibleAttachments(position, firstVisibleItem, lastVisibleItem));
            intent.putExtra("mail_id", headerInfo.getMessageId());
            intent.putExtra("from", from);
            intent.putExtra("start_position", position);
            // The total comes from the content's own count, not from the size of the joined list.
            intent.putExtra("attachments_count", content.getAttachCount());
            intent.putExtra("first_visible_position", firstVisibleItem);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getActivity().overridePendingTransition(0, 0);
            getActivity().startActivity(intent);
        } else {
            showSdCardNotReadyDialog();
        }
    }

    /**
     * Rebuilds the joined list in adapter order so index i matches adapter position i. For
     * example, a visible range of 2 to 4 with position 3 tapped yields holders for 2, 3 and 4,
     * with only 3 marked as the tapped one, minus any item without a loaded thumbnail.
     */
    private ArrayList<AttachPagerAdapter.AttachHolder> buildVisibleAttachments(int position, int firstVisibleItem, int lastVisibleItem) {
        List<AttachInformation> attachmentList = new ArrayList<AttachInformation>(attachments);
        attachmentList.addAll(attachLinks);
        attachmentList.addAll(attachCloud);

        ArrayList<AttachPagerAdapter.AttachHolder> attachArray = new ArrayList<AttachPagerAdapter.AttachHolder>();
        for (int i = firstVisibleItem; i <= lastVisibleItem; ++i) {
            AttachInformation attach = attachmentList.get(i);
            AttachmentGalleryActivity.PreviewInfo preview = buildPreviewInfo(attach, i);
            if (preview != null) {
                attachArray.add(new AttachPagerAdapter.AttachHolder(attach, preview, i == position));
            }
        }
        return attachArray;
    }

    /**
     * Returns null when the item has no bound view holder, for example because it was scrolled
     * out, or when its thumbnail is not yet loaded. Such items are left out of the gallery list.
     */
    private AttachmentGalleryActivity.PreviewInfo buildPreviewInfo(AttachInformation attach, int i) {
        AttachmentGalleryActivity.PreviewInfo preview = null;
        RecyclerView.ViewHolder vh = attachmentsGallery.findViewHolderForPosition(i);
        View v = vh == null ? null : vh.itemView;

        AttachmentViewBinder attachmentViewBinder = new AttachmentViewBinder(getActivity());
        if (v != null && attachmentViewBinder.hasLoadedThumbnail(v, attach)) {
            preview = measurePreview(v);
        }
        return preview;
    }

    /**
     * Image left, top, width and height are window coordinates and full size. The icon fields come
     * from the visible part of the image: left and top are offsets into it, and width and height
     * take the rect's right and bottom edges. For example, a 100 by 100 thumbnail clipped 50
     * pixels on the left gives iconLeft 50 and iconWidth 100.
     */
    private AttachmentGalleryActivity.PreviewInfo measurePreview(View v) {
        AttachmentGalleryActivity.PreviewInfo preview = new AttachmentGalleryActivity.PreviewInfo();
        ImageView imageView = (ImageView) v.findViewById(R.id.attachment_thumbnail);
        int[] location = new int[2];
        imageView.getLocationInWindow(location);
        preview.imageLeft = location[0];
        preview.imageTop = location[1];
        preview.imageWidth = imageView.getWidth();
        preview.imageHeight = imageView.getHeight();

        Rect hitRect = new Rect();
        imageView.getLocalVisibleRect(hitRect);
        preview.iconLeft = hitRect.left;
        preview.iconTop = hitRect.top;
        preview.iconWidth = hitRect.right;
        preview.iconHeight = hitRect.bottom;
        return preview;
    }

    /**
     * A plain notice: the OK button only closes the dialog.
     */
    private Dialog showSdCardNotReadyDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.mailbox_mailcontent_attach_sd_card_is_not_ready));
        builder.setTitle(R.string.app_name);
        
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ignore click
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * True only when external storage is available and the file is strictly smaller than the free
     * space. A 10 MB file with exactly 10 MB free cannot be previewed.
     */
    private static boolean canPreview(AttachInformation item, Context context) {
        return AttachmentHelper.isExternalStorageAvailable(context) && item.getFileSizeInBytes() < AttachmentHelper.getSDCardAvailableSpace(context);
    }

    /**
     * Acts only for an unread header: the icon switches to read and UNREAD_UNSET is sent.
     * headerInfo itself is not updated here; it changes only when applyMailMessage installs a
     * refreshed header.
     */
    public void markReadIfNeeded() {
        if (headerInfo.isUnread()) {
            setReadIcon(false);
            sendEvent(new MarkMessageEvent<MailViewFragment>(this,
                                                             MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET, headerInfo.getMessageId()));
        }
    }

    /**
     * The icon is set to the opposite of the stored flag, and the operation is chosen from that
     * same stored value: flagged sends FLAG_UNSET and unflagged sends FLAG_SET. Until headerInfo
     * is replaced, every tap reads the same stored state.
     */
    public void toggleFlag(){
        setFlagged(!headerInfo.isFlagged());
        if (headerInfo.isFlagged()) {
            Flurry.logMessageUnflag();
            sendEvent(new MarkMessageEvent<MailViewFragment>(this,
                                                             MarkMessageCommand.MARK_OPERATION.FLAG_UNSET, headerInfo.getMessageId()));
        } else {
            Flurry.logMessageFlag();
            sendEvent(new MarkMessageEvent<MailViewFragment>(this, MarkMessageCommand.MARK_OPERATION.FLAG_SET,
                                                             headerInfo.getMessageId()));
        }
    }

    /**
     * Each bubble shows the display name and an avatar loaded by email and name at the bubble
     * avatar size; a tap passes the address to onBubbleClick.
     */
    private View createBubbleView(final EmailAddress item) {
        View bubbleView = getActivity().getLayoutInflater().inflate(R.layout.bubble_item, null);
        bubbleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBubbleClick(item);
            }
        });
        TextView bubbleText = (TextView) bubbleView.findViewById(R.id.text);
        bubbleText.setText(item.getDisplayName());

        int iconSize = (int) getActivity().getResources().getDimension(R.dimen.bubble_avatar_size);
        ImageView contactImage = (ImageView) bubbleView.findViewById(R.id.left_icon);
        app.getImageLoader().displayAvatar(contactImage, item.getEmail(), item.getName(), iconSize, getActivity());
        return bubbleView;
    }

    /**
     * The host gets the name, the email and the address's full string form; a null item is
     * ignored.
     */
    private void onBubbleClick(EmailAddress item) {
        if (item != null) {
            host.onContactSelected(new ContactInfoFragment.ContactInfo(item.getName(), item.getEmail(), item.toString()));
        }
    }

    /**
     * true means unread and shows ic_read_on; false shows ic_read_off.
     */
    private void setReadIcon(boolean flag) {
        readButton.setImageResource(flag ? R.drawable.ic_read_on : R.drawable.ic_read_off);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    private int getLineHeightPadding() {
        return lineHeightPadding;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("selected_attach", selectedAttach);
    }

    public HeaderInfo<?> getHeaderInfo() {
        return headerInfo;
    }

    public MailMessageContent getContent() {
        return content;
    }

    protected View getToggleView() {
        return toggleView;
    }

    protected LetterView getToView() {
        return toView;
    }

    protected LetterView getFromView() {
        return fromView;
    }

    protected LetterView getCcView() {
        return ccView;
    }

    protected View getCcDivider() {
        return ccDivider;
    }

    protected View getToAddrDivider() {
        return toAddrDivider;
    }

    /**
     * Common view of a message header, serializable so it can travel in fragment arguments
     * together with its payload. compareTo casts its argument to HeaderInfo and orders by message
     * id in reverse: "a".compareTo("b") evaluates "b".compareTo("a"), which is positive, so "a"
     * sorts after "b".
     */
    public static abstract class HeaderInfo<T extends Serializable> implements java.io.Serializable, Comparable<Object>, Identifier {
        private T payload;

        @Override
        public int compareTo(Object another) {
            return this.compareByMessageId((HeaderInfo<?>) another);
        }
        protected T getPayload() {
            return payload;
        }
        /**
         * The no-argument constructor leaves the payload null, so every payload-backed getter
         * needs a payload before use.
         */
        public HeaderInfo() {}

        HeaderInfo(T payload) {
            this.payload = payload;
        }

        public abstract String getMessageId();

        public abstract String getSubject();

        public abstract String getFrom();

        public abstract String getTo();
        
        public abstract String getCc();

        public abstract String formatDate(Context context);

        @Override
        public String toString() {
            // The subject is printed under the label getTheme().
            return "HeaderInfo [getTheme()=" + getSubject() + ", getFolderId()=" + getFolderId() + ", getAccountName()=" + getAccountName() + "]";
        }

        public int compareByMessageId(HeaderInfo<?> second) {
            return second.getMessageId().compareTo(getMessageId());
        }
        
        @Override
        public Object getId() {
            return getMessageId();
        }
        
        public abstract boolean isFlagged();

        public abstract boolean isUnread();

        public abstract long getFolderId();

        public abstract String getAccountName();
    }

    /**
     * Replaces headerInfo with a fresh header from the data manager and updates only the read and
     * flag icons. Subject, date and addresses keep their current binding.
     */
    private void applyMailMessage(MailMessage header) {
        headerInfo = new MailMessageHeaderInfo(header);
        setReadIcon(headerInfo.isUnread());
        setFlagged(headerInfo.isFlagged());
    }

    /**
     * Header built from a message in a folder list. It has no recipients: To is "" and CC is null,
     * so those rows stay hidden until the full content is bound.
     */
    public static class MailMessageHeaderInfo extends HeaderInfo<MailMessage> {

        @Override
        public Object getId() {
            return getMessageId();
        }
        
        @Override
        public void setId(Object obj) {
            String messageId = (String) obj;
            setMessageId(messageId);
        }

        public MailMessageHeaderInfo() {}
        
        public MailMessageHeaderInfo(final MailMessage mail) {
            super(mail);
        }

        @Override
        public String getSubject() {
            return getPayload().getSubject();
        }

        @Override
        public String getFrom() {
            // Reads the full sender string directly from the message's mFromFull field.
            return getPayload().mFromFull;
        }

        @Override
        public String getTo() {
            return "";
        }
        
        @Override
        public String getCc() {
            return null;
        }
        
        @Override
        public String formatDate(Context context) {
            return DateFormatHelper.getInstance().formatDate(getPayload().getmDate().getTime(), context);
        }

        @Override
        public boolean isFlagged() {
            return getPayload().isFlagged();
        }

        @Override
        public String getMessageId() {
            return getPayload().getId();
        }

        @Override
        public boolean isUnread() {
            return getPayload().isNew();
        }

        @Override
        public long getFolderId() {
            return getPayload().getFolder();
        }

        @Override
        public String getAccountName() {
            return getPayload().getAccountName();
        }

        public void setMessageId(String messageId) {
            getPayload().setId(messageId);
        }

    }

    /**
     * Header built from a push notification. flagged and unread start as false and true and no
     * code here changes them. The account name is taken from the push's profile id.
     */
    public static class PushMessageHeaderInfo extends HeaderInfo<NewMailPush>{
        
        private boolean flagged = false;
        
        private boolean unread = true;
        
        @Override
        public Object getId() {
            return getMessageId();
        }

        @Override
        public void setId(Object obj) {
            String messageId = (String) obj;
            setMessageId(messageId);
        }

        public PushMessageHeaderInfo() {}
        
        public PushMessageHeaderInfo(NewMailPush push) {
            super(push);
        }

        @Override
        public String getMessageId() {
            return getPayload().getMessageId();
        }
        
        @Override
        public String getSubject() {
            return getPayload().getSubject();
        }

        @Override
        public String getFrom() {
            return getPayload().getSender();
        }

        @Override
        public String getTo() {
            return "";
        }
        
        @Override
        public String getCc() {
            return null;
        }
        
        @Override
        public String formatDate(Context context) {
            return DateFormatHelper.getInstance().formatDate(getPayload().getTimestamp(), context);
        }

        public void setMessageId(String messageId) {
            getPayload().setMessageId(messageId);
        }

        @Override
        public boolean isFlagged() {
            return flagged;
        }

        @Override
        public boolean isUnread() {
            return unread;
        }

        @Override
        public long getFolderId() {
            return getPayload().getFolderId();
        }
        
        @Override
        public String getAccountName() {
            return getPayload().getProfileId();
        }
        
    }

    /**
     * Carries one mark operation for one message id. access hands both to the data manager
     * together with this event and its callback holder. onCancelled returns false.
     */
    public static class MarkMessageEvent<T extends AbstractAccessFragment> extends FragmentAccessEvent<T> {

        private final String messageId;
        private final MarkMessageCommand.MARK_OPERATION operation;

        public MarkMessageEvent(T fragment, MarkMessageCommand.MARK_OPERATION operation, String messageId) {
            super(fragment);
            this.messageId = messageId;
            this.operation = operation;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManager();
            dataManager.markMail(accessCallBackHolder, MarkMessageEvent.this,
                    operation, messageId);
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    /**
     * Keeps the header info current when the event was created. access loads that folder's headers
     * and applies each header whose id matches, then reports completion whether or not one
     * matched.
     */
    private static class HeaderLoadEvent extends FragmentAccessEvent<MailViewFragment> {

        private final HeaderInfo<?> headerInfo;

        protected HeaderLoadEvent(MailViewFragment context, HeaderInfo<?> headerInfo) {
            super(context);
            this.headerInfo = headerInfo;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManager();
            Collection<MailMessage> updatedHeaders = dataManager.getMailHeaders(accessCallBackHolder, headerInfo.getFolderId());
            // Every header in the folder is compared by id; a match is applied to the fragment
            // through applyMailMessage.
            for (MailMessage mailMessage : updatedHeaders) {
                if (mailMessage.getId().equals(headerInfo.getMessageId())) {
                    ((MailViewFragment) getFragment()).applyMailMessage(mailMessage);
                }
            }
            onEventComplete();
        }
    }

    private final static class FragmentFactory {
        private static MailViewFragment createFragment(HeaderInfo<?> headerInfo) {
            Bundle arguments = new Bundle();
            // With a null header no argument is stored. headerInfo then stays null, and
            // onCreateView fails on headerInfo.getMessageId().
            if (headerInfo != null) {
                arguments.putSerializable("extra_mail_header_info", headerInfo);
            }
            MailViewFragment fragment = selectFragmentClass(headerInfo);
            fragment.setArguments(arguments);
            return fragment;
        }

        private static MailViewFragment selectFragmentClass(HeaderInfo<?> headerInfo) {
            MailViewFragment fragment;
            // A null header, or any folder other than the sent one, gets the base class.
            if(headerInfo != null && headerInfo.getFolderId() == MailBoxFolder.FOLDER_ID_SENT) {
                fragment = new MailViewHeadersFragment();
            } else {
                fragment = new MailViewFragment();
            }
            return fragment;
        }
    }

    /**
     * Dropped when the fragment is not added. An OptionalDataResult counts as success: the content
     * is applied only if its id equals the current header's id and an activity exists, but the
     * host is told of a load in either case. Any other result shows a toast that depends on
     * connectivity, hides the progress, and shows the error block. The retry button also appears
     * unless the result is a StringRefResult.
     */
    void onCommandResult(AbstractCommand command) {
        if (!isAdded()) {
            return;
        }

        if (command.getResult() instanceof CommandResult.OptionalDataResult) {
            Flurry.logMessageView();
            MailMessageContent mailMessageContent = ((GetMailMessageCmd) command).getContent();
            // A result for a different message id is not applied, so a stale response cannot
            // replace the body of the message on screen.
            if (mailMessageContent != null && mailMessageContent.getId().equals(headerInfo.getMessageId())) {
                if (getActivity() != null) {
                    applyContent(mailMessageContent);
                }
            }
            host.onMessageLoaded(headerInfo.getMessageId());
        } else {
            boolean isConnected = NetworkUtils.isNetworkAvailable(getActivity());
            Toast.makeText(getActivity(), isConnected ? R.string.operation_unsuccess : R.string.mapp_restore_inet, Toast.LENGTH_SHORT).show();
            showContent();
            dismissProgress();

            retryBlock.setVisibility(View.VISIBLE);
            unableToLoadBlock.setVisibility(View.VISIBLE);

            if( ! (command.getResult() instanceof CommandResult.StringRefResult)) {
                retryButton.setVisibility(View.VISIBLE);
            }
            host.onMessageLoadFailed(headerInfo.getMessageId());
        }
    }

    /**
     * The icon is set to the opposite of the stored read state. An unread message sends
     * UNREAD_UNSET and a read one sends UNREAD_SET; headerInfo is changed only by a later refresh.
     */
    private final class ReadButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Flurry.logMessageChangeReadStatus();
            setReadIcon(!headerInfo.isUnread());
            if (headerInfo.isUnread()) {
                FlurryAgent.logEvent("Message_Action_Read");
                sendEvent(new MarkMessageEvent<MailViewFragment>(
                        MailViewFragment.this, MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET, 
                        headerInfo.getMessageId()));
            } else {
                FlurryAgent.logEvent("Message_Action_Uread");
                sendEvent(new MarkMessageEvent<MailViewFragment>(
                        MailViewFragment.this, MarkMessageCommand.MARK_OPERATION.UNREAD_SET,
                        headerInfo.getMessageId()));
            }
        }
    }

    /**
     * access asks the data manager for the message with the manual initiator and this event as
     * callback, then puts the fragment into the loading state. onComplete routes the command to
     * the fragment's onCommandResult.
     */
    private static class ReloadMessageEvent extends FragmentAccessEvent {
        private final String messageId;

        protected ReloadMessageEvent(MailViewFragment context, String messageId) {
            super(context);
            this.messageId = messageId;
        }

        @Override
        public void onComplete(Fragment fragment, AbstractCommand command) {
            handleResult((MailViewFragment) fragment, command);
        }

        public void handleResult(final MailViewFragment context, final AbstractCommand command) {
            context.onCommandResult(command);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            getDataManager().getMailMessage(accessCallBackHolder, messageId, true, this, RequestInitiator.MANUAL);
            ((MailViewFragment)getFragment()).showLoadingState();
        }
    }

    /**
     * Opens links from the message body outside the WebView; compose links are sent to
     * {@link SharingActivity}, checked redirect links are unwrapped to their target url.
     */
    private static class LinkClient extends WebViewClient {

        /**
         * Held weakly so a pending WebView callback does not keep a detached activity alive;
         * clearContext empties it.
         */
        private final WeakReference<Context> contextRef;

        private LinkClient(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        /**
         * Always returns true, so the WebView never navigates itself and every tapped link either
         * opens another activity or is dropped. Nothing happens when the context is gone.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final Context context = contextRef.get();

            if (context != null) {
                String baseHost = context.getString(R.string.webview_base_host);
                try {
                    final Pattern deepLinkPattern = Pattern
                            .compile("(http|https)://(.*postbox\\.example|.*inbox\\.example)/(cgi-bin/sentmsg|compose/)\\?mailto=(.*?)$");
                    Matcher matcher = deepLinkPattern.matcher(url);
                    if (matcher.matches()) {
                        String emailAddress = matcher.group(4);
                        emailAddress = URLDecoder.decode(emailAddress, "UTF-8");

                        final Intent writeMailIntent = new Intent(context, SharingActivity.class);
                        final Uri uri = Uri.parse(emailAddress);
                        writeMailIntent.setData(uri);
                        writeMailIntent.setAction(Intent.ACTION_SENDTO);
                        context.startActivity(writeMailIntent);
                        return true;
                    }
                    // Redirect links on the base host with check=1 are replaced by their decoded
                    // url parameter; without that parameter the original link is opened.
                    if (url.startsWith("http://" + baseHost + "/cgi-bin/link?check=1")
                            || url.startsWith("https://" + baseHost + "/cgi-bin/link?check=1")) {
                        final String redirectUrl = Uri.parse(url).getQueryParameter("url");
                        if (redirectUrl != null) {
                            url = redirectUrl;
                        }
                    }
                    // Every remaining link, including an unwrapped redirect, is opened with
                    // ACTION_VIEW.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                } catch (Exception e) {
                    // links that cannot be opened are ignored
                }
            }
            return true;
        }

        public void clearContext() {
            contextRef.clear();
        }
    }

}
