package com.bridelor.dimechofe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TrialAndPaymentTest {
    private static final String[] READ_SMS = {Manifest.permission.READ_SMS};

    /** The phone's SMS inbox (content://sms/inbox): empty until a test puts a message in it. */
    public static class SmsInbox extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // Passing null gives an in-memory database, and each provider instance has its own, so
            // every test starts with an empty inbox.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI and always reads the one inbox table, passing paid's projection,
            // filter and sort order straight to SQLite.
            return db.query("inbox", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the given URI; a failed insert yields -1 from SQLite and
            // so a URI ending in -1.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("inbox", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * create("sms") registers the provider under the sms authority, so paid's inbox queries reach
     * it; JUnit builds a new test instance, and so a new provider, for each test.
     */
    private final SmsInbox inbox = Robolectric.buildContentProvider(SmsInbox.class).create("sms").get();

    private SharedPreferences datos() {
        return context.getSharedPreferences("datos", Context.MODE_PRIVATE);
    }

    private void receiveSms(String address, String body, long date) {
        ContentValues sms = new ContentValues();
        sms.put("address", address);
        sms.put("body", body);
        sms.put("date", date);
        inbox.insert(Uri.parse("content://sms/inbox"), sms);
    }

    private static AlertDialog latestDialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so the work the button handler posted runs before the test checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Marker file in the public Downloads folder: startTrial expects it after a first grant, and
     * reinstallGetsNoNewTrial writes it in advance.
     */
    private static File logFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".logDC.txt");
    }

    /** Starts paid and answers its permission request as the user would. */
    private paid startAnswering(boolean grant) {
        paid activity = Robolectric.buildActivity(paid.class).setup().get();
        // The grant is made before the callback, so any permission check inside paid already sees
        // READ_SMS as granted.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_SMS);
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1, READ_SMS, new int[] {result});
        return activity;
    }

    private paid startTrial() {
        paid activity = startAnswering(true);
        assertTrue(logFile().exists());
        click(latestDialog("¡Prueba Gratuita!"), DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    @Test
    public void deniedPermissionAsksAgainOrFinishes() {
        paid activity = startAnswering(false);
        // After a denial paid requests READ_SMS again and shows a dialog whose negative button
        // closes the screen.
        assertArrayEquals(READ_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        click(latestDialog("Conceder Permisos"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeTrialCountsDownToItsEnd() {
        paid activity = startTrial();
        WebView webView = activity.findViewById(R.id.webViewPaid);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 20 * 60 * 1000 is 1,200,000 ms, which is twenty minutes; one second in, the stored time
        // left is already below it and the page counter has been refreshed.
        assertTrue(datos().getLong("timeLeft", 0) < 20 * 60 * 1000);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("updateTrialCounter()"));

        // Twenty more minutes run the countdown out. The page is told, the expiry dialog shows,
        // and the flag must be stored as false, since the read default true would fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onTrialEnded()"));
        latestDialog("El tiempo de prueba ha caducado");
        assertFalse(datos().getBoolean("isCountDownActive", true));
    }

    @Test
    public void losingFocusStopsTheTrialAndKeepsTheTimeLeft() {
        paid activity = startTrial();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Losing focus stops the countdown: five seconds later the saved time left is unchanged.
        activity.onWindowFocusChanged(false);
        long left = datos().getLong("timeLeft", 0);
        assertTrue(left < 20 * 60 * 1000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(left, datos().getLong("timeLeft", 0));
    }

    @Test
    public void reinstallGetsNoNewTrial() throws IOException {
        // A log file present before the first start makes paid greet instead of offering a trial,
        // and the countdown stays off.
        logFile().getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(logFile())) {
            writer.write("2026-01-01 10:00:00");
        }
        startAnswering(true);

        latestDialog("¡Hola!");
        assertFalse(datos().getBoolean("isCountDownActive", true));
    }

    @Test
    public void transferSmsActivatesTheApp() {
        // A 300.00 CUP transfer notice from the PAGOxMOVIL sender is stored word for word as the
        // receipt and activates the app.
        String payment = "PAGOxMOVIL: Transferencia realizada. Monto: 300.00 CUP. Beneficiario: 9200XXXXXXXX2222";
        receiveSms("PAGOxMOVIL", payment, System.currentTimeMillis());
        startAnswering(true);

        assertEquals(payment, datos().getString("comprobante", ""));
        latestDialog("Aplicación activada correctamente \n \n");
    }

    @Test
    public void transferOfAnotherAmountActivatesNothing() {
        // The same sender with 200.00 CUP is not accepted, so no receipt is stored and the trial
        // offer appears instead.
        receiveSms("PAGOxMOVIL", "Monto: 200.00 CUP. Beneficiario: 9200XXXXXXXX2222", System.currentTimeMillis());
        startAnswering(true);

        assertEquals("", datos().getString("comprobante", ""));
        latestDialog("¡Prueba Gratuita!");
    }

    @Test
    public void deactivationSmsClearsThePayment() {
        // The payment is dated 60,000 ms ago and the deactivation message 1,000 ms after it, so
        // the message is newer; after it, both stored keys must be gone.
        long paidAt = System.currentTimeMillis() - 60_000;
        datos().edit().putString("comprobante", "pago").putString("mail", "clave")
                .putLong("comprobante_timestamp", paidAt).commit();
        receiveSms("50000000", "Su aplicación ya esta desactivada correctamente.", paidAt + 1000);
        startAnswering(true);

        assertNull(datos().getString("comprobante", null));
        assertNull(datos().getString("mail", null));
    }
}
