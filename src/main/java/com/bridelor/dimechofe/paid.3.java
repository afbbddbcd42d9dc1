package com.bridelor.dimechofe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class paid extends AppCompatActivity {

    int sdk = Build.VERSION.SDK_INT;
    private String idDimeChofe;
    private String ID;
    int hours;
    int days;
    private CountDownTimer countDownTimer;
    String transferAmountMlc;
    String transferAmountCup;
    String transferAmountSaldoMovil;


    private String oldPass;
    private String address;
    private boolean isFirstRun;
    private boolean isCountDownActive;

    private long timeLeftInMillis;
    private WebView webView;




    private void saveTimerState() {





            setTimeLeftInMillis(getTimeLeftInMillis());

    }




    private void stopCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }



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




    private SharedPreferences sharedPreferences;
    public void setTimeLeftInMillis(long timeLeftInMillis) {
        this.timeLeftInMillis = timeLeftInMillis;
        prefs.edit().putLong("timeLeft", timeLeftInMillis).apply();
    }

    public long getTimeLeftInMillis() {
        return timeLeftInMillis;
    }



    private SharedPreferences prefs;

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

                showDialogTiempoDePruebaCaducado();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isCountDownActive", false);
                editor.apply();
            }
        }.start();
    }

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


    private void solicitarPermisos() {
        String[] permissions;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions = new String[] {
                    "android.permission.READ_SMS",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            };
            ActivityCompat.requestPermissions(this, permissions, 1);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions = new String[] {
                    "android.permission.READ_SMS"
            };
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }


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

    private void getSharedPreferencesValues() {
        SharedPreferences sharedPreferences = getSharedPreferences("datos", MODE_PRIVATE);

        // Obtenemos cada uno de los valores desde su respectiva clave
        address = sharedPreferences.getString("comprobante", "");
        oldPass = sharedPreferences.getString("mail", "");
        isFirstRun = sharedPreferences.getBoolean("isFirstRun", true);

        isCountDownActive = sharedPreferences.getBoolean("isCountDownActive", false);
        
        prefs = getSharedPreferences("datos", Context.MODE_PRIVATE);
    }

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

            mContext.startActivity(Intent.createChooser(shareIntent, "Compartir vía"));
        }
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




        @JavascriptInterface
        public String getId() {
            ID = Build.ID;
            idDimeChofe = ID + sdk;
            return idDimeChofe;
        }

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
        @JavascriptInterface
        public void saveCount(int index, int count) {
            SharedPreferences sharedPreferences = getSharedPreferences("test#" + index, MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("count", count);
            editor.apply();
        }

        @JavascriptInterface
        public int getCount(int index) {
            SharedPreferences sharedPreferences = getSharedPreferences("test#" + index, MODE_PRIVATE);
            return sharedPreferences.getInt("count", 0);
        }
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
