/*
 * An abstract LetterView that turns text typed into its EditText into bubble child views, one per
 * parsed item. RecipientTextWatcher spots a separator typed at the end of the text, normalizes the
 * text before it and hands it to addItem. That method builds a bubble through createBubble and
 * bindBubble unless containsItem reports a duplicate. KeyHandler commits text on Enter. On
 * backspace in an empty field it first selects the last bubble, and the next backspace removes it.
 * Losing focus also commits pending text. addEditText must be called before typing begins, since
 * it sets the editText field that the watcher and the listeners dereference.
 */
package ru.pelraro.view.letterview;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.util.log.Log;

public abstract class EditableLetterView<T> extends LetterView {
    private static final Log LOG = Log.forClass(EditableLetterView.class);
    private EditText editText;
    /**
     * bubbleSelected and selectedBubble are set together by selectBubble and cleared together by
     * unselectBubble and removeSelectedBubble.
     */
    private boolean bubbleSelected;
    private View selectedBubble;
    private TokenListener tokenListener;
    private ChangedListener changeListener;
    private OnFocusChangeListener focusChangeListener;
    private ResetListener resetListener;
    private ClearListener clearListener;

    public interface TokenListener {
        public void onTokenAdded(View child);
    }

    public interface ClearListener {
        public void onCleared();
    }
    public interface ChangedListener {
        public void onChanged();
    }

    public interface ResetListener {
        public void onTextReset();
    }

    private final RecipientTextWatcher textWatcher = new RecipientTextWatcher();
    private final OnKeyListener keyHandler = new KeyHandler();

    /**
     * Turns typed separators into bubbles and, when layout transitions are supported, keeps a
     * zero-width prefix before the typed text.
     */
    public class RecipientTextWatcher implements TextWatcher {
        private int lastLength = 0;
        boolean needsPrefix = false;
        boolean needsStrip = false;
        /**
         * Semicolon, comma and space end an item. The set is built once per watcher and cannot be
         * changed.
         */
        private final Set<Character> separators;

        {
            final Set<Character> set = new HashSet<Character>();
            set.add(';');
            set.add(',');
            set.add(' ');
            separators = Collections.unmodifiableSet(set);
        }
        
        private boolean isSeparatorAt(CharSequence s, int start) {
        	return separators.contains(s.charAt(start)) 
        			&& start >= s.subSequence(0, s.length() - 1).toString().trim().length();
        }
        
        /**
         * Requires the text to have grown since the last callback, so a one-character replacement
         * of the same length is not treated as typing.
         */
        private boolean isSingleCharInput(int count, CharSequence s) {
        	return count == 1 && s.length() > lastLength;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            LOG.debug( "onTextChanged: s = " + s + " start = " +  start + " before = " + before + " count = " + count );

            if (isSingleCharInput(count, s) && isSeparatorAt(s, start)) {
                // The last character, assumed to be the separator just typed, is dropped before
                // normalizing.
                final String fullEmail = s.subSequence(0, s.length() - 1).toString().trim();
                final String normalizedEmail = normalize(fullEmail);
                if(!TextUtils.isEmpty(normalizedEmail)) {
	                LOG.debug("Email '" + fullEmail + "' should be wrapped in bubble");
	                addBubble(normalizedEmail);
                }
            }
            // Updated on every change so that isSingleCharInput compares against the previous
            // length.
            lastLength = s.length();
        }
        
        /**
         * Recursively drops separators from the front. Example: ",; a" becomes "; a", then " a",
         * then "a". An empty string is returned as is.
         */
        private String stripLeadingSeparators(final String str) {
            String result = str;
            if (0 < str.length()) {
                char ch = str.charAt(0);
                if (separators.contains(ch)) {
                    result = stripLeadingSeparators(str.substring(1, str.length()));
                }
            }
            return result;
        }

