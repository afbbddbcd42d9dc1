/*
 * Shows the splash layout, forces light mode, then after a delay replaces itself with the paid
 * activity.
 */
package com.bridelor.dimechofe;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class splash extends AppCompatActivity {
    private static final int SPLASH_TIMEOUT = 3000;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Verifica si el modo oscuro está activado y lo cambia a claro si es necesario
        int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The default night mode is set for the whole app, so the paid activity also opens light.
        if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // After 3000 ms on the main looper, it starts paid and finishes, so Back cannot return
        // here.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(splash.this, paid.class);
                startActivity(intent);
                finish();
            }
        }, SPLASH_TIMEOUT);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending runnable, so leaving early never launches paid afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
