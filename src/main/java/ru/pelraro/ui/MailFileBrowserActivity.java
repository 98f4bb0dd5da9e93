/*
 * Wraps the file browser screen with custom open and close slide animations and, on API 18 only, a
 * layout workaround from SettingsActivity.
 */
package ru.pelraro.ui;

import android.os.Build;
import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.filemanager.FileBrowserActivity;
import ru.pelraro.fragments.settings.SettingsActivity;

public class MailFileBrowserActivity extends FileBrowserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_in, R.anim.activity_exit_in);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Applied only when the running platform is exactly Android 4.3 (API 18).
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SettingsActivity.applyApi18Workaround(this, findViewById(android.R.id.content));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set in onPause so the exit animation is in place when the activity leaves the screen.
        overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
    }

}
