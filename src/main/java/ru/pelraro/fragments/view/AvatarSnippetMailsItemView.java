/*
 * Snippet mail list item whose measureWidth returns the full width spec size, ignoring the avatar
 * size it is given.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.util.AttributeSet;

public class AvatarSnippetMailsItemView extends SnippetMailsItemView {

    public AvatarSnippetMailsItemView(Context context) {
        super(context);
    }

    public AvatarSnippetMailsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public AvatarSnippetMailsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected int measureWidth(int widthSpecSize, int avatarSize) {
        return widthSpecSize;
    }
}
