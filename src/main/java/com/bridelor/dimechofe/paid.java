package com.bridelor.dimechofe;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.WebView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class paid extends AppCompatActivity {

    private static final String PREF_PREFIX = "test#";
    private static final boolean SHOW_TOAST_FOR_DEBUG = false;

    private static final int WRITE_EXTERNAL_STORAGE_CODE = 1;
    private static final int REQUEST_READ_SMS = 1;
    private static final int REQUEST_PERMISSIONS = 1;

    private String ID;
    private String oldPass;
    private String address;
    private String idDimeChofe;
    private String APILevel;

    private boolean countdownWasUsed;
    private boolean isCountDownActive;

    private boolean isFirstRun;

    private WebView webView;

    private SharedPreferences sharedPreferences;
    private SharedPreferences prefs;

    private Set<String> shownIndices;


    private CountDownTimer countDownTimer;
    private long timeLeftInMillis;


    /**
     * Field initializers run when the activity object is built, so these date values reflect that
     * moment and are not refreshed afterwards.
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
     * "d" gives the day of the month without padding, so this is 1 to 31.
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


        loadTipsFromClass();

        sharedPreferences = getSharedPreferences("TipsPreferences", MODE_PRIVATE);
        // Copia: el conjunto devuelto por getStringSet no debe modificarse directamente.
        shownIndices = new HashSet<>(sharedPreferences.getStringSet("shownIndices", new HashSet<>()));

        disableDarkModeIfEnabled();

        initializeTimer();

        setupWebView();
        setupOnBackPressedCallback();
    }

    String transferAmountMlc = "1.00";
    String transferAmountCup = "300.00";
    String transferAmountSaldoMovil = "350";


    private List<String> tips = new ArrayList<>(); // Lista de tips
    private Random random = new Random();

    private void loadTipsFromClass() {
        // The array is copied into an ArrayList because Arrays.asList alone returns a fixed-size
        // list.
        tips = new ArrayList<>(Arrays.asList(TipsStorage.getTips()));
    }


    private String getNextTip() {
        // Si ya se mostraron todos, reinicia la lista.
        if (shownIndices.size() == tips.size()) {
            shownIndices.clear();
        }

        // Obtén un índice que no haya sido mostrado.
        List<Integer> availableIndices = new ArrayList<>();
        // Tips must be non-empty here. The reset above keeps this list non-empty when every index
        // has been shown.
        for (int i = 0; i < tips.size(); i++) {
            // Indices are kept as strings because a SharedPreferences string set holds only String
            // values.
            if (!shownIndices.contains(String.valueOf(i))) {
                availableIndices.add(i);
            }
        }

        int randomIndex = availableIndices.get(random.nextInt(availableIndices.size()));


        // The choice is saved at once, so tips already shown stay excluded after the app restarts
        // until every tip has appeared.
        shownIndices.add(String.valueOf(randomIndex));
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("shownIndices", shownIndices);
        editor.apply();


        return tips.get(randomIndex);
    }

    private void disableDarkModeIfEnabled() {
        // The mask isolates the night-mode bits of uiMode.
        int nightMode = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            // The night-mode setting applies to the whole app, not just this activity.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }


    private void checkAppExpiration() {
        Calendar expiryDate = Calendar.getInstance();
        expiryDate.set(2025, Calendar.DECEMBER, 31);

        Calendar today = Calendar.getInstance();
        if (today.compareTo(expiryDate) > 0) {
            appCaducada();
        }
    }

    private void initializeTimer() {
        prefs = getSharedPreferences("datos", MODE_PRIVATE);
        // When nothing is saved, the default is 20 × 60 × 1000 = 1,200,000 ms, which is 20
        // minutes.
        timeLeftInMillis = prefs.getLong("timeLeft", 20 * 60 * 1000);
        setTimeLeftInMillis(timeLeftInMillis);
    }

}
