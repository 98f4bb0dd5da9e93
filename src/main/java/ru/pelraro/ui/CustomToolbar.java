/*
 * Captures references to the child views the support Toolbar creates for the title, navigation
 * button and menu, which it does not otherwise expose. Each wrapped super call that may create
 * such a view sets a matching in-call flag, and the next child passed to the two-argument addView
 * while that flag is set is recorded. Each reference is taken at most once; later calls leave it
 * unchanged, and the getters return null until then. setBackgroundAlpha and setTitleAlpha let
 * callers fade parts of the bar.
 */
package ru.pelraro.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.widget.ActionMenuPresenter;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

public class CustomToolbar extends Toolbar {
    private View titleView;
    private boolean titleViewCaptured;
    private boolean inTitleCall;

    private View navigationView;
    private boolean navigationViewCaptured;
    private boolean inNavigationCall;

    private View menuView;
    private boolean menuViewCaptured;
    private boolean inMenuCall;

    public CustomToolbar(Context context) {
        super(context);
    }

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Remembers the first child added while the toolbar builds its title, navigation or menu view
    protected void captureChildView(View v) {
        if (inTitleCall && !titleViewCaptured) {
            this.titleView = v;
            titleViewCaptured = true;
            inTitleCall = false;
        } else if (inNavigationCall && !navigationViewCaptured) {
            this.navigationView = v;
            navigationViewCaptured = true;
            inNavigationCall = false;
        } else if (inMenuCall && !menuViewCaptured) {
            this.menuView = v;
            menuViewCaptured = true;
            inMenuCall = false;
        }
    }

    /**
     * Only this overload is intercepted, so children added through other addView overloads are
     * never captured.
     */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        captureChildView(child);
        super.addView(child, params);
    }

    @Override
    public void setTitle(CharSequence title) {
        inTitleCall = true;
        super.setTitle(title);
        inTitleCall = false;
    }

    @Override
    public void inflateMenu(int resId) {
        inMenuCall = true;
        super.inflateMenu(resId);
    }

    @Override
    public void setNavigationContentDescription(int contentDescription) {
        inNavigationCall = true;
        super.setNavigationContentDescription(contentDescription);
        inNavigationCall = false;
    }

    @Override
    public void setNavigationIcon(@Nullable Drawable icon) {
        inNavigationCall = true;
        super.setNavigationIcon(icon);
        inNavigationCall = false;
    }

    @Override
    public void setNavigationOnClickListener(OnClickListener listener) {
        inNavigationCall = true;
        super.setNavigationOnClickListener(listener);
        inNavigationCall = false;
    }

    @Override
    public void setMenu(MenuBuilder menu, ActionMenuPresenter actionMenuPresenter) {
        inMenuCall = true;
        super.setMenu(menu, actionMenuPresenter);
        inMenuCall = false;
    }

    /**
     * Wrapped as well because the first call may create the menu view.
     */
    @Override
    public Menu getMenu() {
        inMenuCall = true;
        Menu menu = super.getMenu();
        inMenuCall = false;
        return menu;
    }

    /**
     * Keeps the RGB bits and replaces alpha; e.g. 0.5 gives (int) 127.5 = 127 = 0x7F, turning
     * 0xFF3366CC into 0x7F3366CC. Backgrounds other than ColorDrawable are left untouched.
     */
    public void setBackgroundAlpha(float alpha) {
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();

            color &= 0x00FFFFFF;
            color |= ((int) (alpha * 0xFF) << 24);

            setBackgroundColor(color);
        }
    }

    public void setTitleAlpha(float alpha) {
        if (titleView != null)
            titleView.setAlpha(alpha);
    }

    public View getTitleView() {
        return titleView;
    }

    public View getNavigationView() {
        return navigationView;
    }

    public View getMenuView() {
        return menuView;
    }
}
