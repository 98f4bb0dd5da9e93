/*
 * Has no layout of its own: on creation it only starts the splash screen and closes itself.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * Started in a new, cleared task after an error the screens cannot recover from: it starts the
 * app again from the splash screen and closes.
 */
public class ClearTaskActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SplashScreenActivity.class));
        // Finishing at once keeps this empty screen out of the back stack beneath the splash
        // screen.
        finish();
    }
}