        public String normalize(final String source) {
            // The zero-width prefix is removed before trimming, because trim does not treat U+200B
            // as whitespace.
            final String trimmed = source.replace(String.valueOf('\u200b'), "").trim();
            return stripLeadingSeparators(trimmed);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	LOG.debug("beforeTextChanged: s = "  + s + ", start = " + start + ", count = " + count + ", after = " + after);
            if (LetterView.supportsLayoutTransition()) {
                final String text = editText.getText().toString();
            	// A one-character delete at index 0 removes the zero-width prefix. If that prefix
            	// was the whole text, the last bubble, when present and nothing is already
            	// selected, is selected. needsPrefix makes afterTextChanged put the prefix back.
            	if (start == 0 && count == 1 && after == 0) {
                    if (text.length() == 1 && text.charAt(0) == '\u200b' && !isBubbleSelected() && getLastBubble() != null) {
                        selectBubble((ViewGroup) getLastBubble());
                    }
                    needsPrefix = true;
                }
                // Here text still holds the content before the change. A single character inserted
                // at index 0 of non-empty text lands in front of the prefix, so the prefix must be
                // stripped afterwards.
                if (start == 0 && count == 0 && after == 1) {
                    if (text.length() != 0) {
                        needsStrip = true;
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each flag is cleared before setText, because setText runs this watcher's callbacks
            // again and a still-set flag would repeat the rewrite.
            if (needsPrefix) {
                needsPrefix = false;
                final String prefixedText = String.valueOf('\u200b') + editText.getText().toString();
                editText.clearComposingText();
                editText.setText(prefixedText);
                editText.setSelection(1);
                if (resetListener != null) {
                    resetListener.onTextReset();
                }
            } else if (needsStrip) {
                needsStrip = false;
                final String stripedText = editText.getText().toString().replace(String.valueOf('\u200b'), "");
                editText.clearComposingText();
                editText.setText(stripedText);
                // Places the cursor after the first character of the stripped text, just after the
                // character that was inserted at the front.
                editText.setSelection(1);
            }
        }


    }

    private class KeyHandler implements OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            final EditText input = (EditText) v;
            final String text = input.getText().toString().trim();
            
            // Only key-down events are handled; key-up and repeat actions fall through and return
            // false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        final String normalizedEmail = textWatcher.normalize(text);
                        // Non-empty text becomes a bubble, tokenListener is told with this view,
                        // and the key is consumed. With nothing to commit, any selected bubble is
                        // deselected and Enter is passed on.
                        if (!TextUtils.isEmpty(normalizedEmail)){
                            addBubble(normalizedEmail);
                            if (tokenListener != null) {
                                tokenListener.onTokenAdded(EditableLetterView.this);
                            }
                            input.setFocusable(false);
                            input.setFocusableInTouchMode(true);
                      
                            return true;
                        }

                        if (isBubbleSelected()) {
                            unselectBubble(getSelectedBubble());
                        }
                        return false;
                    case KeyEvent.KEYCODE_DEL:
                        // Acts only when children exist past getContentStartIndex. The field
                        // counts as empty when it holds nothing or only the zero-width character.
                        // false is returned so the key still reaches default handling.
                        if (getChildCount() != getContentStartIndex()) {
                            if (EditableLetterView.this.editText.getText().toString().equals(String.valueOf('\u200b')) ||
                            		TextUtils.isEmpty(EditableLetterView.this.editText.getText().toString())) {
                               onBackspaceEmpty();
                            }
                            return false;
                        }
                     default:
                }
            }
            return false;
        }

    }

    public EditText getEditText() {
        return editText;
    }

    public EditableLetterView(final Context context) {
        super(context);
    }

    public EditableLetterView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public EditableLetterView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Wires this view's key handler, text watcher and focus listener to the new field; a later
     * call replaces editText but adds one more watcher.
     */
    @Override
    public void addEditText(final EditText newEditText) {
        super.addEditText(newEditText);
        editText = newEditText;
        editText.setOnKeyListener(keyHandler);
        editText.addTextChangedListener(textWatcher);
        editText.setOnFocusChangeListener(focusListener);
    }

    public void setTokenListener(TokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    public void setChangedListener(ChangedListener changeListener) {
        this.changeListener = changeListener;
    }

    public void removeBubble(View view) {
        // The neighbour is removed first, because its position is computed from the bubble's own
        // index while the bubble is still a child.
        removeNeighbourSeparator(view);
        removeView(view);
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }
    
    private void removeNeighbourSeparator(View view) {
        int bubbleIndex = indexOfChild(view);
        // The first content child with more bubbles after it loses the child that follows it; any
        // other bubble loses the child before it. Example with content starting at 1 and children
        // [x, B0, s, B1]: removing B0 (index 1) targets index 2, and removing B1 (index 3) also
        // targets index 2.
        if (bubbleIndex == getContentStartIndex() && getBubbleCount() > 1) {      
            bubbleIndex++;
            removeSeparatorAt(bubbleIndex);
        } else if (bubbleIndex != getContentStartIndex()) {
            bubbleIndex--;
            removeSeparatorAt(bubbleIndex);
        }
    }
    
    private void removeSeparatorAt(int position) {
        // The child is removed only if isFixedAt reports that position as fixed.
        if(isFixedAt(position)) {
        	removeView(getChildAt(position));
        }
    }

    /**
     * Backspace in an empty field works in two steps: the first press selects the last bubble, the
     * second removes it.
     */
    protected void onBackspaceEmpty() {
        if (isBubbleSelected()) {
            removeSelectedBubble(selectedBubble);
        } else {
            selectBubble((ViewGroup) getLastBubble());
        }
    }

    public void addItem(T item) {
        // The input is reset even when the item turns out to be a duplicate and no bubble is
        // added.
        if (supportsLayoutTransition()) {
            //Prepend a whitespace character that activates backspace button on a on-screen keyboard
            getEditText().setText(String.valueOf('\u200b'));
            getEditText().setSelection(1);
        } else {
            getEditText().setText("");
        }

        if (!containsItem(item)) {
            final View bubble = createBubble();
            // Gives the new bubble its click listener. Because unselectBubble also clears
            // bubbleSelected and selectedBubble, any current selection in the view is dropped.
            unselectBubble(bubble);
            bindBubble(item, bubble);
            addView(bubble);
            if (changeListener != null) {
                changeListener.onChanged();
            }
        }
    }

    private void addBubble(String text) {
        addItem(parseItem(text));
    }

    /**
     * The click listener is detached while selected, so clicks do nothing until unselectBubble
     * restores it.
     */
    protected void selectBubble(ViewGroup bubble) {
        selectedBubble = bubble;
        bubbleSelected = true;
        bubble.setOnClickListener(null);
        bubble.setSelected(true);
    }

    protected void unselectBubble(View bubble) {
        bubble.setOnClickListener(clickListener);
        bubble.setSelected(false);
        bubbleSelected = false;
        selectedBubble = null;
    }

    protected boolean isBubbleSelected() {
        return bubbleSelected;
    }

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            selectBubble((ViewGroup) v);
        }
    };

    /**
     * On focus loss, pending text is committed as a bubble. The outside listener is called for
     * both gaining and losing focus.
     */
    private final OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                final String currentText = editText.getText().toString().trim();
                final String normalizedEmail = textWatcher.normalize(currentText);
                if (!TextUtils.isEmpty(normalizedEmail)) {
                    addBubble(normalizedEmail);
                }
            }
            if (focusChangeListener != null) {
                focusChangeListener.onFocusChange(v, hasFocus);
            }
        }

    };

    /**
     * Returns the last child, or null when no child sits at or past getContentStartIndex.
     */
    public View getLastBubble() {
        final int last = getChildCount() - 1;
        if (last < getContentStartIndex()) {
            return null;
        }

        return getChildAt(last);
    }

    protected View getSelectedBubble() {
        return selectedBubble;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the flag is reset; selectedBubble keeps its reference.
        bubbleSelected = false;
        super.onDetachedFromWindow();
    }

    public RecipientTextWatcher getTextWatcher() {
        return textWatcher;
    }

    public void setFocusChangeListener(OnFocusChangeListener listener) {
        this.focusChangeListener = listener;
    }

    public void setResetListener(ResetListener listener) {
        this.resetListener = listener;
    }

    /**
     * removeBubble notifies changeListener first, then the selection state is cleared and
     * clearListener is told.
     */
    protected void removeSelectedBubble(View selected) {
        removeBubble(selected);
        bubbleSelected = false;
        selectedBubble = null;

        notifyCleared();
    }

    private void notifyCleared() {
        if (clearListener != null) {
            clearListener.onCleared();
        }
    }

    public void setClearListener(ClearListener clearListener) {
        this.clearListener = clearListener;
    }

    /**
     * Subclasses supply the bubble view, bind an item to it, parse normalized text into an item,
     * and report duplicates so addItem can skip them.
     */
    protected abstract View createBubble();

    protected abstract void bindBubble(T item, View view);

    public abstract T parseItem(String text);

    public abstract boolean containsItem(T item);

}
