/*
 * Loads an event's tickets from a typed code and drives the dialogs around that load. attach must
 * run first, because every step uses the stored activity and dialog ids. startLoad either asks
 * whether to reload an event already in TicketStore, or starts an ActionLoader thread. That thread
 * shows a progress dialog, opens the gate when no token is stored, fetches the tickets into
 * TicketStore and reports back through showResult. The result dialog is built by createDialog from
 * the static message and dialogType, and its button listeners finish, retry or open the gate
 * screen according to that same type.
 */
package cz.valrono.smsticketgate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.util.ArrayList;

public class ActionDialogs {

    /*
     * General
     */
    private static String message;
    /**
     * Static and shared by the singleton and its loader thread; attach sets it, and every
     * showDialog, removeDialog and runOnUiThread call goes through it.
     */
    public static Activity activity;
    /**
     * 0 means success, 1 means an error that can be retried, 2 means the event is already loaded;
     * it chooses both the buttons in createDialog and the branch taken in each listener.
     */
    private static int dialogType;
    private static ActionDialogs instance;

    /*
     * Nacitani akci
     */
    private static ActionLoader loader;
    /**
     * Set by the ActionLoader constructor just before the progress dialog is shown, read by
     * createProgressDialog, and cleared once that dialog is removed.
     */
    private static String progressMessage;
    private String actionCode;
    private ProgressDialog progressDialog;
    private int progressDialogId;
    private int dialogId;
    /**
     * True when startLoad found the event already stored; the success text then also reports how
     * many tickets were newly added.
     */
    private boolean cachedAction;

    public static ActionDialogs getInstance() {
        if (instance == null) {
            instance = new ActionDialogs();
        }
        return instance;
    }

    /**
     * Send sms to system Messages app.
     */
    public static void sendSms(Activity activity, String number, String body) {
        // The smsto: URI with ACTION_SENDTO opens a messaging app with the number and body filled
        // in; the resolveActivity check skips the start when no app can handle it, instead of
        // throwing.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("smsto:" + number));
        sendIntent.putExtra("sms_body", body);
        if (sendIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(sendIntent);
        }
    }

