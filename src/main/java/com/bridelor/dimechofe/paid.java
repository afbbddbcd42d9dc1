/*
 * Runs the paid-mode screen: a WebView shows bundled HTML pages and talks to Java through
 * WebAppInterface, alongside a timed trial and an activation check. Activation is recorded in the
 * "datos" preferences as a non-empty "comprobante" (from a matching inbox SMS or the JavaScript
 * activation call) or "mail" (from an accepted key), and most gates read those two keys. Each
 * start requests permissions, and the grant result drives the rest of the flow: look for a
 * deactivation SMS, scan the inbox for a payment, then use a hidden file in Downloads to tell a
 * first install from a repeat one before starting or refusing the trial countdown. The countdown
 * persists its remaining time every tick. The WebView's last page and scroll offset are saved when
 * a page finishes and when the window loses focus.
 */
package com.bridelor.dimechofe;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Activity whose state lives in several preference files: "datos" (activation, trial and flags),
 * "WebViewState" (last page), "TipsPreferences" (shown tips), "IntroPrefs" (written by the
 * JavaScript bridge), plus per-counter files named with PREF_PREFIX.
 */
public class paid extends AppCompatActivity {

    /**
     * Prefix for per-index counter preference files; saveCount with index 3 writes to the file
     * "test#3".
     */
    private static final String PREF_PREFIX = "test#";
    private static final boolean SHOW_TOAST_FOR_DEBUG = false;

    private static final int WRITE_EXTERNAL_STORAGE_CODE = 1;
    private static final int REQUEST_READ_SMS = 1;
    /**
     * Request code that onRequestPermissionsResult matches; solicitarPermisos passes it for every
     * request it makes.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * ID and idDimeChofe are filled by the bridge's getId each time it runs.
     */
    private String ID;
    private String oldPass;
    /**
     * address, oldPass, isFirstRun and isCountDownActive are filled only by
     * getSharedPreferencesValues for showAlertDialog; the methods that gate on activation read
     * fresh local copies from preferences instead.
     */
    private String address;
    private String idDimeChofe;
    private String APILevel;

    /**
     * Read by manejarReinstalacion; handleExistingFile uses a local of the same name loaded from
     * preferences, which shadows this field.
     */
    private boolean countdownWasUsed;
    private boolean isCountDownActive;

    private boolean isFirstRun;

    private WebView webView;

    /**
     * sharedPreferences is the tips file opened in onCreate; prefs is "datos", opened by
     * initializeTimer, and it must be set before any setTimeLeftInMillis call.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences prefs;

    /**
     * Indices of tips already shown, kept as strings because preferences only store string sets.
     */
    private Set<String> shownIndices;


    /**
     * Null whenever no countdown runs; stopCountDown cancels it and clears the reference.
     */
    private CountDownTimer countDownTimer;
    /**
     * Remaining trial time in ms, mirrored to "datos"/"timeLeft" by setTimeLeftInMillis.
     */
    private long timeLeftInMillis;


    /**
     * These fields are computed once, when the activity instance is built. The day and hour used
     * by the key checks therefore stay fixed until the activity is recreated, even if the page
     * stays open past the hour or the day.
     */
    int sdk = Build.VERSION.SDK_INT;
    SimpleDateFormat day = new SimpleDateFormat("d");
    SimpleDateFormat year = new SimpleDateFormat("y");

    Calendar calendario = Calendar.getInstance();
    Date d = new Date();

    String dayS = day.format(d);
    String yearS = year.format(d);
    int hours = calendario.get(Calendar.HOUR_OF_DAY);
    /**
     * days ranges from 1 to 31 and hours from 0 to 23; during hour 0 every product that includes
     * hours is 0.
     */
    int days = Integer.parseInt(dayS);
    int years = Integer.parseInt(yearS);



