/*
 * Hosts the avatar crop fragment from its layout and applies the orientation setting on each
 * resume. On back it has the fragment delete the avatar, then runs the normal back handling.
 */
package ru.pelraro.ui;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.CropAvatarFragment;

public class CropAvatarActivity extends AnalyticActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_avatar_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyOrientationSetting();
    }

    @Override
    public void onBackPressed() {
        // The layout must contain the fragment under crop_avatar_fragment.
        CropAvatarFragment cropAvatarFragment = (CropAvatarFragment) getSupportFragmentManager().findFragmentById(R.id.crop_avatar_fragment);
        cropAvatarFragment.deleteAvatar();
        super.onBackPressed();
    }
}