    /**
     * Skryje ProgressDialog a zobrazi vysledek v AlertDialogu.
     */
    private void showResult(final String message, final int dialogType) {
        Log.debug("");

        // Tohle uz je callback po ukonceni vlakna, musim to dat na fg thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Skryj ProgressDialog a zobraz AlertDialog.
                Log.debug("removeDialog(idDialogProgress)");
                // removeDialog discards the managed dialog, so the next showDialog with this id
                // builds a fresh one through createProgressDialog.
                activity.removeDialog(progressDialogId);
                progressMessage = null;

                Log.debug("showDialog " + dialogId);
                // Stored before showDialog because createDialog reads these statics when the
                // activity builds the dialog.
                ActionDialogs.message = message;
                ActionDialogs.dialogType = dialogType;
                activity.showDialog(dialogId);
            }
        });
    }

    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Removing rather than dismissing makes the next showDialog rebuild the dialog with
            // the current message and type.
            activity.removeDialog(dialogId);

            switch (dialogType) {
                case 0:
                    // Pro konec aplikace.
                    activity.finish();
                    break;
                // Falls through to case 2: both a failed load and a confirmed reload start a new
                // loader with the stored actionCode, whose constructor shows the progress dialog
                // again.
                case 1:
                    // Operaci je nutne opakovat.
                case 2:
                    // uz mam akci nactenou, chci ji znovu nacist
                    loader = new ActionLoader(actionCode);
                    loader.start();
                    break;
            }
        }
    };

    DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.removeDialog(dialogId);

            switch (dialogType) {
                // Declining a reload of an already loaded event opens the gate screen with the
                // stored data; for type 1, "no" only closes the dialog.
                case 2:
                    // uz mam akci nactenou a nechci ji znovu nacist
                    activity.startActivity(new Intent(activity, ActivityGate.class));
                    break;
            }

        }
    };

    /**
     * Vytvori dialog podle aktualnich nastaveni.
     *
     * @return AlertDialog
     */
    public AlertDialog createDialog() {
        Log.debug("");

        // build a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        switch (dialogType) {
            case 0:
                // Uspesne dokonceno. Vypis vysledky a zavri formular.
                builder.setPositiveButton(R.string.ok, positiveListener);
                break;
            case 1:
                // Doslo k chybe a je nutne operaci zopakovat.
                builder.setPositiveButton(R.string.yes, positiveListener);
                builder.setNegativeButton(R.string.no, negativeListener);
                // The retry question is joined with an HTML line break, because the message is
                // rendered through Html.fromHtml below.
                message += "<br/>" + "Zkusit znovu?";
                break;
            case 2:
                // Uz mam akci nactenou. Nacist znovu?
                builder.setPositiveButton(R.string.yes, positiveListener);
                builder.setNegativeButton(R.string.no, negativeListener);
                break;
        }

        // nenechat uzivatele jen tak zrusit dialog
        builder.setCancelable(false);

        // HTML rendering lets the success text colour and bold the event name.
        builder.setMessage(Html.fromHtml(message));

        return builder.create();
    }

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            Log.debug("pro PROGRESS");

            // Runs when the progress dialog is cancelled; a loader still running is told to stop,
            // so it shows no result afterwards.
            activity.removeDialog(progressDialogId);
            progressMessage = null;

            if (loader != null && loader.isAlive()) {
                Log.debug("  cancel http komunikace");
                loader.cancel();
            }
        }
    };

    /**
     * Dialog s progress spinner.
     *
     * @return Dialog
     */
    public Dialog createProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        if (progressMessage != null) {
            progressDialog.setMessage(progressMessage);
        }
        progressDialog.setOnCancelListener(cancelListener);
        return progressDialog;
    }

    /**
     * Start loading of action data. Send key to the Gate backend, enter all action tickets into TicketStore.
     *
     * @param actionCode kod akce
     */
    public void startLoad(String actionCode) {

        Log.debug("key=" + actionCode);
        this.actionCode = actionCode;

        // Example: a code already in the store makes no network call and shows the type 2 question
        // instead.
        if (TicketStore.getInstance().hasEvent(actionCode)) {
            cachedAction = true;
            message = "Akce s tímto kódem je již načtena.";
            message += " Chcete ji načíst znovu? Data o již zkontrolovaných vstupenek zůstanou zachována.";
            dialogType = 2;
            activity.showDialog(dialogId);

        } else {
            // Je to novy key, nacitam.
            cachedAction = false;
            loader = new ActionLoader(actionCode);
            loader.start();
        }
    }

    /**
     * The constructor runs on the caller's thread and shows the progress dialog; run does the
     * network work on the new thread.
     */
    private class ActionLoader extends Thread {

        String code;
        boolean cancelled;

        /**
         * @param code kod akce pro nacitani
         */
        ActionLoader(String code) {
            this.code = code;

            progressMessage = "Načítání akce...";
            activity.showDialog(progressDialogId);
        }

        /**
         * The flag is checked between the steps in run, so the remaining steps and the result
         * dialog are skipped; resetting the client also affects the request in progress.
         */
        public void cancel() {
            cancelled = true;
            GateApi.getInstance().resetClient();
        }

        @Override
        public void run() {
            Log.debug("zacina...");

            int result = 0;
            String deviceId = AppSettings.getDeviceId(activity);

            // Bez ulozeneho tokenu je nutne nejdriv otevrit branu.
            boolean openedGate = (GateApi.getInstance().getToken(activity) == null);
            if (openedGate) {
                result = GateApi.getInstance().openGate(activity, deviceId);
            }

            if (result == 0 && !cancelled) {
                ArrayList<Ticket> webTickets = new ArrayList<Ticket>();
                ActionRequest request = new ActionRequest();
                request.actionCode = code;
                result = GateApi.getInstance().addEvent(activity, request, webTickets);
                if (result == 0 && !cancelled) {
                    result = TicketStore.getInstance().addEvent(request, webTickets);
                } else if (openedGate && !cancelled) {
                    GateApi.getInstance().closeGate(activity);
                }
            }

            // Skryj ProgressDialog, v UI vlakne.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.removeDialog(progressDialogId);
                }
            });

            // Uzivatel nacitani zrusil, neni komu vracet vysledek.
            if (cancelled) {
                return;
            }

            // Result mapping: 0 saves the store and reports the ticket count; 13 means a decoding
            // error; 400 means the code was not found; any other value above 200 (e.g. 500 gives
            // "Nastala HTTP chyba 500.") is an HTTP error; the rest show the last response text.
            // Every error uses type 1, which offers a retry.
            if (result == 0) {
                TicketStore.getInstance().save(activity);

                // Zobraz oznamovaci dialog s poctem nactenych vstupenek.
                int total = TicketStore.getInstance().countTickets(code);
                String text = "Pro akci <font color=#00A6EB><b>" + TicketStore.getInstance().getEventName(code) + "</b></font> je načteno " + total
                        + " vstupenek.";
                if (cachedAction) {
                    // TicketStore.addedCount is read after addEvent above has run for this load.
                    text += " Z toho " + TicketStore.addedCount + " bylo načteno nově.";
                }
                showResult(text, 0);

            } else if (result == 13) {
                showResult("Nastala chyba u dekódování dat.", 1);
            } else if (result == 400) {
                showResult("Akce s tímto kódem nebyla nalezena.", 1);
            } else if (result > 200) {
                showResult("Nastala HTTP chyba " + result + ".", 1);
            } else {
                showResult("Nastala chyba \"" + GateApi.getInstance().getLastResponse() + "\".", 1);
            }

            Log.debug("konci.");
        }
    }

    /**
     * Must be called before startLoad and before the activity creates either dialog; the activity
     * is stored statically, the ids on the instance.
     */
    public void attach(Activity activity, int progressDialogId, int dialogId) {
        ActionDialogs.activity = activity;
        this.progressDialogId = progressDialogId;
        this.dialogId = dialogId;
    }
}
