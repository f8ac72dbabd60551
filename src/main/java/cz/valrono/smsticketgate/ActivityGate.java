/*
 * Checks ticket codes at a gate, either typed into an edit field or read from camera frames, and
 * shows each code's state with colours, sounds and numbered dialogs. Every code is rated by
 * TicketStore.matchCodeStatus; status 1, 3, other values and, while typing, 2 or 4 lead to
 * different paths. A confirmed code is marked used in TicketStore and queued on the bound
 * ServiceComm, whose callback later saves the store and refreshes the view. The static fields
 * cameraOn, torchOn and dialogShown are shared by every instance in the process and survive
 * recreation. The camera is built in onCreate and started only in onResume or when the slider is
 * switched on.
 */
package cz.valrono.smsticketgate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import cz.calnora.camera.CameraController;
import cz.calnora.camera.CameraSourcePreview;
import cz.calnora.camera.GraphicOverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for the code field, the camera slider and the camera
 * controller's flash and focus callbacks, so those events all land on methods below.
 */
public class ActivityGate extends Activity implements
        TextWatcher,
        SeekBar.OnSeekBarChangeListener,
        CameraController.FlashCallback, CameraController.FocusCallback {

    /**
     * Written only in onStopTrackingTouch; onCreate restores the slider from it, and submitCode
     * uses it to choose between the scanned code and the typed text.
     */
    private static boolean cameraOn; // zapnut spinac urceny pro kameru
    /**
     * Set by onClickLight; onCreate uses it for the toggle state and for the flash mode passed to
     * initCamera.
     */
    private static boolean torchOn;
    /**
     * When true, the slider and torch toggle are hidden and onResume never starts the camera.
     */
    private static boolean isTcDevice; // spusteno na zarizeni s modelem TC...
    /**
     * Set to true by processCode before any dialog is posted, and cleared by dialog buttons or the
     * 3 s error timer; onQrScanned drops every item while it is true.
     */
    private static boolean dialogShown; // zda je aktivni vyskakovaci okenko

    // Kamera
    private CameraController cameraSource;
    /**
     * Started with cameraSource in startCameraSource, stopped in onPause or when the slider is
     * switched off, and released in onDestroy.
     */
    private CameraSourcePreview cameraPreview;
    /**
     * Holds at most one box, because onQrScanned clears it before adding; resetUi clears it too.
     */
    private GraphicOverlay<BoxGraphic> graphicOverlay;

    /**
     * Created in initSounds and released in releaseSounds; the three ids below are the values
     * returned by load and are what play takes.
     */
    private SoundPool soundPool;
    private int okSound;
    private int errorSound;
    private int duplicateSound;
    /**
     * Music stream volume read before initSounds raises it to maximum; releaseSounds writes it
     * back.
     */
    private int savedVolume;

    // UI
    private View rootView;

    private SquareFrameLayout cameraFrame; // ramecek pro kameru
    private FrameLayout boxFrame;
    private TextView infoText;
    private TextView surchargeText; // text doplatku
    private TextView eventNameText; // jmeno akce
    private TextView descriptionText;
    private FrameLayout editFrame; // plocha pro klavesnici
    private EditText codeInput; // zadani kodu
    private TextView completeText; // cely kod, pokud se nevejde do pole
    private Button okButton; // tlacitko Ok
    private SeekBar qrSeekBar; // posuvnik pro zapnuti/vypnuti kamery
    private ToggleButton torchToggle; // prepinac svitilny
    private Drawable trackOffDrawable;
    private Drawable trackOnDrawable;

    // Komunikacni sluzba
    private ServiceComm serviceComm;

    // Obsluha dat
    private boolean backspacePressed;
    /**
     * Last status: 1 valid, 3 already used, 0 invalid (processCode also forces other statuses to
     * 0), 2 or 4 trigger autocomplete in showCode, -1 after resetUi. onClickButtonOk branches on
     * it.
     */
    private int resultCode; // vysledek kontroly kodu
    /**
     * Time at which the field was last empty before a change; onTextChanged divides the elapsed
     * time by the text length to tell fast input from hand typing.
     */
    private long lastTextChangeTime;
    /**
     * Read by the dialog builders and their buttons, so it must be set before showDialog is
     * called.
     */
    private Ticket currentTicket; // ticket zobrazeny v dialogu nebo show
    /**
     * Previous code handled; processCode compares a new scan with it to choose dialog 2 or 1, and
     * submitCode and sendSmsCheck read it.
     */
    private String currentCode = ""; // posledni nacteny kod

    /**
     * The back button closes the activity; onDestroy then unbinds the service and restores the
     * volume.
     */
    public void onClickButtonBack(View view) {
        finish();
    }

    /**
     * Status 3 means the code was already used, so confirmation goes through dialog 1; for any
     * other status the typed code is checked in at once.
     */
    public void onClickButtonOk(View view) {
        if (resultCode == 3) {
            // Copied here because sendSmsCheck, reached from dialog 1's neutral button, reads
            // currentCode rather than the field.
            currentCode = codeInput.getText().toString();

            currentTicket = TicketStore.getInstance().findTicket(currentCode);

            // createAlreadyUsedDialog reads currentTicket, which is why it is looked up on the
            // line above; every button of dialog 1 removes it, so the message is rebuilt each
            // time.
            showDialog(1);
        } else {
            submitCode(); // pouziti tlacitka pro rucni odbaveni
        }
    }

    /**
     * Clearing the field runs onTextChanged and showCode with an empty string, which resets the
     * colours.
     */
    public void onClickClear(View view) {
        codeInput.setText("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is inflated before any findViewById call, and TicketStore is loaded before
        // showCode, which matches the restored text against the store.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(AppSettings.getScreenOrientation(this));
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // UI
        rootView = getLayoutInflater().inflate(R.layout.activity_gate, null, false);
        setContentView(rootView);

        TicketStore.getInstance().load(this);

        // Models whose name starts with "TC" get no camera switch; see onResume and the visibility
        // changes below.
        isTcDevice = Build.MODEL.startsWith("TC");

        cameraPreview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.graphicOverlay);

        codeInput = findViewById(R.id.editCode);
        completeText = findViewById(R.id.textView_completeEdit);
        cameraFrame = findViewById(R.id.frameLayout_camera);
        boxFrame = findViewById(R.id.frameLayout_box);
        infoText = findViewById(R.id.textView_infoQr);
        editFrame = findViewById(R.id.frameLayout_edit);
        surchargeText = findViewById(R.id.textPay);
        okButton = findViewById(R.id.buttonOk);
        eventNameText = findViewById(R.id.textView_eventName);
        descriptionText = findViewById(R.id.textView_description);

        // kamera
        qrSeekBar = findViewById(R.id.seekbarQR);
        torchToggle = findViewById(R.id.toggleButton_light);
        if (isTcDevice) {
            qrSeekBar.setVisibility(View.INVISIBLE);
            torchToggle.setVisibility(View.INVISIBLE);
        }

        codeInput.addTextChangedListener(this);
        codeInput.setOnKeyListener(keyListener);

        // The red line view is disabled and has no listener attached here.
        findViewById(R.id.frameLayout_redLine).setEnabled(false);

        trackOffDrawable = getResources().getDrawable(R.drawable.switch_track_off);
        trackOnDrawable = getResources().getDrawable(R.drawable.switch_track_on);

        // Restored from the static flag before the listener is attached, so the track drawable is
        // updated by the explicit call on the next line.
        qrSeekBar.setProgress(cameraOn ? 100 : 0);
        updateSwitchTrack();
        qrSeekBar.setOnSeekBarChangeListener(this);

        torchToggle.setChecked(torchOn);

        eventNameText.setSelected(true); // aby bezelo marquee
        descriptionText.setSelected(true); // aby bezelo marquee
        // Needs every view above to be found already, because it toggles visibility and may call
        // showTicketState.
        updateModeViews();
        // Passed as final so restored text is only rated, never autocompleted.
        showCode(codeInput.getText().toString(), true);

        // The camera is built here but not started; onResume starts it when camera mode is on.
        startAndBindService();
        initSounds();
        initCamera(true, torchOn);
    }

    /**
     * Called once per id until removeDialog. Ids 1 and 3 are removed after each button press
     * because their messages carry currentTicket data; ids 2 and 4 have fixed text and are reused.
     * Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Log.write("id=" + id);
        switch (id) {
            case 1: {
                return createAlreadyUsedDialog();
            }
            case 2: // stejny kod nacten znovu
            {
                return createDuplicateDialog();
            }
            case 3: // doplatek
            {
                return createSurchargeDialog();
            }
            case 4: {
                return createNoSurchargeDialog();
            }
        }
        return null;
    }

    /**
     * The service callback is cleared before unbinding so the service no longer calls into this
     * destroyed activity; releaseSounds also restores the saved music volume.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraPreview != null) {
            cameraPreview.release(); // uvolneni kamery
        }
        if (serviceComm != null) {
            serviceComm.setCallback(null); // zruseni zbytecneho callbacku po zniceni aktivity
        }
        unbindComm();
        releaseSounds();
    }

    /**
     * Stopping the preview and the screensaver timer here pairs with onResume, which restarts both
     * only in camera mode.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (cameraPreview != null) {
            cameraPreview.stop();
        }
        ScreensaverTimer.getInstance().cancelTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // TC models and keyboard mode never start the camera here.
        if (!isTcDevice && cameraOn) {
            startCameraSource();
            ScreensaverTimer.getInstance().restartTimer(this);
        }
    }

    // vyska stavoveho radku
    private int statusBarHeight() {
        int height = 0;
        // getIdentifier returns 0 when no such system dimension exists, so the height stays 0 in
        // that case.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    // convert from screen to Camera coordinates
    private Rect calcFocusRect(int widthPx, int heightPx, float xPx, float yPx, int sizePx) {
        // convert dimensions to Camera coordinates
        final float scaleScreen2CameraX = 2000.0f / widthPx;
        final float scaleScreen2CameraY = 2000.0f / heightPx;

        float sizeCX = sizePx * scaleScreen2CameraX;
        float sizeCY = sizePx * scaleScreen2CameraY;

        // x is mirrored
        xPx = xPx - widthPx / 2;
        xPx = -xPx;
        xPx = xPx * scaleScreen2CameraX;

        // y is not mirrored
        yPx = yPx - heightPx / 2;
        yPx = yPx * scaleScreen2CameraY;

        xPx -= sizeCX / 2;
        yPx -= sizeCY / 2;

        return new Rect(Math.round(xPx), Math.round(yPx), Math.round(xPx + sizeCX), Math.round(yPx + sizeCY));
    }

    /**
     * Builds one focus area: a square half the screen width, horizontally centred, positioned from
     * the bottom by the 110 dp edit panel plus the box height. The height passed on excludes the
     * status bar, so both values use the same origin. Example: 1080x1920 at 480 dpi with a 72 px
     * status bar gives centre y 1920-72-330-540 = 978.
     */
    private List<Camera.Area> buildFocusAreas() {
        final int widthPx = Resources.getSystem().getDisplayMetrics().widthPixels;
        final int heightPx = Resources.getSystem().getDisplayMetrics().heightPixels;
        int topOffset = statusBarHeight();

        final int qrBoxWidthPx = widthPx / 2;
        final int qrBoxHeightPx = qrBoxWidthPx;

        // qr code goes up from edit panel
        float areaCenterY = heightPx - topOffset - dpToPx(110.0f) - qrBoxHeightPx;
        float areaCenterX = widthPx / 2;

        Rect rect = calcFocusRect(widthPx, heightPx - topOffset, areaCenterX, areaCenterY, qrBoxWidthPx);
        List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
        // 1000 is the largest weight a Camera.Area accepts; with one area the weight has no
        // effect.
        focusAreas.add(new Camera.Area(rect, 1000));
        return focusAreas;
    }

    private int dpToPx(float dp) {
        // Converts using densityDpi/160 and truncates; at 480 dpi 110 dp becomes 330 px.
        return (int) (dp * (getResources().getDisplayMetrics().densityDpi / 160f));
    }

    @Override
    public void onFlash(boolean on) {
        // The boolean argument is not read; each callback passes this activity back to the
        // controller's matching enable call.
        cameraSource.enableFlash(this);
    }

    @Override
    public void onFocus(boolean success) {
        cameraSource.enableAutoFocus(this);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // Only a change that starts from an empty field records the time, so the timer measures
        // from the first character of a new code.
        if (s.length() == 0)
            lastTextChangeTime = System.currentTimeMillis();
    }

    // text zmenen
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        System.out.println(System.currentTimeMillis() + " key " + s);

        boolean quickly = false;
        String key = s.toString();
        if (!key.isEmpty()) {
            long diff = System.currentTimeMillis() - lastTextChangeTime;
            long aveDiff = diff / s.length();
            if (aveDiff < 10)
                quickly = true;
        }

        showCode(key, quickly);
    }

    // vlastni odbaveni rucne zadaneho kodu
    private void submitCode() {
        // In camera mode the field stays empty; the scanned code is currentCode.
        String code = cameraOn ? currentCode : codeInput.getText().toString();
        TicketStore.getInstance().markUsed(this, code);
        Ticket ticket = TicketStore.getInstance().findTicket(code);
        serviceComm.queueTicket(ticket);
        codeInput.setText("");
    }

    /**
     * The service may call from another thread, so the work is posted to the UI thread. After
     * saving the store it re-rates the field's code if that key is in the delivered list, so the
     * colours reflect the updated tickets; the loop stops at the first match.
     */
    private final ServiceComm.OnTicketsListener serviceCallback = new ServiceComm.OnTicketsListener() {
        @Override
        public void onTicketsReady(final List<Ticket> list) {
            ActivityGate.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // ServiceComm leaves saving to its listener
                    TicketStore.getInstance().save(ActivityGate.this);
                    String code = codeInput.getText().toString();

                    // pokud je code v seznamu, je to azuro
                    for (Ticket t : list) {
                        if (t.key.equals(code)) {
                            showCode(code, true);
                            break;
                        }
                    }
                }
            });
        }
    };

    /**
     * The binder is cast to ServiceComm.LocalBinder, so this only works with a service in the same
     * process; the callback is registered as soon as the service is available.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            serviceComm = ((ServiceComm.LocalBinder) service).getService();
            serviceComm.setCallback(serviceCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.write("ServiceDisconnected");
        }
    };

    private void unbindComm() {
        unbindService(serviceConnection);
    }

    /**
     * Starting the service as well as binding keeps it running after unbindService in onDestroy,
     * because a started service lives until it is stopped.
     */
    private void startAndBindService() {
        Intent intent = new Intent(this, ServiceComm.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // zaznamena stisk klavesy Backspace
    View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DEL
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                backspacePressed = true;
            }
            return false;
        }
    };

    // code je napsany z klavesnice
    private void showCode(String code, boolean isFinal) {
        // posunuti kodu doleva, pokud se do pole nevejde
        int editWidth = codeInput.getWidth();
        float measuredTextWidth = codeInput.getPaint().measureText(code);
        boolean align = (int) measuredTextWidth > editWidth;
        String leftAligned = align ? code : "";
        completeText.setText(leftAligned);

        // shrnuti duplicit
        resultCode = TicketStore.getInstance().matchCodeStatus(code);
        final boolean duplicate = resultCode == 2
                || resultCode == 4;
        // Example: typed "AB12" with lastMatchKey "AB12XY9" sets the field to "AB12XY9" with "XY9"
        // selected, so the next keystroke replaces the suggested part. setText re-enters
        // onTextChanged and showCode with the full key before the selection is applied.
        if (duplicate && !backspacePressed) {
            if (!isFinal) {
                // dopln zbytek kodu
                codeInput.setText(TicketStore.lastMatchKey);
                codeInput.setSelection(code.length(),
                        TicketStore.lastMatchKey.length());
            }
            return;
        }
        // Reached only when autocomplete did not run, so the backspace flag lasts exactly until
        // the next rating after the key press.
        backspacePressed = false;

        // ---------------- hotovy kod --------------------------------
        Ticket ticket = TicketStore.getInstance().findTicket(code);
        // findTicket may give null for an unknown code; showTicketState reads the ticket only for
        // statuses 1 and 3.
        showTicketState(resultCode, ticket);
    }

    private void initSounds() {
        // zvuk
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        // Up to 10 sounds can play at once on the music stream; the load listener does nothing.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            }
        });
        okSound = soundPool.load(this, R.raw.ok, 1);
        errorSound = soundPool.load(this, R.raw.error, 1);
        duplicateSound = soundPool.load(this, R.raw.duplicit, 1);
    }

    private void releaseSounds() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        soundPool.release();
    }

    private int ticketColor(Ticket t) {
        // ARGB colours: red when a surcharge is due, green otherwise.
        return t.additionalPayment > 0 ? 0xFFFF0000 : 0XFF008000; // cervena a zelena
    }

    private String ticketPriceText(Ticket t) {
        if (t.additionalPayment > 0)
            return "Doplatek" + (cameraOn ? " " : "\n") + t.additionalPayment + " " + t.currency;
        else
            return "Bez doplatku";
    }

    /**
     * The parameter hides the field of the same name. Statuses 1, 3 and 0 colour the box, info
     * text, field and button green, yellow or red; any other value, such as 5 from
     * updateModeViews, only resets the field and button and leaves the box and info text
     * unchanged.
     */
    private void showTicketState(final int resultCode, final Ticket ticket) {
        // barva
        if (resultCode == 1) {
            boxFrame.setBackgroundResource(R.drawable.roundbox_green);
            infoText.setBackgroundColor(0XFF80FF80);
            infoText.setText("Platn\u00fd smsticket " + ticket.key);

            codeInput.setBackgroundResource(R.drawable.editbox_green);
            okButton.setBackgroundResource(R.drawable.button_green);
        } else if (resultCode == 3) {
            boxFrame.setBackgroundResource(R.drawable.roundbox_yellow);
            infoText.setBackgroundColor(0XFFFFE700);
            infoText.setText("Stejn\u00fd smsticket " + ticket.key);

            codeInput.setBackgroundResource(R.drawable.editbox_transparent);
            okButton.setBackgroundResource(R.drawable.button_yellow);
        } else if (resultCode == 0) {
            boxFrame.setBackgroundResource(R.drawable.roundbox_red);
            infoText.setBackgroundColor(0XFFFF0000);
            infoText.setText("Neplatn\u00fd smsticket");

            codeInput.setBackgroundResource(R.drawable.editbox_red);
            okButton.setBackgroundResource(R.drawable.button_red);
        } else {
            codeInput.setBackgroundResource(R.drawable.editbox_white);
            okButton.setBackgroundResource(R.drawable.button_blue);
        }
        // OK stays enabled only for a rated code, so an empty or partly typed code cannot be
        // submitted.
        okButton.setEnabled(resultCode == 1
                || resultCode == 3 || resultCode == 0);

        // doplatek
        if (resultCode == 1 || resultCode == 3) {
            surchargeText.setTextColor(ticketColor(ticket));
            surchargeText.setText(ticketPriceText(ticket));
            eventNameText.setText(TicketStore.getInstance().getEventName(ticket.code));
            descriptionText.setText(ticket.description);
        } else {
            surchargeText.setText("");
            eventNameText.setText("");
            descriptionText.setText("");
        }
    }

    /**
     * Shown when the same code is scanned twice in a row. The positive button checks the code in
     * anyway through submitCode; both buttons clear dialogShown so scanning resumes. The text is
     * fixed, so the dialog is kept and reused.
     */
    private AlertDialog createDuplicateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Tento smsticket byl na\u010dten p\u0159ed chv\u00edl\u00ed!")
                .setCancelable(false)
                .setPositiveButton("P\u0159esto odbavit",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                submitCode();
                                dialogShown = false;
                                resetUi();
                            }
                        })
                .setNegativeButton("Na\u010d\u00edst jin\u00fd",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                dialogShown = false;
                                resetUi();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.getWindow().setBackgroundDrawableResource(R.drawable.bg_yellow);
        return alert;
    }

    /**
     * Shown for an already used code; the check-in date is appended in bold only when dateText is
     * not empty. All three buttons remove dialog 1, so the next showing rebuilds the message from
     * the new currentTicket.
     */
    private AlertDialog createAlreadyUsedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("Stejn\u00fd smsticket byl ji\u017e odbaven");
        if (currentTicket.dateText.length() > 0) {
            SpannableString boldText = new SpannableString(" " + currentTicket.dateText);
            boldText.setSpan(new StyleSpan(Typeface.BOLD), 0, boldText.length(), 0);
            sb.append(boldText);
        }
        sb.append("!\n\nOpravdu odbavit?");

        builder.setMessage(sb).setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                submitCode();
                                resetUi();
                                dialogShown = false;
                                removeDialog(1);
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                resetUi();
                                dialogShown = false;
                                removeDialog(1);
                            }
                        })
                .setNeutralButton(R.string.check_sms,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Sends a control SMS for currentCode instead of checking the code
                                // in.
                                sendSmsCheck();
                                resetUi();
                                dialogShown = false;
                                removeDialog(1);
                            }
                        });
        return builder.create();
    }

    // vyskoci po prijeti kodu s doplatkem
    private AlertDialog createSurchargeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                "Vstupenka s doplatkem " + currentTicket.additionalPayment + " " + currentTicket.currency
                        + ". Doplaceno?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                TicketStore.getInstance().markUsed(getApplicationContext(), currentTicket.key);
                                serviceComm.queueTicket(currentTicket);
                                dialogShown = false;
                                // zprava obsahuje castku, dialog se pri dalsim ticketu vytvori znovu
                                removeDialog(3);
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                dialogShown = false;
                                removeDialog(3);
                            }
                        });
        return builder.create();
    }

    // vyskoci po prijeti kodu bez doplatku
    private AlertDialog createNoSurchargeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Vstupenka bez doplatku. Odbavit?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                TicketStore.getInstance().markUsed(getApplicationContext(), currentTicket.key);
                                serviceComm.queueTicket(currentTicket);
                                resetUi();
                                dialogShown = false;
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                resetUi();
                                dialogShown = false;
                            }
                        });
        return builder.create();
    }

    /*************** Kamera *****************/

    @SuppressLint("InlinedApi")
    private void initCamera(final boolean autofocus, final boolean autoFlash) {
        // QR code detector
        b.a.a.a.j.a_2<b.a.a.a.j.g.a_2> detector = new b.a.a.a.j.g.b_2.a_2(this)
                .b(0).a();
        // The factory returns a new QrProcessor for each item, and each processor forwards its
        // item to onQrScanned.
        final ProcessorFactory factory = new ProcessorFactory();
        detector.e(new b.a.a.a.j.e.a_2<b.a.a.a.j.g.a_2>(factory)
                .a());
        b.a.a.a.j.d frameDetector = new b.a.a.a.j.d.a_2().a(detector)
                .b();

        // The torch is requested only when it was on before.
        CameraController.Builder builder = new CameraController.Builder(
                getApplicationContext(), frameDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1024, 768)
                .setRequestedFps(15.0f)
                .setFlashMode(autoFlash ? Camera.Parameters.FLASH_MODE_TORCH
                        : null)
                .setFocusMode(AppSettings.getFocusMode(this))
                .setZoom(1.3f);
        // Builds a back camera source at a requested 1024x768, 15 fps and zoom 1.3, with the focus
        // mode taken from AppSettings; it is started later by startCameraSource.
        cameraSource = builder.build();
    }

    /**
     * Returns quietly without a source. Focus areas are computed on every start from the current
     * display size. On IOException the source is released and set to null, so later starts and
     * torch changes do nothing until onCreate builds a new one.
     */
    private void startCameraSource() {
        if (cameraSource == null) {
            return;
        }

        try {
            cameraSource.start(this, buildFocusAreas());
            cameraPreview.start(cameraSource, graphicOverlay);
        } catch (IOException e) {
            cameraSource.release();
            cameraSource = null;
        }

    }

    /**
     * Creates a new processor for every call.
     */
    class ProcessorFactory implements b.a.a.a.j.e.b_2<b.a.a.a.j.g.a_2> {
        @Override
        public b.a.a.a.j.f<b.a.a.a.j.g.a_2> a(b.a.a.a.j.g.a_2 barcode) {
            return new QrProcessor();
        }
    }

    /**
     * Calls the superclass first and then passes the item to onQrScanned; processCode puts its UI
     * work on the UI thread through runOnUiThread.
     */
    class QrProcessor extends b.a.a.a.j.f<b.a.a.a.j.g.a_2> {
        @Override
        public void c(int i, b.a.a.a.j.g.a_2 item) {
            super.c(i, item);

            onQrScanned(item);
        }
    }

    // QR kod z videa je nacten
    private void onQrScanned(b.a.a.a.j.g.a_2 item) {
        if (dialogShown)
            return;
        if (!cameraOn) // kamera je vypnuta
            return;

        // dekodovane data
        String resultText = item.c;
        System.out.println("QR=" + resultText);
        processCode(resultText);
        ScreensaverTimer.getInstance().restartTimer(this);

        // ramecek kolem obrazku
        RectProvider rectProvider = new RectProvider(item.b());

        // kresleni ramecku
        final BoxGraphic graphic = new BoxGraphic(graphicOverlay, rectProvider,
                0x40F44336);
        graphicOverlay.clear();
        graphicOverlay.add(graphic);
    }

    /**
     * Rates a scanned code and picks feedback. Status 1 plays the ok sound and shows dialog 3 or 4
     * depending on the surcharge; status 3 plays the duplicate sound and shows dialog 2 or 1; any
     * other status plays the error sound and shows red for 3 s. dialogShown is set on every path
     * before any work is posted.
     */
    private void processCode(String resultText) {
        currentTicket = TicketStore.getInstance().findTicket(resultText);
        int status = TicketStore.getInstance().matchCodeStatus(resultText);
        resultCode = status;

        // -------------------- platny -------------------
        if (status == 1) {
            soundPool.play(okSound, 1, 1, 1, 0, 1f);
            final int surcharge = currentTicket.additionalPayment;
            // Set right away, not in the posted runnable, so frames arriving before the dialog
            // appears are already dropped.
            dialogShown = true;

            // zobrazeni v UI vlakne
            Runnable r = surcharge > 0 ?
                    new Runnable() {
                        @Override
                        public void run() {
                            showDialog(3);
                            showTicketState(resultCode, currentTicket);
                        }
                    } :
                    new Runnable() {
                        @Override
                        public void run() {
                            showDialog(4);
                            showTicketState(resultCode, currentTicket);
                        }
                    };
            runOnUiThread(r);

        } else if (status != 3) {
            // ------------------------ nespravny -----------------
            soundPool.play(errorSound, 1, 1, 1, 0, 1f);
            dialogShown = true;

            // Any status other than 1 or 3 is forced to 0, so showTicketState shows the red
            // invalid state.
            resultCode = 0;
            // The 3000 ms wait runs on its own thread so the UI thread stays free; afterwards the
            // UI is reset and dialogShown cleared, which lets scanning resume.
            new Thread() {
                public void run() {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showTicketState(resultCode, currentTicket);
                            }
                        });
                        Thread.sleep(3000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                resetUi();
                                dialogShown = false;
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            }.start();

        } else {
            // -------------------- duplicita -------------------
            soundPool.play(duplicateSound, 1, 1, 1, 0, 1f);
            dialogShown = true;

            // stejny kod jako posledne nacteny
            final int dialogId = currentCode.equals(resultText) ? 2 : 1;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    showDialog(dialogId);
                    showTicketState(resultCode, currentTicket);
                }
            };
            runOnUiThread(r);
        }
        // Updated only after the comparison above, and on every path, so the next scan compares
        // against this one.
        currentCode = resultText;
    }

    /**
     * Brings the view back to the neutral grey and blue state. resultCode -1 matches none of the
     * statuses checked elsewhere, so the OK button would then call submitCode directly.
     */
    private void resetUi() {
        boxFrame.setBackgroundResource(R.drawable.roundbox_blue);
        infoText.setBackgroundColor(0XFFD9D9D9);
        infoText.setText("");
        surchargeText.setBackgroundColor(0XFFD9D9D9);
        surchargeText.setText("");
        eventNameText.setText("");
        descriptionText.setText("");
        graphicOverlay.clear();
        resultCode = -1; // reset stavu
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only redraws the track while dragging; the mode changes when the finger is lifted.
        updateSwitchTrack();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    // podle polohy spinace zapne nebo vypne kameru
    @SuppressLint("MissingPermission")
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Snaps to a full position by the 50 threshold: released at 60 turns the camera on and
        // moves the slider to 100. The camera and screensaver timer start or stop only when the
        // preview exists.
        cameraOn = updateSwitchTrack();
        seekBar.setProgress(cameraOn ? 100 : 0);

        if (cameraPreview != null) {
            if (cameraOn) {
                startCameraSource();
                ScreensaverTimer.getInstance().restartTimer(this);
            } else {
                cameraPreview.stop();
                ScreensaverTimer.getInstance().cancelTimer();
            }
        }
        updateModeViews();
    }

    public void onClickLight(View view) {
        ToggleButton button = (ToggleButton) view;
        boolean autoFlash = button.isChecked();
        // Kept in the static field so a later onCreate builds the camera with the same torch
        // setting.
        torchOn = autoFlash;
        String mode = autoFlash ? Camera.Parameters.FLASH_MODE_TORCH
                : Camera.Parameters.FLASH_MODE_OFF;

        // After a failed camera start there is no source; torchOn is used at the next onCreate.
        if (cameraSource != null) {
            cameraSource.setFlashMode(mode);
        }
    }

    // true = kamera zapnuta
    private boolean updateSwitchTrack() {
        // Progress of exactly 50 counts as off.
        boolean on = qrSeekBar.getProgress() > 50;
        qrSeekBar.setBackgroundDrawable(on ? trackOnDrawable
                : trackOffDrawable);
        return on;
    }

    // skryje nebo ukaze vyplnovou cast okna
    private void updateModeViews() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (cameraOn) {
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            cameraFrame.setVisibility(View.VISIBLE);

            boxFrame.setBackgroundResource(R.drawable.roundbox_blue);
            infoText.setVisibility(View.VISIBLE);
            infoText.setText("");
            infoText.setBackgroundColor(0XFFD9D9D9);

            editFrame.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);

            findViewById(R.id.toggleButton_light).setVisibility(
                    View.VISIBLE);
            cameraFrame.setLayout(-1, -1, 0, 0, 0);
        } else {
            // prepina klavesnici
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            codeInput.requestFocus();

            cameraFrame.setVisibility(View.GONE);
            infoText.setVisibility(View.GONE);
            editFrame.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);

            findViewById(R.id.toggleButton_light).setVisibility(
                    View.GONE);
            // Status 5 matches no rated state, so the null ticket is never read; the field turns
            // white, OK is disabled and the details are cleared.
            showTicketState(5, null);
        }
    }

    /**
     * Both the phone number and the message come from currentCode, which onClickButtonOk or
     * processCode set before dialog 1 appears.
     */
    private void sendSmsCheck() {
        ActionDialogs.sendSms(this,
                TicketStore.getInstance().getTicketPhone(currentCode),
                TicketStore.buildControlSms(TicketStore.getInstance().findTicket(currentCode)));
    }
}
