package com.bridelor.dimechofe;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class paid extends AppCompatActivity {
    private WebView webView;
    private SharedPreferences sharedPreferences;
    private boolean countdownWasUsed;
    private final List<String> urlsToExclude;

    String transferAmountMlc;
    String transferAmountCup;
    String transferAmountSaldoMovil;

    private void handlePageFinished(WebView view, String url) {
        String savedUrl = getUrl();
        if (savedUrl != null && savedUrl.equals(url)) {
            int scrollPosition = getScrollPosition(savedUrl);
            view.scrollTo(0, scrollPosition);
        } else {
            view.scrollTo(0, 0); // Inicia desde el principio para nuevas URL
        }
        saveState(url, view.getScrollY());
    }

    private void loadWebViewUrl() {
        String url = getUrl();
        if (url.isEmpty()) {
            webView.loadUrl("file:///android_asset/index.html");
        } else {
            webView.loadUrl(url);
        }
    }

    private void setupOnBackPressedCallback() {
        // Variable para almacenar el tiempo del último toque
        final long DOUBLE_TAP_TIME = 2000; // Tiempo en milisegundos para considerar un doble toque
        final long[] lastBackPressTime = {0};

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                String url = webView.getUrl();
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
                            webView.goBack();
                        }
                    }
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        solicitarPermisos();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            stopCountDown(); // Detener el CountDownTimer cuando la actividad pierde el foco
            saveTimerState(); // Guardar el estado del temporizador
            saveState(webView.getUrl(), webView.getScrollY()); // Guardar el estado actual
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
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

                if (!comprobante.isEmpty() || !mail.isEmpty()) {
                    desactivarApp();
                }
                readSMS();
                theFileExists();
            } else {
                mostrarDialogoSolicitandoPermisos();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    private void saveState(String url, int scrollPosition) {
        if (shouldExcludeUrl(url)) {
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

    private String getUrl() {
        return getSharedPreferences("WebViewState", Context.MODE_PRIVATE)
                .getString("savedUrl", "");
    }

    private int getScrollPosition(String url) {
        return getSharedPreferences("WebViewState", Context.MODE_PRIVATE)
                .getInt("scrollPosition", 0);
    }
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
                long lastStoredTimestamp = sharedPreferences.getLong("comprobante_timestamp", 0);
                do {
                    String numberIndex = cursor.getString(cursor.getColumnIndex("address"));
                    String message = cursor.getString(cursor.getColumnIndexOrThrow("body"));
                    long messageTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

                    if (messageTimestamp > lastStoredTimestamp && esMensajeValido(numberIndex, message)) {
                        almacenarComprobante(message, messageTimestamp);
                        smsFound = true;
                    }
                } while (cursor.moveToNext());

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
            if (message.contains("Monto: " + transferAmountMlc + " USD") &&
                    (message.contains("Beneficiario: 9200000000001111") || message.contains("Beneficiario: 9200XXXXXXXX1111"))) {
                return true;
            }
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
        if (sender.contains("50000000") && message.contains("inicie") && message.contains("DimeChofe") && message.contains("activada correctamente.")) {
            return true;
        }

        return false;
    }

    private void almacenarComprobante(String comprobante, long timestamp) {
        SharedPreferences.Editor editor = getSharedPreferences("datos", Context.MODE_PRIVATE).edit();
        editor.putString("comprobante", comprobante);
        editor.putLong("comprobante_timestamp", timestamp);
        editor.apply();
    }

    private void desactivarApp() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.i("desactivarApp", "Permiso de lectura de SMS no concedido");
            return;
        }

        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://sms/inbox");
            String[] selectionArgs = {"%50000000%"};
            cursor = getContentResolver().query(uri, null, "address LIKE ?", selectionArgs, "date DESC");

            if (cursor != null && cursor.moveToFirst()) {
                int addressIndex = cursor.getColumnIndex("address");
                int bodyIndex = cursor.getColumnIndex("body");
                int dateIndex = cursor.getColumnIndex("date");

                if (addressIndex == -1 || bodyIndex == -1 || dateIndex == -1) {
                    Log.e("desactivarApp", "Columnas necesarias no presentes en el cursor");
                    return;
                }

                do {
                    String sender = cursor.getString(addressIndex);
                    String message = cursor.getString(bodyIndex);
                    long messageDate = cursor.getLong(dateIndex);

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

    private void handleExistingFile(File logFile) {
        String firstLine = leerPrimeraLineaArchivo(logFile);
        String currentDate = getCurrentDate();
        boolean countdownWasUsed = obtenerPreferencia("countdownWasUsed", false);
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
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private void createFileAndStartCountDown() {
        createFile();
        startCountDown();
    }

    private String leerPrimeraLineaArchivo(File logFile) {
        try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
            return br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    private boolean obtenerPreferencia(String key, boolean defaultValue) {
        SharedPreferences sharedPreferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    private void manejarReinstalacion() {
        SharedPreferences sharedPreferences = getSharedPreferences("datos", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String comprobante = sharedPreferences.getString("comprobante", "");
        String mail = sharedPreferences.getString("mail", "");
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
                            editor.putBoolean("alertWasShown", true);
                            editor.apply();
                        }).show();
            }
        } else {
            readSMS();
        }
    }
}
