/*
 * Provides a recipient entry field: each recipient is a bubble child holding the name as text and
 * the email as the text view's tag, followed by an autocomplete input for typing more.
 * setAddressAdapter inflates and adds that input. Each bound bubble adds its email to the
 * adapter's excluded set, and removing a bubble takes it out again, so suggestions skip recipients
 * already present. Selecting a bubble swaps its avatar for a delete icon and shows a popup with
 * the email, and the popup's touch interceptor decides whether to unselect or remove it. A global
 * layout listener estimates keyboard height, which that decision uses, and refreshes a touch
 * delegate for the input.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.util.AuthUtils;
import ru.pelraro.fragments.view.CropImageView;
import ru.pelraro.fragments.view.ViewHelper;
import ru.pelraro.mailapp.StyleableIds;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;
import ru.pelraro.view.letterview.CompoundAutoCompleteTextView;
import ru.pelraro.view.letterview.EditableLetterView;

@Log.LogConfig(tag = "CompoundLetterView", level = Log.Level.D)
@SuppressLint({"ResourceAsColor", "NewApi"})
public class CompoundLetterView extends EditableLetterView {

    // Notified by the add button next to the field.
    public interface Listener {
        void onAddClick();
    }

    private static final Log LOG = Log.forClass(CompoundLetterView.class);
    // Label text from attribute index 0, shown in the left view.
    private String labelText = "";
    // View id used as the suggestion dropdown's anchor; it defaults to a divider.
    private int anchorId;
    private int autoCompleteLayoutId;
    private int bubbleLayoutId;
    // When nonzero, this id is given to the autocomplete input each time one is added.
    private int viewId;
    private LayoutInflater inflater;
    private CompoundLetterView.Listener listener;
    private PopupWindow popupWindow;
    // The avatar drawable saved while the popup shows a delete icon in its place; hidePopup puts
    // it back.
    private Drawable savedDrawable;
    private boolean keyboardShown = false;

    // rootHeight and keyboardHeight are kept by the layout listener and read by
    // PopupTouchListener.
    private int rootHeight;
    private int keyboardHeight;
    private int avatarSize;

    @Override
    protected void bindBubble(Object itemPair, View bubble) {
        // The base class works with Object items, and every item here is a StringPair.
        bindRecipient((StringPair) itemPair, bubble);
    }

    @Override
    public Object parseItem(String itemAsString) {
        return createRecipient(itemAsString);
    }

    @Override
    public boolean containsItem(Object itemPair) {
        return containsRecipient((StringPair) itemPair);
    }

    @Override
    public EditText getEditText() {
        return getAutoCompleteTextView();
    }

    @SuppressLint("NewApi")
    public CompoundLetterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
        initialize(context);
    }

    public CompoundLetterView(Context context) {
        this(context, null);
    }

    public CompoundLetterView(Context context, AttributeSet attrs) {
        // Uses R.attr.compoundLetterViewStyle as the default style attribute, so themes can style
        // the view.
        this(context, attrs, R.attr.compoundLetterViewStyle);
    }

    private void initialize(Context context) {
        avatarSize = (int) getContext().getResources().getDimension(R.dimen.bubble_avatar_size);
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Recomputes keyboard state and the touch delegate on every global layout pass.
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        initViews();
    }

    private void updateViewId() {
        if (viewId != 0) {
            getAutoCompleteTextView().setId(viewId);
        }
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return (AutoCompleteTextView) super.getEditText();
    }

    private void initViews() {
        final TextView label = createLabel();
        label.setText(labelText);

        label.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageButton addButton = new ImageButton(this.getContext(),
                null,
                R.style.mapp_contact_button);

        addButton.setId(R.id.users_icon);
        addButton.setImageResource(R.drawable.ic_action_add_contrast);
        addButton.setBackgroundResource(R.drawable.selectable_item_bg_borderless);
        // Tapping the add button forwards to the listener set with setChangedListener, if one is
        // set.
        addButton.setOnClickListener(addClickListener);

        setLeftView(label);
        setRightView(addButton);
        AuthUtils.expandTouchArea(addButton, 0, 1000, 1000, 0);
    }

    public void setButtonVisible(boolean visibility) {
        getRightView().setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateTouchDelegate() {
        // Enlarges the input's touch area so taps beside it, over the add button's span, still
        // reach it.
        View editText = getAutoCompleteTextView();
        View rightView = getRightView();
        Rect editTextRect = new Rect();
        editText.getHitRect(editTextRect);

        // Example: with a hit rect right of 500, right padding 10, a button 48 wide and left
        // padding 8, the right edge becomes 566.
        editTextRect.right += editText.getPaddingRight() + rightView.getWidth()
                + rightView.getPaddingLeft();
        editTextRect.top = rightView.getTop();

        TouchDelegate touchDelegate = new TouchDelegate(editTextRect, editText);
        View parent = (View) editText.getParent();
        // Set on the input's direct parent, replacing the delegate there on each layout pass.
        parent.setTouchDelegate(touchDelegate);
    }

    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            View rootView = CompoundLetterView.this.getRootView();
            rootView.getWindowVisibleDisplayFrame(r);
            rootHeight = rootView.getRootView().getHeight();

            // The keyboard height is estimated as the part of the root view not covered by the
            // visible window frame.
            keyboardHeight = rootHeight - (r.bottom - r.top);
            // Example: a root of 1920 with a visible frame 1000 tall gives 920, which is over 640,
            // so the keyboard counts as shown.
            keyboardShown = keyboardHeight > rootHeight / 3;
            updateTouchDelegate();
        }
    };


    private TextView createLabel() {
        // The themed context applies the label style, and setTextAppearance then overrides the
        // text look.
        Context themedContext = new ContextThemeWrapper(getContext(), R.style.compound_letter_view_left_label);
        TextView textView = new TextView(themedContext);
        textView.setTextAppearance(getContext(), R.style.mapp_mailview_label);
        return textView;
    }

    public void setAddressAdapter(AddressbookAutoCompleteAdapter adapter) {
        View view = inflater.inflate(autoCompleteLayoutId, null);
        // The autocomplete layout must inflate to a CompoundAutoCompleteTextView, or this cast
        // throws.
        CompoundAutoCompleteTextView editView = (CompoundAutoCompleteTextView) view;
        // addEditText attaches the text watcher and view id, so the input must be added before the
        // next lines use it.
        addEditText(editView);

        getAutoCompleteTextView().setOnItemClickListener(itemClickListener);
        // The dropdown is anchored to the anchorId view rather than the input itself.
        getAutoCompleteTextView().setDropDownAnchor(anchorId);
        getAutoCompleteTextView().setAdapter(adapter);
    }

    public void setChangedListener(CompoundLetterView.Listener listener) {
        this.listener = listener;
    }

    public void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                StyleableIds.Styleable.styleableGroup15, defStyle, 0);
        try {
            // Attributes 0 to 4 map to label, dropdown anchor, input layout, bubble layout and
            // input id; each one after the label has a default.
            labelText = typedArray.getString(0);
            anchorId = typedArray.getResourceId(1, R.id.gray_line_divider_1);
            autoCompleteLayoutId = typedArray.getResourceId(
                    2, R.layout.new_mail_autocomplete);
            bubbleLayoutId = typedArray.getResourceId(
                    3, R.layout.bubble_item);
            viewId = typedArray.getResourceId(4, 0);
        } finally {
            typedArray.recycle();
        }
    }

    OnClickListener addClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onAddClick();
            }
        }
    };

    public String getRecipientsText() {
        // Joins each EmailAddress's string form with ", ", including any pending typed text.
        return TextUtils.join(", ", getRecipients());
    }

    public List<EmailAddress> getRecipients() {
        List<EmailAddress> recipients = new ArrayList<>();
        // Children before getContentStartIndex, and fixed children, are not treated as recipient
        // bubbles.
        for (int i = getContentStartIndex(); i < getChildCount(); i++) {
            if (!isFixedAt(i)) {
                View bubble = getChildAt(i);
                TextView textView = (TextView) bubble.findViewById(R.id.text);
                String name = textView.getText().toString();
                String email = (String) textView.getTag();
                recipients.add(new EmailAddress(name, email, null));
            }
        }

        // Unfinished text in the input counts as one more recipient, with no name.
        String rest = getTextWatcher().normalize(getAutoCompleteTextView().getText().toString());
        if (!TextUtils.isEmpty(rest)) {
            recipients.add(new EmailAddress(null, rest, null));
        }
        return recipients;
    }

    public String getPendingText() {
        return getTextWatcher().normalize(getAutoCompleteTextView().getText().toString());
    }

    @Override
    public void removeBubble(View bubble) {
        super.removeBubble(bubble);
        // The email is read from the bubble after the base class removes it; it is dropped from
        // the excluded set so it can be suggested again.
        TextView textView = (TextView) bubble.findViewById(R.id.text);

        //TODO move this logic to bubble view
        AddressbookAutoCompleteAdapter adapter = (AddressbookAutoCompleteAdapter) getAutoCompleteTextView().getAdapter();
        if (adapter != null) {
            adapter.removeExcludedEmail((String) textView.getTag());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void unselectBubble(View bubble) {
        hidePopup();
        super.unselectBubble(bubble);
    }

    public boolean isEmpty() {
        // Any child past the content start, fixed or not, makes the field non-empty, as does
        // normalized pending text.
        return getChildCount() - getContentStartIndex() <= 0
                && TextUtils.isEmpty(getPendingText());
    }

    @Override
    protected View createBubble() {
        return inflater.inflate(bubbleLayoutId, null);
    }

    public boolean containsRecipient(StringPair pair) {
        for (int i = getContentStartIndex(); i < getChildCount(); i++) {
            if (!isFixedAt(i)) {
                View bubble = getChildAt(i);
                TextView textView = (TextView) bubble.findViewById(R.id.text);
                String email = (String) textView.getTag();
                // Matching uses the email tag only, so two recipients with the same email and
                // different names count as duplicates. pair.email must not be null.
                if (pair.email.equals(email)) {
                    return true;
                }
            }
        }
        return false;
    }

    public StringPair createRecipient(String address) {
        return new StringPair(address);
    }

    protected void bindRecipient(StringPair itemPair, View bubble) {
        TextView textView = (TextView) bubble.findViewById(R.id.text);
        CropImageView icon = (CropImageView) bubble.findViewById(R.id.left_icon);
        textView.setText(itemPair.name);

        // The avatar is loaded by email and name at avatarSize pixels through the application's
        // image loader.
        MailApplication app = (MailApplication) getContext().getApplicationContext();
        app.getImageLoader().displayAvatar(icon, itemPair.email, itemPair.name, avatarSize, getContext());
        bubble.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.composite_short_fade_in_anim));

        // A bubble whose address fails NetworkUtils.isValidEmail is drawn in its invalid state;
        // the bubble layout must inflate to a BubbleView.
        updateBubbleState(itemPair.email, (BubbleView) bubble);
        textView.setTag(itemPair.email);

        AddressbookAutoCompleteAdapter adapter = (AddressbookAutoCompleteAdapter) getAutoCompleteTextView().getAdapter();
        if (adapter != null) {
            // Exclusion happens only when an adapter is set, so bubbles bound before
            // setAddressAdapter are not excluded.
            adapter.addExcludedEmail(itemPair.email);
        }
    }

    private void updateBubbleState(String address, BubbleView view) {
        view.setInvalid(!NetworkUtils.isValidEmail(address));
    }

    public ArrayList<String> getEmails() {
        ArrayList<String> recipients = new ArrayList<String>();
        // Unlike getRecipients, fixed children are not skipped here.
        for (int i = getContentStartIndex(); i < getChildCount(); i++) {
            View bubble = getChildAt(i);
            TextView textView = (TextView) bubble.findViewById(R.id.text);
            recipients.add((String) textView.getTag());
        }
        String rest = getPendingText();
        if (!TextUtils.isEmpty(rest)) { // token in editText
            recipients.add(rest);
        }
        return recipients;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Starts at index 0, so the label and add button are enabled or disabled along with the
        // bubbles.
        for (int i = 0; i < getChildCount(); i++) {
            View bubble = getChildAt(i);
            bubble.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    public void replaceRecipient(String oldAddress, String newAddress) {
        for (int i = getContentStartIndex(); i < getChildCount(); i++) {
            View bubble = getChildAt(i);
            TextView textView = (TextView) bubble.findViewById(R.id.text);
            CropImageView icon = (CropImageView) bubble.findViewById(R.id.left_icon);
            // Matches on the displayed text, not the email tag, and rewrites every bubble that
            // matches. The new address becomes both the name and the email.
            if (oldAddress.equals(textView.getText().toString())) {
                textView.setText(newAddress);
                textView.setTag(newAddress);
                MailApplication app = (MailApplication) getContext().getApplicationContext();
                app.getImageLoader().displayAvatar(icon, newAddress, newAddress, avatarSize, getContext());
            }
        }
    }

    public void removeLastBubble() {
        int pos = getChildCount() - 1;
        // Does nothing when the last child is fixed or lies before the content start, so the label
        // and fixed items stay.
        if (pos >= getContentStartIndex() && !isFixedAt(pos)) {
            // The address is read before removeView, while the child is still reachable by
            // position.
            String address = getChildAt(pos).findViewById(R.id.text).getTag().toString();
            removeView(getChildAt(pos));

            //TODO move this logic to bubble view
            AddressbookAutoCompleteAdapter adapter =
                    (AddressbookAutoCompleteAdapter) getAutoCompleteTextView().getAdapter();
            if (adapter != null) {
                adapter.removeExcludedEmail(address);
            }
        }
    }

    @Override
    public void removeBubbles() {
        int bubbleLength = getBubbleCount();
        // Calls removeLastBubble getBubbleCount times. Example: 3 bubbles give 3 calls; once a
        // fixed child is last, the remaining calls do nothing.
        for (int i = 0; i < bubbleLength; i++) {
            removeLastBubble();
        }
    }

    @Override
    protected void selectBubble(ViewGroup bubble) {
        super.selectBubble(bubble);
        // The popup is shown after the base class marks the bubble selected.
        showPopup(bubble);
    }

    @Override
    protected void removeSelectedBubble(View validatedBubble) {
        // The popup is hidden first, while getSelectedBubble still returns this bubble, so
        // hidePopup can restore its avatar.
        hidePopup();
        super.removeSelectedBubble(validatedBubble);
    }

    @Override
    public void addEditText(EditText editView) {
        // The watcher is added before super, and the id is set after super registers the field,
        // because updateViewId reads it through getAutoCompleteTextView.
        editView.addTextChangedListener(new RecipientTextWatcher());
        super.addEditText(editView);
        updateViewId();
    }

    class PopupTouchListener implements OnTouchListener {
        /**
         * The selected bubble the popup belongs to.
         */
        View anchor;

        public PopupTouchListener(View anchor) {
            this.anchor = anchor;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            // An outside touch on the bubble itself only unselects it. One elsewhere removes the
            // bubble, unless it falls in the input area. Returning true consumes the event.
            if (action == MotionEvent.ACTION_OUTSIDE) {
                Rect rect = new Rect();
                anchor.getGlobalVisibleRect(rect);
                if (rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    hidePopup();
                    unselectBubble(anchor);
                } else {
                    if (!isTouchInInputArea(event)) {
                        removeSelectedBubble(anchor);
                    }
                }
                return true;
            } else if (action == MotionEvent.ACTION_DOWN) {
                // A touch inside the popup closes it and unselects, and returning false lets the
                // popup handle it too.
                hidePopup();
                unselectBubble(anchor);
            }
            return false;
        }

        private boolean isTouchInInputArea(MotionEvent event) {
            // Only counts while the input has focus. A touch reported at raw (0,0) counts as input
            // area.
            if (getAutoCompleteTextView().hasFocus()) {
                if (event.getRawX() == 0 && event.getRawY() == 0) {
                    return true;
                }

                // Touches below the visible frame, where the keyboard sits, count as input.
                // Example: root 1920 and keyboard 920 count any y above 1000.
                if (keyboardShown && event.getRawY() > (rootHeight - keyboardHeight)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class RecipientTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing more than one character into the input unselects the selected bubble; a
            // single character leaves it selected.
            if (s.length() > 1 && isBubbleSelected()) {
                unselectBubble(getSelectedBubble());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AddressbookAutoCompleteAdapter adapter =
                    (AddressbookAutoCompleteAdapter) getAutoCompleteTextView().getAdapter();
            if (adapter != null) {
                // The clicked position indexes the adapter's suggestions, and the bubble is built
                // from that suggestion's email and name.
                AddressbookAutoCompleteAdapter.Suggestion suggestion =
                        adapter.getSuggestion(position);
                addItem(new StringPair(suggestion.email, suggestion.name));
            }
        }
    };

    private void showPopup(ViewGroup layout) {
        CropImageView icon = (CropImageView) layout.findViewById(R.id.left_icon);
        // The avatar is saved before the delete icon replaces it, so hidePopup can put it back.
        savedDrawable = icon.getDrawable();

        TextView lblEmail = (TextView) layout.findViewById(R.id.text);
        TextView lblEmailPopup = (TextView) inflater.inflate(R.layout.bubble_popup, null);
        int top = (int) getResources().getDimension(R.dimen.bubble_popup_top_margin);
        popupWindow = new PopupWindow(getContext());
        icon.setImageResource(R.drawable.ic_delete_normal);
        icon.setCropToFit(false);

        String email = lblEmail.getTag().toString();
        if (lblEmail.getTag() != null) {
            lblEmailPopup.setText(email);
        }

        // measure(0, 0) uses unspecified specs, so the popup is sized to the label's natural width
        // and height.
        lblEmailPopup.measure(0, 0);
        fixPopupAnchor(popupWindow);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(lblEmailPopup);
        popupWindow.setWidth(lblEmailPopup.getMeasuredWidth());
        popupWindow.setHeight(lblEmailPopup.getMeasuredHeight());
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
        // The popup drops below the bubble, offset down by the top margin dimension.
        popupWindow.showAsDropDown(layout, 0, top);
        // The interceptor is installed after showing, and it drives unselect and remove from
        // outside touches.
        popupWindow.setTouchInterceptor(new PopupTouchListener(layout));
    }

    private boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    private void hidePopup() {
        if (isPopupShowing()) {
            // Restores the icon of whichever bubble is selected now, which is why callers hide
            // before unselecting or removing.
            View bubble = getSelectedBubble();
            if (bubble != null) {
                CropImageView icon = (CropImageView) bubble.findViewById(R.id.left_icon);
                icon.setImageDrawable(savedDrawable);
                icon.setCropToFit(true);
            }
            popupWindow.dismiss();
            // Clearing the field makes isPopupShowing false until the next showPopup.
            popupWindow = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dismisses the popup so its window does not outlive this view.
        hidePopup();
        super.onDetachedFromWindow();
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    private void fixPopupAnchor(PopupWindow popupWindow) {
        // Runs only below API 14. It wraps PopupWindow's private scroll listener so it fires only
        // while the weakly held anchor is still present.
        if (Build.VERSION.SDK_INT < 14) {
            try {
                final Field anchorField;
                anchorField = PopupWindow.class.getDeclaredField("mAnchor");
                anchorField.setAccessible(true);
                Field listenerField = PopupWindow.class.getDeclaredField("mOnScrollChangedListener");
                listenerField.setAccessible(true);
                ViewTreeObserver.OnScrollChangedListener onScrollChangedListener =
                        (ViewTreeObserver.OnScrollChangedListener) listenerField.get(popupWindow);
                final ViewTreeObserver.OnScrollChangedListener originalListener =
                        onScrollChangedListener;
                // forwards scroll events only while the popup's anchor is still referenced
                ViewTreeObserver.OnScrollChangedListener listener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        try {
                            WeakReference<View> mAnchor = (WeakReference<View>) anchorField.get(popupWindow);
                            if (mAnchor != null && mAnchor.get() != null)
                                originalListener.onScrollChanged();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                };
                listenerField.set(popupWindow, listener);
            } catch (Exception e) {
                // Any reflection failure is printed, and the popup keeps its own listener.
                e.printStackTrace();
            }
        }
    }
}
