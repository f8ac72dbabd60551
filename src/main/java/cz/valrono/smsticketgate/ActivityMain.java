/*
 * Home screen that loads the ticket store, asks for camera and storage permissions on Android 6
 * and later, binds ServiceComm and shows an HTML event summary built by TicketStore. Sync starts
 * from both onServiceConnected and onResume, whichever of them finds the service bound and a gate
 * token stored, and it then starts ServiceComm as a started service and begins download and
 * upload. Closing the gate stops the download at once and, when no used tickets wait, also stops
 * the upload, closes the gate off the main thread and stops the service.
 */
package cz.valrono.smsticketgate;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebView;

/**
 * Hlavni obrazovka: souhrn akci a cesty na branu, nacteni akce, seznam vstupenek a nastaveni.
 * Dokud je brana otevrena (GateApi drzi token), bezi v ServiceComm stahovani i odesilani.
 */
public class ActivityMain extends Activity {

    private ServiceComm serviceComm;
    private WebView summaryView;

    /**
     * serviceComm is null until the binding connects and again after a disconnect, which is why
     * every user checks it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceComm = ((ServiceComm.LocalBinder) service).getService();
            startSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceComm = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        summaryView = findViewById(R.id.webView_summary);
        TicketStore.getInstance().load(this);
        // the gate's camera and the export to external storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Results are not handled here; request code 0 is not read anywhere in this class.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        // BIND_AUTO_CREATE creates the service for the binding; startService in startSync keeps it
        // running apart from this activity.
        bindService(new Intent(this, ServiceComm.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, so events loaded on another screen show up on return.
        summaryView.loadDataWithBaseURL(null, TicketStore.getInstance().buildSummaryHtml(this), "text/html", "utf-8", null);
        // also right after an event was loaded, which opened the gate
        startSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the bindService in onCreate; a service that was started keeps running.
        unbindService(serviceConnection);
    }

    private void startSync() {
        // No token means the gate is closed, and then nothing is started.
        if (serviceComm != null && GateApi.getInstance().getToken(this) != null) {
            startService(new Intent(this, ServiceComm.class));
            serviceComm.startDownload();
            serviceComm.startUpload();
        }
    }

    public void onClickGate(View view) {
        startActivity(new Intent(this, ActivityGate.class));
    }

    public void onClickLoad(View view) {
        startActivity(new Intent(this, ActivityAction.class));
    }

    public void onClickList(View view) {
        startActivity(new Intent(this, ActivityListTickets.class));
    }

    public void onClickSettings(View view) {
        startActivity(new Intent(this, ActivitySettings.class));
    }

    /**
     * Stahovani konci hned. Ceka-li jeste nejaky pouzity tiket, zavre branu az upload po jeho odeslani.
     */
    public void onClickCloseGate(View view) {
        if (serviceComm == null) {
            return;
        }
        serviceComm.stopDownload();
        // With used tickets still waiting, upload and the service keep running.
        if (serviceComm.getUsedTicketCount() == 0) {
            serviceComm.stopUpload();
            // closeGate runs on its own thread instead of the main thread; stopService below does
            // not wait for it.
            new Thread() {
                @Override
                public void run() {
                    GateApi.getInstance().closeGate(ActivityMain.this);
                }
            }.start();
            stopService(new Intent(this, ServiceComm.class));
        }
    }
}
