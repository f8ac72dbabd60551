package cz.valrono.smsticketgate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Slouzba na komunikaci
 */
public class ServiceComm extends Service {

    /**
     * Activities bind locally and call the service methods directly on this instance.
     */
    private final IBinder binder = new LocalBinder();

    private Bitmap bmIcon;

    // Written by the activities' calls and the upload loop, read by the loops' threads.
    private volatile boolean downloading;
    private OnTicketsListener callback;
    private volatile boolean uploading;
    // The loops that run now; a loop whose thread was replaced by a newer start ends.
    private volatile Thread downloadThread;
    private volatile Thread uploadThread;

    private NotificationManager notificationManager;

    /**
     * queueTicket fills this list from any thread and the upload loop drains it. Every access is
     * synchronized on the list itself.
     */
    private List<Ticket> pendingTickets = new ArrayList<Ticket>();
    /**
     * After onCreate, only the upload loop changes this list. It holds tickets until the server
     * accepts them and is mirrored to the UsedTickets preferences.
     */
    private List<Ticket> usedTickets = new ArrayList<Ticket>();

    private enum TransferState {
        UPLOAD_NONE, UPLOAD_GREEN, UPLOAD_RED, DOWNLOAD_NONE, DOWNLOAD_GREEN, DOWNLOAD_RED
    }

    /**
     * Prijemce pouzitych tiketu stazenych ze serveru.
     */
    public interface OnTicketsListener {
        /**
         * @param tickets pouzite tikety stazene ze serveru
         */
        void onTicketsReady(List<Ticket> tickets);
    }

    // lokalne bindovani pro Activity
    public class LocalBinder extends Binder {
        ServiceComm getService() {
            return ServiceComm.this;
        }
    }

    /**
     * Nacte z SharedPreferences jestli se ma stahovat a/ nebo odesilat data.
     */
    private void restoreState() {
        // The flags survive a process restart, so onCreate can resume the loops that were running
        // when the service was killed.
        SharedPreferences sp = getSharedPreferences("StateService", Context.MODE_PRIVATE);
        downloading = sp.getBoolean("download", false);
        uploading = sp.getBoolean("upload", false);
    }

    /**
     * Nacte z SharedPreferences pouzite tikety. Ty, ktere se nepodarilo odeslat z predchoziho behu aplikace.
     */
    private void loadUsedTickets() {
        SharedPreferences sp = getSharedPreferences("UsedTickets", Context.MODE_PRIVATE);
        // Entries are stored as code_i, key_i and date_i for i from 0 to count-1. A missing count,
        // as after a clear, gives 0 and loads nothing.
        int count = sp.getInt("count", 0);
        for (int i = 0; i < count; i++) {
            Ticket ticket = new Ticket();
            ticket.code = sp.getString("code_" + i, "");
            ticket.key = sp.getString("key_" + i, "");
            ticket.date = sp.getString("date_" + i, "");
            usedTickets.add(ticket);
        }
        Log.debug("nacteno " + count + " odbavenych ale neodeslaych tiketu.");
    }

    /**
     * Zobrazi notifikaci, ze neco probiha.
     * @param state stav komunikace
     */
    private void showNotification(TransferState state) {

        Intent notificationIntent = new Intent(this, ActivitySplashscreen.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        String title = getResources().getString(R.string.app_name);
        String text;
        // The text depends only on the downloading flag.
        if (downloading) {
            text = "Brána je otevřená...";
        } else {
            text = "Brána se zavírá...";
        }


        // Uprava pro Android 8 (SDK 26)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("chanelSmsTicketGate", "Notifikace", importance);
            notificationChannel.setDescription("SmsTicketGate - stav komunikace.");
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "chanelSmsTicketGate")
                .setSmallIcon(R.drawable.notify).setLargeIcon(bmIcon).setContentTitle(title).setContentText(text).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(pendingIntent);
        Notification notification = nb.build();

        // Both loops post and cancel id 1, so they share one notification and either loop ending
        // removes it.
        notificationManager.notify(1, notification);
    }

    /**
     * Zahaji stahovani dat. Nacte pouzite a nove tikety ze serveru a ulozi je.
     */
    private void startDownloadThread() {
        Thread thread = new Thread() {
            @Override public void run() {
                downloadLoop();
            }
        };
        downloadThread = thread;
        thread.start();
    }

