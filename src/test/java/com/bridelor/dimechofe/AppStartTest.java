/*
 * Robolectric tests of the start path. The splash shows its logo and, after a delay, starts paid
 * once and finishes. paid then loads its bundled index page with a JavaScript bridge and, when the
 * app is out of date, offers a download page. The tests advance the main looper's clock instead of
 * waiting, so delayed work runs only when a test idles the looper.
 */
package com.bridelor.dimechofe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashShowsLogoThenOpensPaidAndFinishes() {
        splash activity = Robolectric.buildActivity(splash.class).setup().get();
        ImageView logo = activity.findViewById(R.id.imageView3);
        assertNotNull(logo.getDrawable());

        // Moves the main looper's clock forward three seconds, which runs any task the splash
        // posted with a delay up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(paid.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void splashOpensPaidOnceAfterRotationAndNotAfterBack() {
        // One splash is recreated as on rotation, and a second is backed out of and destroyed;
        // both happen before the clock moves.
        ActivityController<splash> rotated = Robolectric.buildActivity(splash.class).setup();
        rotated.recreate();
        ActivityController<splash> left = Robolectric.buildActivity(splash.class).setup();
        left.get().getOnBackPressedDispatcher().onBackPressed();
        left.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Exactly one launch is expected across the whole application. The first read finds an
        // intent and the second finds none, so the recreated splash adds no launch and the
        // destroyed one fires none.
        assertNotNull(app.getNextStartedActivity());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void paidLoadsIndexWithTheBridge() {
        paid activity = Robolectric.buildActivity(paid.class).setup().get();
        WebView webView = activity.findViewById(R.id.webViewPaid);
        ShadowWebView shadow = shadowOf(webView);

        assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof paid.WebAppInterface);
    }

    @Test
    public void outdatedAppOffersTheDownloadPage() {
        paid activity = Robolectric.buildActivity(paid.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App desactualizada", shadowOf(dialog).getTitle().toString());

        // Clears the intents recorded during setup, so the next one read comes from the button
        // click.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://download.example/", download.getDataString());
    }
}