    private final List<String> urlsToExclude = Arrays.asList(
            "file:///android_asset/examenes-js/",
            "file:///android_asset/publicidad/",
            "file:///android_asset/escuelas-practicas.html");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid);

        UpdateChecker updateChecker = new UpdateChecker(this);
        updateChecker.checkForAppUpdate();


        // Tips load before the shown set is restored; getNextTip compares the two sizes, so both
        // must exist before the WebView can call getTip.
        loadTipsFromClass();

        sharedPreferences = getSharedPreferences("TipsPreferences", MODE_PRIVATE);
        // Copia: el conjunto devuelto por getStringSet no debe modificarse directamente.
        shownIndices = new HashSet<>(sharedPreferences.getStringSet("shownIndices", new HashSet<>()));

        // Forces light mode when the system reports night mode, independent of the page's own
        // dark-mode flag in "IntroPrefs".
        disableDarkModeIfEnabled();

        // Must precede setupWebView: it opens prefs, which setTimeLeftInMillis writes to, and
        // loads the saved remaining time before any page can ask about the trial.
        initializeTimer();

        setupWebView();
        setupOnBackPressedCallback();
    }

    /**
     * These prices are returned to JavaScript and are also matched inside incoming SMS text by
     * esMensajeValido, so changing one changes both the shown price and the accepted message.
     */
    String transferAmountMlc = "1.00";
    String transferAmountCup = "300.00";
    String transferAmountSaldoMovil = "350";


    private List<String> tips = new ArrayList<>(); // Lista de tips
    private Random random = new Random();

    private void loadTipsFromClass() {
        // Copies the array into a mutable list; the array from TipsStorage is not kept.
        tips = new ArrayList<>(Arrays.asList(TipsStorage.getTips()));
    }


    /**
     * Picks a random tip not yet shown, records its index and persists the set at once, so the
     * no-repeat cycle survives restarts. Example with 3 tips and shown {"0","2"}: the only
     * available index is 1, so tip 1 is returned and the set becomes full; the next call clears
     * the set and picks among all three. The tip list must not be empty, because with none
     * availableIndices is empty and nextInt(0) throws.
     */
    private String getNextTip() {
        // Si ya se mostraron todos, reinicia la lista.
        if (shownIndices.size() == tips.size()) {
            shownIndices.clear();
        }

        // Obtén un índice que no haya sido mostrado.
        List<Integer> availableIndices = new ArrayList<>();
        for (int i = 0; i < tips.size(); i++) {
            if (!shownIndices.contains(String.valueOf(i))) {
                availableIndices.add(i);
            }
        }

        int randomIndex = availableIndices.get(random.nextInt(availableIndices.size()));


        shownIndices.add(String.valueOf(randomIndex));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("shownIndices", shownIndices);
        editor.apply();


        return tips.get(randomIndex);
    }

    private void disableDarkModeIfEnabled() {
        // Masks uiMode down to the night bits before comparing, since uiMode also carries the UI
        // type.
        int nightMode = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }


    /**
     * Compares the current moment with a fixed final calendar day and shows appCaducada once that
     * moment has passed.
     */
    void checkAppExpiration() {
        Calendar expiryDate = Calendar.getInstance();
        expiryDate.set(2025, Calendar.DECEMBER, 31);

        Calendar today = Calendar.getInstance();
        if (today.compareTo(expiryDate) > 0) {
            appCaducada();
        }
    }

    private void initializeTimer() {
        prefs = getSharedPreferences("datos", MODE_PRIVATE);
        // The default of 20 minutes, 20 × 60 × 1000 = 1,200,000 ms, applies only when no time was
        // ever saved; it is written straight back, so the key exists from then on.
        timeLeftInMillis = prefs.getLong("timeLeft", 20 * 60 * 1000);
        setTimeLeftInMillis(timeLeftInMillis);
    }

    private void setupWebView() {
        // JavaScript in the pages reaches WebAppInterface as the global object "Android".
        webView = findViewById(R.id.webViewPaid);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                handlePageFinished(view, url);
            }
        });
        loadWebViewUrl();
    }

    /**
     * Restores the saved scroll offset only when the finished page is the saved one; a different
     * page starts at the top. The position is saved again right away, so after a restore the
     * stored offset is the restored one. getScrollPosition returns the single stored offset,
     * whatever URL it is given.
     */
    private void handlePageFinished(WebView view, String url) {
        String savedUrl = getUrl();
        if (savedUrl != null && savedUrl.equals(url)) {
            int scrollPosition = getScrollPosition(savedUrl);
            view.scrollTo(0, scrollPosition);
        } else {
            view.scrollTo(0, 0); // Inicia desde el principio para nuevas URL
        }
        // saveState ignores null and excluded URLs, so finishing an excluded page leaves the
        // previous resume point intact.
        saveState(url, view.getScrollY());
    }

    private void loadWebViewUrl() {
        // getUrl returns "" when nothing is saved, and that selects the home page.
        String url = getUrl();
        if (url.isEmpty()) {
            webView.loadUrl("file:///android_asset/index.html");
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Away from the home page, one Back press only shows a hint; a second press within 2000 ms
     * goes back in WebView history. Example: a press at 10,000 ms shows the toast and stores
     * 10,000; a press at 11,500 gives 1,500 ≤ 2000 and goes back. The stamp is not updated on that
     * branch, so a press at 12,800 gives 2,800 and shows the toast again.
     */
    private void setupOnBackPressedCallback() {
        // Variable para almacenar el tiempo del último toque
        final long DOUBLE_TAP_TIME = 2000; // Tiempo en milisegundos para considerar un doble toque
        // Held in a one-element array so the anonymous callback can update it, since captured
        // locals must be effectively final.
        final long[] lastBackPressTime = {0};

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                String url = webView.getUrl();
                // Only the exact home URL asks to exit; any other page, including a null URL,
                // takes the double-tap branch.
                if (url != null && url.equals("file:///android_asset/index.html")) {
                    // Si estamos en la página de inicio, preguntar al usuario si quiere salir
                    new AlertDialog.Builder(paid.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Salir")
                            .setMessage("¿Estás seguro de que quieres salir de la aplicación?")
                            .setPositiveButton("Sí", (dialog, which) -> finish())
                            .setNegativeButton("No", null)
                            .show();
                } else {
                    // Calcular el tiempo transcurrido desde el último toque
                    long currentTime = System.currentTimeMillis();
                    long elapsedTime = currentTime - lastBackPressTime[0];

                    if (elapsedTime > DOUBLE_TAP_TIME) {
                        lastBackPressTime[0] = currentTime;
                        Toast.makeText(paid.this,
                                "Por favor, utilice los botones de navegación de la aplicación",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // Doble toque detectado
                        if (webView.canGoBack()) {
                            // With no history the second press does nothing, so Back never closes
                            // the activity from an inner page.
                            webView.goBack();
                        }
                    }
                }
            }
        };
        // Registered with this activity as lifecycle owner and enabled from creation, so it
        // replaces the default Back handling.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible; the rest of the startup flow continues in
        // onRequestPermissionsResult.
        solicitarPermisos();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus stops the countdown, so trial time passes only while the window has focus;
        // the remaining time and the current page are then saved for the next start.
        if (!hasFocus) {
            stopCountDown(); // Detener el CountDownTimer cuando la actividad pierde el foco
            saveTimerState(); // Guardar el estado del temporizador
            saveState(webView.getUrl(), webView.getScrollY()); // Guardar el estado actual
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // An empty grantResults array, which Android delivers when the request is interrupted,
            // leaves this flag true.
            boolean todosLosPermisosConcedidos = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    todosLosPermisosConcedidos = false;
                    break;
                }
            }
            if (todosLosPermisosConcedidos) {
                SharedPreferences sharedPreferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
                String comprobante = sharedPreferences.getString("comprobante", "");
                String mail = sharedPreferences.getString("mail", "");

                // Deactivation is checked only while an activation is stored. It may clear that
                // activation, so readSMS, called next, sees the updated state.
                if (!comprobante.isEmpty() || !mail.isEmpty()) {
                    desactivarApp();
                }
                // Order matters: readSMS may store a receipt before theFileExists decides whether
                // to start the trial, and startCountDown refuses to run once a receipt or key is
                // stored.
                readSMS();
                theFileExists();
            } else {
                // Any denied permission leads to a dialog that either asks again or closes the
                // activity.
                mostrarDialogoSolicitandoPermisos();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Persists the page and its scroll offset together in "WebViewState"; these two keys are the
     * only resume data.
     */
    private void saveState(String url, int scrollPosition) {
        if (url == null || shouldExcludeUrl(url)) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences("WebViewState", Context.MODE_PRIVATE).edit();
        editor.putString("savedUrl", url);
        editor.putInt("scrollPosition", scrollPosition);
        editor.apply();
    }

    private boolean shouldExcludeUrl(String url) {
        for (String exclude : urlsToExclude) {
            if (url.startsWith(exclude)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" rather than null when nothing was saved.
     */
    private String getUrl() {
        return getSharedPreferences("WebViewState", Context.MODE_PRIVATE)
                .getString("savedUrl", "");
    }

    private int getScrollPosition(String url) {
        return getSharedPreferences("WebViewState", Context.MODE_PRIVATE)
                .getInt("scrollPosition", 0);
    }
    /**
     * Scans the whole inbox, but only while no activation is stored; a matching message newer than
     * the last stored receipt is saved as the receipt, and the activation dialog follows.
     * lastStoredTimestamp is read once before the loop, so several matches can each pass the
     * check, and the last one in cursor order is the one kept. Needs READ_SMS, which
     * onRequestPermissionsResult confirms before its call.
     */
    public void readSMS() {
        boolean smsFound = false;

        SharedPreferences sharedPreferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
        String comprobante = sharedPreferences.getString("comprobante", "");
        String mail = sharedPreferences.getString("mail", "");

        if (!comprobante.isEmpty() || !mail.isEmpty()) {
            return;
        }

        Uri uri = Uri.parse("content://sms/inbox");
        Cursor cursor = null;

        try {
            cursor = getContentResolver().query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                // The default of 0 accepts any message date; desactivarApp moves this value to the
                // deactivation time so older payments are not accepted again.
                long lastStoredTimestamp = sharedPreferences.getLong("comprobante_timestamp", 0);
                do {
                    String numberIndex = cursor.getString(cursor.getColumnIndex("address"));
                    String message = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                    long messageTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

                    // SMS dates are ms since the epoch, the same scale as the stored timestamp.
                    if (messageTimestamp > lastStoredTimestamp && esMensajeValido(numberIndex, message)) {
                        almacenarComprobante(message, messageTimestamp);
                        smsFound = true;
                    }
                } while (cursor.moveToNext());

                // The dialog is shown once per scan, even when several messages matched.
                if (smsFound) {
                    appActivada();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Accepts three shapes of message, each checked by substring on sender and body: a transfer
     * report from one sender, a payment report from a second sender that pairs a fixed amount with
     * an accepted beneficiary, or an activation confirmation sent from the number that also
     * appears in the transfer checks. Amounts come from the price fields and must appear
     * literally, e.g. "Monto: " + "300.00" + " CUP", so "300 CUP" would not match.
     */
    private boolean esMensajeValido(String sender, String message) {
        if (sender.contains("Cubacel") &&
                message.contains("Usted ha transferido") &&
                message.contains(transferAmountSaldoMovil + " CUP") &&
                message.contains("50000000")) {
            return true;
        }

        if (sender.contains("PAGOxMOVIL")) {
            if (message.contains("La recarga") && message.contains("Saldo acreditado: " + transferAmountSaldoMovil + " CUP") && message.contains("50000000")) {
                return true;
            }
            // Each beneficiary is accepted either in full or in its masked form, with the middle
            // digits replaced by X.
            if (message.contains("Monto: " + transferAmountMlc + " USD") &&
                    (message.contains("Beneficiario: 9200000000001111") || message.contains("Beneficiario: 9200XXXXXXXX1111"))) {
                return true;
            }
            // This account is paired with both the CUP price and the mobile-balance amount, as the
            // next check shows; the last account follows the same pattern.
            if (message.contains("Monto: " + transferAmountCup + " CUP") &&
                    (message.contains("Beneficiario: 9200000000002222") || message.contains("Beneficiario: 9200XXXXXXXX2222"))) {
                return true;
            }
            if (message.contains("Monto: " + transferAmountSaldoMovil + " CUP") &&
                    (message.contains("Beneficiario: 9200000000002222") || message.contains("Beneficiario: 9200XXXXXXXX2222"))) {
                return true;
            }
            if (message.contains("Monto: " + transferAmountCup + " CUP") &&
                    (message.contains("Beneficiario: 9200000000003333") || message.contains("Beneficiario: 9200XXXXXXXX3333"))) {
                return true;
            }
            if (message.contains("Monto: " + transferAmountSaldoMovil + " CUP") &&
                    (message.contains("Beneficiario: 9200000000003333") || message.contains("Beneficiario: 9200XXXXXXXX3333"))) {
                return true;
            }

        }
        // This branch does not depend on the sender checks above, so a confirmation message alone
        // is enough to activate.
        if (sender.contains("50000000") && message.contains("inicie") && message.contains("DimeChofe") && message.contains("activada correctamente.")) {
            return true;
        }

        return false;
    }

    /**
     * Stores the full message body as the receipt; any non-empty value counts as activation
     * elsewhere.
     */
    private void almacenarComprobante(String comprobante, long timestamp) {
        SharedPreferences.Editor editor = getSharedPreferences("datos", Context.MODE_PRIVATE).edit();
        editor.putString("comprobante", comprobante);
        editor.putLong("comprobante_timestamp", timestamp);
        editor.apply();
    }

    /**
     * Looks for a newer deactivation notice from the sender whose address contains the fixed
     * number, newest first, and removes both activation keys on the first hit. The timestamp is
     * moved to now, so that notice cannot match again and readSMS only accepts payment messages
     * received after it. Returns early without READ_SMS, and logs provider errors instead of
     * throwing.
     */
    private void desactivarApp() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.i("desactivarApp", "Permiso de lectura de SMS no concedido");
            return;
        }

        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://sms/inbox");
            // LIKE with % on both sides matches the number anywhere in the address, including
            // after a country prefix.
            String[] selectionArgs = {"%50000000%"};
            cursor = getContentResolver().query(uri, null, "address LIKE ?", selectionArgs, "date DESC");

            if (cursor != null && cursor.moveToFirst()) {
                int addressIndex = cursor.getColumnIndex("address");
                int bodyIndex = cursor.getColumnIndex("body");
                int dateIndex = cursor.getColumnIndex("date");

                // getColumnIndex returns -1 for a missing column, and reading that column would
                // throw, so the scan stops early.
                if (addressIndex == -1 || bodyIndex == -1 || dateIndex == -1) {
                    Log.e("desactivarApp", "Columnas necesarias no presentes en el cursor");
                    return;
                }

                do {
                    String sender = cursor.getString(addressIndex);
                    String message = cursor.getString(bodyIndex);
                    long messageDate = cursor.getLong(dateIndex);

                    // Re-read for each row; the stored value only changes on the branch that then
                    // breaks, so every row checked sees the same value.
                    SharedPreferences sharedPreferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
                    long storedTimestamp = sharedPreferences.getLong("comprobante_timestamp", 0);

                    if ((message.contains("ya esta desactivada correctamente") ||
                            message.contains("dispositivo deseado")) &&
                            messageDate > storedTimestamp) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove("comprobante");
                        editor.remove("mail");
                        editor.putLong("comprobante_timestamp", System.currentTimeMillis());
                        editor.apply();

                        Log.i("desactivarApp", "Aplicación desactivada remotamente");
                        // Stops at the newest qualifying notice, because rows come in date DESC
                        // order.
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("desactivarApp", "Error al leer SMS", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Blocking dialog that offers the download page; Cancel only dismisses it, so the app keeps
     * running.
     */
    private void appCaducada() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("App desactualizada");
        builder.setMessage("Esta aplicación está muy desactualizada. ¿Deseas descargar la versión más reciente?");
        builder.setCancelable(false); // Evitar que se cierre al tocar fuera del diálogo

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Abrir URL en el navegador web predeterminado
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://download.example/"));
                startActivity(intent);
            }
        });

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Confirms activation; Continue stops any running trial timer and returns to the home page,
     * where the page can re-check status through verificarPago.
     */
    private void appActivada() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Aplicación activada correctamente \n \n");
        builder.setMessage("Ya recibimos la confirmación de su pago, ahora podrá acceder a todos los exámenes que estaban bloqueados. \n \n " +
                "Que la aplicación le sea de provecho, ante cualquier problema, duda o sugerencia puede contactarme desde el menú de la misma app.\n \n Éxito.");
        builder.setCancelable(false);
        builder.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                stopCountDown(); // Asegúrate de detener el CountDownTimer
                webView.loadUrl("file:///android_asset/index.html");

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * The hidden file in the public Downloads directory outlives the app's own data, so its
     * presence marks a device that ran the trial before. If it is absent, it is created with the
     * current date-time and the trial starts; if it is present, handleExistingFile decides.
     */
    private void theFileExists() {
        File logFile = getLogFile();
        if (logFile.exists()) {
            handleExistingFile(logFile);
        } else {
            createFileAndStartCountDown();
        }
    }

    private File getLogFile() {
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloadsDir, ".logDC.txt");
    }

    /**
     * The first line holds the creation date-time down to the second, so it equals currentDate
     * only within that same second, and the date check passes whenever the flags allow. The trial
     * resumes only if it was used before and its expiry dialog was never accepted. When
     * preferences say the countdown was never used although the file exists, the app data was
     * cleared or the app reinstalled, and manejarReinstalacion handles that case.
     */
    private void handleExistingFile(File logFile) {
        String firstLine = leerPrimeraLineaArchivo(logFile);
        String currentDate = getCurrentDate();
        boolean countdownWasUsed = obtenerPreferencia("countdownWasUsed", false);
        // isDialogShown is set only when the trial-expiry dialog is accepted.
        boolean alertWasShown = obtenerPreferencia("isDialogShown", false);

        if (!alertWasShown && !currentDate.equals(firstLine) && countdownWasUsed) {
            startCountDown();
            readSMS();
        }

        if (!countdownWasUsed) {
            manejarReinstalacion();
        }
    }

    private String getCurrentDate() {
        // Same pattern and locale as createFile, so the string can be compared with the file's
        // first line.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private void createFileAndStartCountDown() {
        createFile();
        startCountDown();
    }

    private String leerPrimeraLineaArchivo(File logFile) {
        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
            // Returns null for an empty file; null never equals the current date, so the caller
            // treats it as a different date.
            return br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException.
        return "";
    }

    private boolean obtenerPreferencia(String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Handles a device where the marker file exists but the countdown flag is missing. Without
     * activation, the trial is marked inactive so verificarPago reports false, the timer is
     * stopped, and a one-time notice is shown; accepting it reloads home, rescans SMS and records
     * alertWasShown. With activation, only the SMS scan runs.
     */
    private void manejarReinstalacion() {
        SharedPreferences sharedPreferences = getSharedPreferences("datos", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String comprobante = sharedPreferences.getString("comprobante", "");
        String mail = sharedPreferences.getString("mail", "");
        // alertWasShown is a key separate from isDialogShown, which belongs to the trial-expiry
        // dialog.
        boolean alertWasShown = sharedPreferences.getBoolean("alertWasShown", false);

        if (comprobante.isEmpty() && mail.isEmpty()) {
            editor.putBoolean("isFirstRun", false);
            editor.putBoolean("isCountDownActive", false);
            editor.apply();
            stopCountDown();
            if (!alertWasShown && !countdownWasUsed) {
                new AlertDialog.Builder(this)
                        .setTitle("¡Hola!")
                        .setMessage("Hemos notado que esta aplicación ya se instaló previamente en este dispositivo. Para acceder al resto de los exámenes te invitamos a comprar la versión completa.")
                        .setCancelable(false)
                        .setPositiveButton("Aceptar", (dialog, which) -> {
                            webView.loadUrl("file:///android_asset/index.html");
                            readSMS();
                            // Recorded only after the user accepts, so if the app closes while the
                            // dialog is open, the notice appears again next time.
                            editor.putBoolean("alertWasShown", true);
                            editor.apply();
                        }).show();
            }
        } else {
            readSMS();
        }
    }




    /**
     * Persists the in-memory remaining time; onTick already writes it each second, so this stores
     * the last value after stopCountDown.
     */
    private void saveTimerState() {





            setTimeLeftInMillis(getTimeLeftInMillis());

    }




    /**
     * Does nothing when no timer runs, so callers can call it without checking; clearing the
     * reference lets a later start create a new timer.
     */
    private void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }



    /**
     * Creates the marker file with the creation date-time as its only line, creating the Downloads
     * directory if it is missing. Errors are reported only by toast or stack trace, and the caller
     * starts the trial regardless.
     */
    private void createFile() {
        File externalStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!externalStorageDir.exists()) {
            if (!externalStorageDir.mkdirs()) {
                Toast.makeText(this, "Error al crear el directorio", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        File logFile = new File(externalStorageDir, ".logDC.txt");
        try {
            if (logFile.exists()) {
                Toast.makeText(this, "El archivo ya existe", Toast.LENGTH_SHORT).show();
            } else {
                if (logFile.createNewFile()) {
                    FileWriter writer = new FileWriter(logFile);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String currentDateTime = sdf.format(new Date());
                    writer.write(currentDateTime);
                    writer.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }




    /**
     * Every call writes to preferences, so the saved remaining time is at most one tick old if the
     * process is killed; prefs must already be opened by initializeTimer.
     */
    public void setTimeLeftInMillis(long timeLeftInMillis) {
        this.timeLeftInMillis = timeLeftInMillis;
        prefs.edit().putLong("timeLeft", timeLeftInMillis).apply();
    }

    public long getTimeLeftInMillis() {
        return timeLeftInMillis;
    }




    /**
     * Starts the trial only while no activation is stored and time remains. The first time, it
     * shows an explanation and starts counting when the user accepts; later it starts at once.
     * Example: 1,200,000 ms remaining and no receipt or key, so the countdown runs; with a stored
     * key it stops instead.
     */
    private void startCountDown() {
        SharedPreferences sharedPreferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
        String address = sharedPreferences.getString("comprobante", "");
        String oldPass = sharedPreferences.getString("mail", "");

        // Si las condiciones no se cumplen, detenemos el contador regresivo
        if (!(address.isEmpty() && oldPass.isEmpty()) || getTimeLeftInMillis() <= 0) {
            stopCountDown();
            return;
        }

        // Verificamos el valor de "pruebaGratuitaAlertShown"
        boolean isAlertShown = sharedPreferences.getBoolean("pruebaGratuitaAlertShown", false);

        // pruebaGratuitaAlertShown is written only from the button, so on the first run counting
        // waits for the user.
        if (!isAlertShown) {
            // Mostramos el diálogo de advertencia
            new AlertDialog.Builder(this)
                    .setTitle("¡Prueba Gratuita!")
                    .setMessage("Has comenzado una prueba gratuita de la versión completa de DimeChofe. Después de transcurrido el tiempo de prueba, necesitarás realizar un pago para seguir accediendo a todas las funcionalidades.")
                    .setCancelable(false)
                    .setPositiveButton("Entendido", (dialog, which) -> {
                        // Actualizamos "pruebaGratuitaAlertShown" después de que el usuario acepta
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("pruebaGratuitaAlertShown", true);
                        editor.apply();

                        // Iniciamos el contador regresivo después de que el usuario acepta
                        iniciarContadorRegresivo();
                    })
                    .show();
        } else {
            // Si ya se mostró el mensaje, iniciamos el contador regresivo directamente
            iniciarContadorRegresivo();
        }
    }

    /**
     * Marks the countdown as used before starting; that flag is what later tells
     * handleExistingFile to resume rather than treat the file as a reinstall. Counts down from the
     * persisted remaining time in 1 s steps, and each tick persists the time and asks the page to
     * refresh, if it defines updateTrialCounter.
     */
    private void iniciarContadorRegresivo() {

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("countdownWasUsed", true);
        editor.apply();

        long[] lastToastTime = {getTimeLeftInMillis()};
        countDownTimer = new CountDownTimer(getTimeLeftInMillis(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                setTimeLeftInMillis(millisUntilFinished);
                webView.post(() -> {
                    webView.evaluateJavascript("if(typeof updateTrialCounter === 'function') updateTrialCounter();", null);
                });
            }

            @Override
            public void onFinish() {
                webView.post(() -> {
                    webView.evaluateJavascript("if(typeof onTrialEnded === 'function') onTrialEnded();", null);
                });

                // The dialog is checked before isCountDownActive is set to false below; reversing
                // these steps would make its isCountDownActive check fail, and the dialog would
                // not appear.
                showDialogTiempoDePruebaCaducado();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isCountDownActive", false);
                editor.apply();
            }
        }.start();
    }

    /**
     * Shows the expiry notice once: only while the trial flag is active (default true), no
     * activation is stored and the dialog was never accepted. Accepting sets all three flags,
     * which also makes verificarPago return false and stops handleExistingFile from resuming the
     * trial.
     */
    private void showDialogTiempoDePruebaCaducado() {
        SharedPreferences sharedPreferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
        String address = sharedPreferences.getString("comprobante", "");
        String oldPass = sharedPreferences.getString("mail", "");

        // Primero, verifica si el contador regresivo sigue activo
        boolean isCountDownActive = sharedPreferences.getBoolean("isCountDownActive", true);

        if (isCountDownActive && address.isEmpty() && oldPass.isEmpty() && !sharedPreferences.getBoolean("isDialogShown", false)) {
            new AlertDialog.Builder(this)
                    .setTitle("El tiempo de prueba ha caducado")
                    .setCancelable(false)
                    .setMessage("Espero que haya disfrutado este tiempo de prueba de la aplicación en su versión completa. Si desea seguir utilizando todos los exámenes, puede realizar a continuación el pago como se indica en la misma app.")
                    .setPositiveButton("Aceptar", (dialog, which) -> {
                        // Si el usuario hace clic en "Aceptar", deshabilita el contador
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("isCountDownActive", false);
                        editor.apply();

                        editor.putBoolean("countdownWasUsed", true);
                        editor.apply();

                        editor.putBoolean("isDialogShown", true);
                        editor.apply();

                        webView.loadUrl("file:///android_asset/index.html");
                    })
                    .show();
        }
    }


    /**
     * Asks for SMS reading on every version and, below Android 10 (API 29), also for external
     * storage writing, which the marker file needs there. The two version checks are exclusive, so
     * each call makes exactly one request.
     */
    private void solicitarPermisos() {
        String[] permissions;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions = new String[] {
                    "android.permission.READ_SMS",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            };
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[] {
                    "android.permission.READ_SMS"
            };
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
        }
    }


    /**
     * Cancel closes the activity, so the app does not continue without the permissions; Accept
     * asks again, and the answer returns through onRequestPermissionsResult.
     */
    private void mostrarDialogoSolicitandoPermisos() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Conceder Permisos")
                .setCancelable(false)
                .setMessage("Para asegurar que la aplicación funcione correctamente, por favor, conceda a continuación los siguientes permisos.")
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        solicitarPermisos();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        builder.show();
    }

    /**
     * Exit confirmation; Accept finishes the activity and Cancel only dismisses the dialog.
     */
    private void finalizarApp() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("¿Deseas salir de la aplicación?");
        builder.setCancelable(false);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Must run before showAlertDialog, which reads the fields set here; it also reassigns prefs to
     * the same "datos" file.
     */
    private void getSharedPreferencesValues() {
        SharedPreferences sharedPreferences = getSharedPreferences("datos", MODE_PRIVATE);

        // Obtenemos cada uno de los valores desde su respectiva clave
        address = sharedPreferences.getString("comprobante", "");
        oldPass = sharedPreferences.getString("mail", "");
        isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);

        isCountDownActive = sharedPreferences.getBoolean("isCountDownActive", false);
        
        prefs = getSharedPreferences("datos", Context.MODE_PRIVATE);
    }

    /**
     * Displays the raw activation and trial values as loaded by getSharedPreferencesValues, except
     * timeLeftInMillis, which is the live field.
     */
    private void showAlertDialog() {
        // Creamos un AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Establecemos los valores de las SharedPreferences en los que se mostrarán en el AlertDialog
        builder.setTitle("Valores de SharedPreferences");
        builder.setMessage("comprobante: " + address +
                "\nmail: " + oldPass +
                "\nisFirstRun: " + isFirstRun +
                "\ntiempoRestante: " + timeLeftInMillis +
                "\nisCountDownActive: " + isCountDownActive);

        // Añadimos un botón "OK" para cerrar el AlertDialog
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Mostramos el AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    // Métodos expuestos al JavaScript del WebView
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void setDarkMode(boolean isDarkMode) {
            // The IntroPrefs values are stored for the page only; the activity forces light mode
            // on its own.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("IntroPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("darkMode", isDarkMode);
            editor.apply();
        }

        @JavascriptInterface
        public boolean isDarkMode() {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("IntroPrefs", MODE_PRIVATE);
            return sharedPreferences.getBoolean("darkMode", false);
        }

        @JavascriptInterface
        public boolean isTutorialShown() {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("IntroPrefs", MODE_PRIVATE);
            return sharedPreferences.getBoolean("tutorialShown", false);
        }

        @JavascriptInterface
        public void setTutorialShown() {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("IntroPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("tutorialShown", true);
            editor.apply();
        }
        @JavascriptInterface
        public void vibrate() {
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator != null && vibrator.hasVibrator()) {
                // A fixed 200 ms vibration, skipped on devices without a vibrator.
                vibrator.vibrate(200);
            }
        }
        @JavascriptInterface
        public void compartirApp() {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "¡Descarga la app DimeChofe!");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    "¡Pulsa este enlace para descargar la app DimeChofe desde su sitio web oficial!\n" +
                            "https://descargas.example/");

            // createChooser lets the user pick the target app each time.
            mContext.startActivity(Intent.createChooser(shareIntent, "Compartir vía"));
        }
        /**
         * variante1, variante2 and variante3 give the page the same three numbers validarClave
         * accepts, though validarClave names them in a different order. Example on day 5 at hour
         * 14 with SDK 33: 5 × 14 × 12345 = 864,150; 5 × 12345 = 61,725; 5 × 33 × 12345 =
         * 2,036,925. The largest value of the hour-based product, 31 × 23 × 12345 = 8,801,985,
         * fits easily in an int.
         */
        @JavascriptInterface
        public int variante1() {
            int resultado=(days*hours*12345);
            return resultado;
        }
        @JavascriptInterface
        public int variante2() {
            int resultado=(days*12345);
            return resultado;
        }
        @JavascriptInterface
        public int variante3() {
            int resultado=(days*Build.VERSION.SDK_INT*12345);
            return resultado;
        }

        /**
         * Setting a receipt is enough for every activation check in this class; the splash
         * activity is then started on top.
         */
        @JavascriptInterface
        public void activarDesdeWebView() {
            // Marcamos la app como pagada estableciendo "comprobante"
            SharedPreferences sharedPreferences = getSharedPreferences("datos", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("comprobante", "Pagó");
            editor.apply();
            // luego cargamos la activity "splash.class"
            Intent intent = new Intent(mContext, splash.class);
            startActivity(intent);


        }
        /**
         * True only when the SIM operator name equals one exact string; with no SIM the name is
         * empty, so the result is false.
         */
        @JavascriptInterface
        public boolean getCountryCode() {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String simOperatorName = telephonyManager.getSimOperatorName();
            if (simOperatorName.equals("Cubacel")) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * The three price getters return the same strings that esMensajeValido matches, keeping
         * the displayed and accepted amounts aligned.
         */
        @JavascriptInterface
        public String getCupPrice() {

            return transferAmountCup;
        }

        @JavascriptInterface
        public String getMlcPrice() {

            return transferAmountMlc;
        }

        @JavascriptInterface
        public String getSaldoMovilPrice() {

            return transferAmountSaldoMovil;
        }


        /**
         * Returns null if the package lookup fails.
         */
        @JavascriptInterface
        public String getAppVersion() {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                return packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
        /**
         * Reports whether full content may be shown: true when a receipt or key is stored,
         * otherwise the trial flag. That flag defaults to true, so a fresh install counts as in
         * trial until the flag is written.
         */
        @JavascriptInterface
        public boolean verificarPago() {
            SharedPreferences sharedPreferences = getSharedPreferences("datos", MODE_PRIVATE);
            String address = sharedPreferences.getString("comprobante", "");
            String oldPass = sharedPreferences.getString("mail", "");
            boolean isCountDownActive = sharedPreferences.getBoolean("isCountDownActive", true);

            if (address.isEmpty() && oldPass.isEmpty()) {
                // El pago está activo si el contador de tiempo todavía está activo
                if (isCountDownActive) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // El pago está activo si "comprobante" o "mail" NO están vacíos
                return true;
            }
        }




        /**
         * Joins the build ID with the SDK number as text, so SDK 33 appends "33", and stores both
         * values in fields.
         */
        @JavascriptInterface
        public String getId() {
            ID = Build.ID;
            idDimeChofe = ID + sdk;
            return idDimeChofe;
        }

        /**
         * Accepts the key only as the exact decimal string of one of the three products, computed
         * from the day and hour captured when the activity was created, e.g. "61725" on day 5. A
         * match is stored under "mail", which counts as activation; anything else shows a toast.
         */
        @JavascriptInterface
        public void validarClave(String base) {
            int variante1 = (days * sdk * 12345);
            int variante2 = (days * hours * 12345);
            int variante3 = (days * 12345);
            String claveVariante1 = Integer.toString(variante1);
            String claveVariante2 = Integer.toString(variante2);
            String claveVariante3 = Integer.toString(variante3);
            if (claveVariante2.equals(base) || claveVariante1.equals(base) || claveVariante3.equals(base)) {
                SharedPreferences.Editor editor = getSharedPreferences("datos", MODE_PRIVATE).edit();
                editor.putString("mail", base);
                editor.apply();
            } else {
                Toast.makeText(mContext, "Clave incorrecta", Toast.LENGTH_LONG).show();
            }
        }
        /**
         * Each index gets its own preference file, named PREF_PREFIX + index, holding a single
         * "count" key.
         */
        @JavascriptInterface
        public void saveCount(int index, int count) {
            SharedPreferences sharedPreferences = getSharedPreferences(PREF_PREFIX + index, MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("count", count);
            editor.apply();
        }

        /**
         * Returns 0 for an index that was never saved.
         */
        @JavascriptInterface
        public int getCount(int index) {
            SharedPreferences sharedPreferences = getSharedPreferences(PREF_PREFIX + index, MODE_PRIVATE);
            return sharedPreferences.getInt("count", 0);
        }
        /**
         * Delegates to getNextTip, so each call uses up a tip and persists the shown set.
         */
        @JavascriptInterface
        public String getTip() {
            return getNextTip();
        }

        @JavascriptInterface
        public boolean verificarApp() {
            return true;
        }
    }
}
