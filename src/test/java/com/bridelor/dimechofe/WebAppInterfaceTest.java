/*
 * Robolectric tests of paid's page handling and of the WebAppInterface bridge that the page calls
 * as Android. Each test starts a fresh paid and reaches the bridge through the WebView's
 * registered interface. Results are checked through preference files, toasts, dialogs and started
 * intents. Starting a second paid within one test shows which values persist across screens.
 */
package com.bridelor.dimechofe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    private static final String INDEX = "file:///android_asset/index.html";

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private paid start() {
        return Robolectric.buildActivity(paid.class).setup().get();
    }

    private static WebView webView(paid activity) {
        return activity.findViewById(R.id.webViewPaid);
    }

    /** The bridge as the page sees it: the object paid registered under the name "Android". */
    private static paid.WebAppInterface bridge(paid activity) {
        return (paid.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    @Test
    public void savedPageAndScrollAreRestoredAndExcludedPagesNotSaved() {
        String page = "file:///android_asset/ley.html";
        // Seeds a saved page and a scroll offset of 120, so the new screen loads ley.html instead
        // of the index.
        prefs("WebViewState").edit().putString("savedUrl", page).putInt("scrollPosition", 120).commit();
        WebView webView = webView(start());
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // Finishing the restored page applies the saved offset, so scrollY becomes 120.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        assertEquals(120, webView.getScrollY());

        // A finished exam page under examenes-js must not replace the saved URL, which still names
        // ley.html.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/examenes-js/1.html");
        assertEquals(page, prefs("WebViewState").getString("savedUrl", ""));
    }

    @Test
    public void backOnIndexAsksBeforeLeaving() {
        paid activity = start();
        // On the index, back opens a Salir dialog, and its positive button finishes the screen.
        activity.getOnBackPressedDispatcher().onBackPressed();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Salir", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backElsewhereWarnsThenGoesBackOnSecondPress() {
        paid activity = start();
        WebView webView = webView(activity);
        // The page history that the phone's WebView keeps: index.html, then a link to ley.html.
        shadowOf(webView).pushEntryToHistory(INDEX);
        shadowOf(webView).pushEntryToHistory("file:///android_asset/ley.html");

        // The first back press only shows a toast and stays on ley.html; the second goes back
        // through history to the index.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Por favor, utilice los botones de navegación de la aplicación",
                ShadowToast.getTextOfLatestToast());
        assertEquals("file:///android_asset/ley.html", webView.getUrl());

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(INDEX, webView.getUrl());
    }

    @Test
    public void wrongKeyIsRefusedAndIdIsBuildIdWithSdk() {
        paid.WebAppInterface bridge = bridge(start());
        // A wrong key shows a toast and leaves no mail value stored.
        bridge.validarClave("clave-incorrecta");
        assertEquals("Clave incorrecta", ShadowToast.getTextOfLatestToast());
        assertNull(prefs("datos").getString("mail", null));

        // The id is Build.ID with the SDK level joined as text; for example, an ID of AB1 on SDK
        // 33 gives AB133.
        assertEquals(Build.ID + Build.VERSION.SDK_INT, bridge.getId());
    }

    @Test
    public void paymentStateFollowsTrialAndActivation() {
        paid activity = start();
        paid.WebAppInterface bridge = bridge(activity);
        // With no stored flag the trial counts as active, so the payment check passes. Once
        // isCountDownActive is false it fails, until activation stores the receipt Pagó and
        // reopens splash.
        assertTrue(bridge.verificarPago());
        prefs("datos").edit().putBoolean("isCountDownActive", false).commit();
        assertFalse(bridge.verificarPago());
        assertTrue(bridge.verificarApp());

        shadowOf(activity).clearNextStartedActivities();
        bridge.activarDesdeWebView();
        assertEquals("Pagó", prefs("datos").getString("comprobante", ""));
        assertTrue(bridge.verificarPago());
        assertEquals(splash.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tipsComeOnceEachAcrossRestartsThenStartOver() {
        // Five tips from one screen and fifteen from a new one make 20 calls. Matching the whole
        // TipsStorage list with 20 distinct entries proves none repeated, so the shown indices
        // survive the restart.
        Set<String> shown = new HashSet<>();
        paid.WebAppInterface first = bridge(start());
        for (int i = 0; i < 5; i++) {
            shown.add(first.getTip());
        }
        paid.WebAppInterface second = bridge(start());
        for (int i = 0; i < 15; i++) {
            shown.add(second.getTip());
        }
        assertEquals(new HashSet<>(Arrays.asList(TipsStorage.getTips())), shown);
        assertEquals(20, shown.size());

        // The 21st call starts over: it returns a tip already seen, and the stored set of shown
        // indices then holds only that one.
        assertTrue(shown.contains(second.getTip()));
        assertEquals(1, prefs("TipsPreferences").getStringSet("shownIndices", null).size());
    }

    @Test
    public void examCountsAreKeptPerIndex() {
        paid.WebAppInterface bridge = bridge(start());
        bridge.saveCount(1, 7);
        bridge.saveCount(2, 3);
        assertEquals(7, bridge.getCount(1));
        assertEquals(3, bridge.getCount(2));
        // An index never saved reads back as 0.
        assertEquals(0, bridge.getCount(3));
    }

    @Test
    public void pageSettingsAreReadBackByANewScreen() {
        // Both settings start false. Values set on one screen are read by the bridge of a newly
        // started screen, so they are stored, not held in the bridge.
        paid.WebAppInterface first = bridge(start());
        assertFalse(first.isDarkMode());
        assertFalse(first.isTutorialShown());
        first.setDarkMode(true);
        first.setTutorialShown();

        paid.WebAppInterface second = bridge(start());
        assertTrue(second.isDarkMode());
        assertTrue(second.isTutorialShown());
    }

    @Test
    public void deviceHelpers() {
        paid activity = start();
        paid.WebAppInterface bridge = bridge(activity);

        bridge.vibrate();
        // vibrate leaves the system vibrator running.
        assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        shadowOf(activity).clearNextStartedActivities();
        bridge.compartirApp();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share request is wrapped in a chooser, and the inner intent's text carries the
        // download link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://descargas.example/"));

        assertEquals("1.0", bridge.getAppVersion());

        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimOperatorName("Cubacel");
        // Cubacel gives true and Otro gives false, so the answer follows the SIM operator name.
        assertTrue(bridge.getCountryCode());
        shadowOf(telephony).setSimOperatorName("Otro");
        assertFalse(bridge.getCountryCode());

        // Prices come back as preformatted strings, not numbers.
        assertEquals("300.00", bridge.getCupPrice());
        assertEquals("1.00", bridge.getMlcPrice());
        assertEquals("350", bridge.getSaldoMovilPrice());
    }
}