    /**
     * Zahaji odesilani pouzitych tiketu na server.
     */
    private void startUploadThread() {
        Thread thread = new Thread() {
            @Override public void run() {
                uploadLoop();
            }
        };
        uploadThread = thread;
        thread.start();
    }

    /**
     * Zapise do SharedPreferences jestli se ma stahovat a/ nebo odesilat data.
     */
    private void saveState() {
        SharedPreferences sp = getSharedPreferences("StateService", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("download", downloading);
        editor.putBoolean("upload", uploading);
        // commit writes synchronously, so the flags are stored before any thread is started.
        editor.commit();
    }

    /**
     * Ulozi do SharedPreferences pouzite tikety. Ty, ktere se nepodarilo odeslat, a je treba je udrzet v pameti i po
     * zavreni aplikace.
     */
    private void saveUsedTickets() {
        Log.debug("Ukladani " + usedTickets.size() + " odbavenych ale neodeslaych tiketu...");
        SharedPreferences sp = getSharedPreferences("UsedTickets", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        int count = usedTickets.size();
        // With no tickets the whole file is cleared, so the next load reads count 0 instead of old
        // entries.
        if (count == 0) {
            editor.clear();
        } else {
            // Keys above the new count stay in the file but are never read, because loading stops
            // at count.
            editor.putInt("count", count);
            for (int i = 0; i < count; i++) {
                Ticket ticket = usedTickets.get(i);
                editor.putString("code_" + i, ticket.code);
                editor.putString("key_" + i, ticket.key);
                editor.putString("date_" + i, ticket.date);
            }
        }
        editor.commit();
    }

    /**
     * Smycka, ktera stahuje data.
     */
    private void downloadLoop() {
        Log.debug("zacina...");

        // These locals hide the field of the same name. syncTickets fills them, and the field
        // stays the upload queue.
        List<Ticket> usedTickets = new ArrayList<Ticket>();
        List<Ticket> newTickets = new ArrayList<Ticket>();

        while (downloading && downloadThread == Thread.currentThread()) {

            showNotification(TransferState.DOWNLOAD_GREEN);

            Log.debug("  cteni pouzitych a novych tiketu...");
            // Any non-zero result counts as a failure. The wait below still runs before the next
            // try.
            int result = GateApi.getInstance().syncTickets(this, usedTickets, newTickets);
            if (result != 0) {
                showNotification(TransferState.DOWNLOAD_RED);
            } else {
                if (!usedTickets.isEmpty() || !newTickets.isEmpty()) {
                    TicketStore.getInstance().load(this);
                    TicketStore.getInstance().syncUsed(usedTickets);
                    TicketStore.getInstance().addTickets(newTickets);
                    // With a listener attached, saving is left to it. Otherwise the store is saved
                    // here.
                    if (callback != null) {
                        callback.onTicketsReady(usedTickets);
                    } else {
                        TicketStore.getInstance().save(this);
                    }
                }
            }

            // Jak dlouho cekat, nez znovu stahovat data.
            int wait = GateApi.getInstance().getCheckInterval(this);
            // Sleeping in one-second steps lets stopDownload end the loop within about a second
            // instead of after the whole interval.
            for (int i = 0; i < wait && downloading; i++) {
                DeviceUtils.sleep(1000);
                showNotification(TransferState.DOWNLOAD_NONE);
            }
        }
        notificationManager.cancel(1);

        Log.debug("konci...");
    }

    /**
     * Smycka, ktera vysila pouzite tikety.
     */
    private void uploadLoop() {
        Log.debug("zacina...");
        while (uploading && uploadThread == Thread.currentThread()) {

            // Ze synchronizovaneho seznamu prevedu tikety do lokalniho seznamu.
            synchronized (pendingTickets) {
                // Tickets are moved and saved before the lock is released, so a ticket is stored
                // before it leaves pendingTickets.
                usedTickets.addAll(pendingTickets);
                if (pendingTickets.size() > 0) {
                    saveUsedTickets();
                }
                pendingTickets.clear();
            }

            // Vysilam jen v pripade neprazdneho seznamu.
            int result = 0;
            if (usedTickets.size() > 0) {

                showNotification(TransferState.UPLOAD_GREEN);

                Log.debug("  upload pouzitych tiketu...");
                // usedTickets is cleared only when this returns 0, so a failed batch is sent again
                // on the next pass together with newer tickets.
                result = GateApi.getInstance().sendUsedTickets(this, usedTickets);
                if (result == 0) {
                    // Odeslano, seznam uz neni treba drzet.
                    usedTickets.clear();
                    saveUsedTickets();

                    // When downloading has already stopped, the first successful upload ends the
                    // session. The loop stops, the gate is closed and the service stops itself.
                    if (!downloading) {
                        stopUpload();
                        // Zavru branu.
                        GateApi.getInstance().closeGate(this);
                        stopSelf();
                    }

                } else {
                    // Pri odesilani doslo k chybe.
                    showNotification(TransferState.UPLOAD_RED);
                }
            }

            // Jak dlouho cekat, nez znovu vysilat data.
            int wait = (result != 0 ? 5 : 1);
            // After an error the next try waits 5 seconds, otherwise 1 second. The upload flag is
            // checked every second.
            for (int i = 0; i < wait && uploading; i++) {
                DeviceUtils.sleep(1000);
                showNotification(TransferState.UPLOAD_NONE);
            }
        }
        notificationManager.cancel(1);

        Log.debug("konci...");
    }

    /**
     * @return pocet pouzitych tiketu, ktere se neprodarilo odeslat a na ktere se ceka.
     */
    public int getUsedTicketCount() {
        // also those queued that the upload loop has not taken yet
        synchronized (pendingTickets) {
            return usedTickets.size() + pendingTickets.size();
        }
    }

    /**
     * @param callback prijemce pouzitych tiketu stazenych ze serveru.
     */
    public void setCallback(OnTicketsListener callback) {
        this.callback = callback;
    }

    /**
     * Spusti stahovani dat.
     */
    public void startDownload() {
        // The flag check keeps a second call from starting a second loop. saveState runs first, so
        // a restarted service resumes downloading.
        if (!downloading) {
            downloading = true;
            saveState();
            startDownloadThread();
        }
    }

    /**
     * Spusti odesilani pouzitych tiketu.
     */
    public void startUpload() {
        if (!uploading) {
            uploading = true;
            saveState();
            startUploadThread();
        }
    }

    /**
     * Zastavi stahovani dat.
     */
    public void stopDownload() {
        // The loop sees the cleared flag at its next one-second check. No thread is interrupted.
        downloading = false;
        saveState();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.debug("");
        return binder;
    }

    @Override
    public void onCreate() {
        Log.debug("zacina...");
        super.onCreate();

        bmIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_smsticket);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        restoreState();
        loadUsedTickets();
        // Loops recorded as running are started again when the process is recreated.
        if (downloading) {
            startDownloadThread();
        }
        if (uploading) {
            startUploadThread();
        }

        Log.debug("konci.");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.debug("zacina...");

        if (intent != null) {
            if ("cz.valrono.smsticket.UPLOAD_TICKET".equals(intent.getAction())) {
                Bundle data = intent.getExtras();
                String ticketKey = data.getString("key");
                Ticket ticket = TicketStore.getInstance().findTicket(ticketKey);
                queueTicket(ticket);
            }
        }

        Log.debug("konci.");
        // START_STICKY lets the system recreate the service after it is killed. The intent can
        // then be null, which is checked above.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.debug("");
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * Uz nepotrebuji odesilat.
     */
    public void stopUpload() {
        uploading = false;
        saveState();
    }

    /**
     * Prida tiket do fronty pro odesani ke kontrole. Vytvori jeho kopii a zapise ji do pendingTickets.
     *
     * @param ticket tiket, ktery se nalezl
     */
    public void queueTicket(Ticket ticket) {
        // Null is ignored. The queue holds a copy, so later changes to the stored ticket do not
        // alter what is sent.
        if (ticket != null) {
            Ticket copy = new Ticket();
            copy.code = ticket.code;
            copy.key = ticket.key;
            copy.date = ticket.date;
            synchronized (pendingTickets) {
                pendingTickets.add(copy);
            }
        }
    }

}
