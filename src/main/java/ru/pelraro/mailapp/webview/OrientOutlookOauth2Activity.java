/*
 * Outlook OAuth2 token activity that, on each resume, applies the orientation from
 * BaseSettingsActivity.getScreenOrientation, but only when the login_rotation resource flag is
 * true.
 */
package ru.pelraro.mailapp.webview;

import com.my.mail.R;

import ru.pelraro.auth.webview.OutlookOauth2AccessTokenActivity;
import ru.pelraro.fragments.settings.BaseSettingsActivity;

public class OrientOutlookOauth2Activity extends OutlookOauth2AccessTokenActivity {

    @Override
    protected void onResume() {
        super.onResume();
        if (getResources().getBoolean(R.bool.login_rotation)) {
            setRequestedOrientation(BaseSettingsActivity.getScreenOrientation(this));
        }
    }
}
