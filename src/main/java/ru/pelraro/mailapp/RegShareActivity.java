/*
 * Shows the registration share layout and reapplies the orientation setting every time the
 * activity starts.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ui.AnalyticActivity;

public class RegShareActivity extends AnalyticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_share_activity);
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyOrientationSetting();
    }
}
