/*
 * Splash screen that sets default settings and shows the app version. After 1.5 seconds it opens
 * the main screen and finishes itself, so Back does not return here.
 */
package cz.valrono.smsticketgate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

/**
 * Uvodni obrazovka: nastavi vychozi hodnoty, ukaze verzi a otevre hlavni obrazovku.
 */
public class ActivitySplashscreen extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        AppSettings.initDefaults(this);
        ((TextView) findViewById(R.id.textView_version)).setText("Verze " + DeviceUtils.getAppVersion(this));

        // The Handler posts to the main thread's looper, so the activity switch happens on the UI
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(ActivitySplashscreen.this, ActivityMain.class));
                finish();
            }
        }, 1500);
    }
}
