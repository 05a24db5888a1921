/*
 * Shows the splash layout and posts one delayed task on the main thread, which starts MainActivity
 * after SPLASH_MILLIS and finishes this activity. onDestroy cancels the task, so leaving the
 * splash early opens nothing.
 */
package solredor.MobileVoip.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import logging.Logger;

import solredor.Jumblo.R;

/**
 * The launcher: shows the brand while the app starts, then opens MainActivity and closes.
 */
public class SplashScreenActivity extends AppCompatActivity {

    private static final long SPLASH_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable openMain = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // REORDER_TO_FRONT brings a MainActivity already in the task forward instead of
            // creating another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            // finish removes the splash, so Back from MainActivity does not return to it.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("SPLASH", "onCreate()");
        setContentView(R.layout.activity_splash);
        handler.postDelayed(openMain, SPLASH_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(openMain);
        super.onDestroy();
    }
}
