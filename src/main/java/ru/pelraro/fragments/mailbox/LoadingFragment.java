/*
 * Placeholder fragment that shows a centred, indeterminate progress wheel. It keeps no state and
 * reads no arguments, so the pager can recreate it at any time. The FrameLayout fills the page
 * while the wheel keeps its own size, centred through Gravity.CENTER in its layout params.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The last page of the reading pager while more messages are being loaded: only a progress
 * wheel. EndlessViewPagerAdapter replaces it with the message pages once they arrive.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        ProgressBar progress = new ProgressBar(inflater.getContext());
        layout.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }
}
