/*
 * Supplies one TutorialPageFragment per Tutorial constant, in declaration order. Each page is
 * given the constant's string and drawable resource ids as fragment arguments.
 */
package ru.pelraro.fragments.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.my.mail.R;

import ru.pelraro.fragments.tutorial.TutorialPageFragment;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

    /**
     * The declaration order is the page order, and each added constant adds one page.
     */
    private static enum Tutorial {
        SECURITY(R.string.tutorial_security, R.drawable.tutorial_security),
        BIG_SIZE(R.string.tutorial_big_size, R.drawable.tutorial_big_size),
        MOBILE_ONLY(R.string.tutorial_mobile_only, R.drawable.tutorial_mobile_only);

        private final int titleRes;
        private final int iconRes;

        Tutorial(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return Tutorial.values().length;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on every call, and putting the values into arguments means they
        // come back when the system recreates the fragment.
        TutorialPageFragment fragment = new TutorialPageFragment();
        Tutorial tutorial = Tutorial.values()[position];

        Bundle args = new Bundle();
        args.putInt("param_string", tutorial.titleRes);
        args.putInt("param_drawable", tutorial.iconRes);
        fragment.setArguments(args);

        return fragment;
    }
}
