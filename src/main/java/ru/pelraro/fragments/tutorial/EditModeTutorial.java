/*
 * Full-screen activity that shows the edit-mode tutorial layout, hands the avatar parameters it
 * was started with to the tutorial view, reports each resume to the application's lifecycle
 * handler, and closes on the first touch that reaches it.
 */
package ru.pelraro.fragments.tutorial;

import android.os.Bundle;
import android.view.MotionEvent;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.view.EditModeTutorialView;
import ru.pelraro.ui.AnalyticActivity;

public class EditModeTutorial extends AnalyticActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_edit_mode);
        EditModeTutorialView tutorialView = (EditModeTutorialView) findViewById(R.id.tutorial_view);

        // A missing "avatar_params" extra yields null, which is passed to the view unchanged.
        EditModeTutorialView.AvatarsParams avatarsParams = getIntent().getParcelableExtra("avatar_params");
        tutorialView.setAvatarsParams(avatarsParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MailApplication) getApplication()).getLifecycleHandler().handleResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        finish();
        return super.onTouchEvent(event);
    }
}
