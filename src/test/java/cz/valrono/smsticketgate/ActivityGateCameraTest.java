/*
 * Robolectric tests of the gate screen's camera scanning, torch, focus setting and screensaver.
 * setUp registers one back camera and builds ActivityGate. Each test then calls moveSwitch so the
 * preview gets a surface and the app opens the camera. Frames drawn by frame() are pushed through
 * the shadow camera's preview callback. Detection runs off the main thread, so results are awaited
 * with AppTestSupport.waitFor, which keeps idling the main looper until the dialog, text or colour
 * appears.
 */
package cz.valrono.smsticketgate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import cz.calnora.camera.CameraSourcePreview;
import cz.calnora.camera.GraphicOverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4 and 5: scanning with the camera (ShadowCamera is the phone's back camera) and the
 * screensaver.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityGateCameraTest {

    /**
     * The ServiceComm that binding hands to the activity; its private pendingTickets list shows
     * what a check-in queued for upload.
     */
    private ServiceComm service;
    private ActivityGate gate;

    @Before
    public void setUp() throws Exception {
        // Runs before anything else because the app keeps tickets and screen flags in statics that
        // would otherwise carry over from the previous test.
        service = AppTestSupport.reset();
        // One ticket without and one with an additionalPayment of 250; which one is scanned
        // decides the dialog text the tests expect.
        AppTestSupport.storeTickets("KONCERT24",
                "{\"key\":\"KC7Q2M9X\"}",
                "{\"key\":\"KC8R4N2W\",\"additionalPayment\":250}");
        // the phone: one back camera mounted at 90 degrees, with a torch and macro focus
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registered as camera 0 so that both Camera.open(0) here and the app's own open find it.
        ShadowCamera.addCameraInfo(0, info);
        // This camera is opened only to set the supported flash and focus modes on its shadow
        // parameters, and is released before the activity opens its own; the tests then expect the
        // app to pick "macro" and "torch" from these lists.
        Camera phoneCamera = Camera.open(0);
        shadowOf(phoneCamera.getParameters()).setSupportedFlashModes("off", "torch");
        shadowOf(phoneCamera.getParameters()).setSupportedFocusModes("auto", "macro", "continuous-picture");
        phoneCamera.release();

        gate = Robolectric.buildActivity(ActivityGate.class).setup().get();
    }

    /** The user drags the switch to one end and lets go; the system then gives the preview its surface. */
    private void moveSwitch(int progress) {
        // Setting the progress alone is not enough: the test also calls onStopTrackingTouch
        // itself, as when the finger lifts.
        SeekBar seekBar = (SeekBar) gate.findViewById(R.id.seekbarQR);
        seekBar.setProgress(progress);
        gate.onStopTrackingTouch(seekBar);
        // The SurfaceView is the first child of the preview container; Robolectric never creates
        // its surface, so surfaceCreated is sent to every registered callback by hand.
        SurfaceView surface = (SurfaceView) ((ViewGroup) gate.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private Camera camera() {
        // Reads the private camera field of the private cameraSource by reflection, so each call
        // returns whichever camera the app holds now; after the switch is turned off and on again
        // this is a different object.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(gate, "cameraSource"), "camera");
    }

    /** An NV21 640x480 preview frame that shows the QR code of text, or nothing for "". */
    private static byte[] frame(String text) throws Exception {
        // An empty text gives a blank 240x240 matrix, so the frame shows no code at all.
        BitMatrix qr = text.isEmpty() ? new BitMatrix(240) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // NV21 is a full-size luma plane plus half as many chroma bytes: 640*480 = 307200, plus
        // 153600, gives 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // 128 leaves the chroma neutral; the loop below then overwrites every luma byte with 0 or
        // 255.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 640; x++) {
                // The code is centred: (640-240)/2 = 200 and (480-240)/2 = 120, so it covers x
                // 200..439 and y 120..359, and pixel (200,120) reads module (0,0).
                boolean dark = x >= 200 && x < 440 && y >= 120 && y < 360 && qr.get(x - 200, y - 120);
                nv21[y * 640 + x] = (byte) (dark ? 0 : 255);
            }
        }
        return nv21;
    }

    private String info() {
        return ((TextView) gate.findViewById(R.id.textView_infoQr)).getText().toString();
    }

    @Test
    public void scannedValidTicketAsksAndYesChecksItInOnce() throws Exception {
        moveSwitch(100);
        // The default focus mode is macro, and macro makes the app request autofocus.
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals("macro", camera().getParameters().getFocusMode());
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        // The frame goes to the detector on another thread, so the dialog is awaited rather than
        // checked at once.
        shadowOf(camera()).invokePreviewCallback(frame("KC7Q2M9X"));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Vstupenka bez doplatku. Odbavit?", AppTestSupport.dialogMessage());
        assertTrue(shadowOf((android.media.SoundPool) ReflectionHelpers.getField(gate, "soundPool")).wasResourcePlayed(R.raw.ok));
        assertEquals("Platný smsticket KC7Q2M9X", info());
        GraphicOverlay<?> overlay = (GraphicOverlay<?>) gate.findViewById(R.id.graphicOverlay);
        // The overlay holds one graphic, the box drawn round the detected code.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(overlay, "graphics")).size());

        // Yes marks the ticket used and puts it on the upload queue.
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TicketStore.getInstance().findTicket("KC7Q2M9X").used);
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(service, "pendingTickets")).size());

        // the code still before the camera is not asked again
        shadowOf(camera()).invokePreviewCallback(frame("KC7Q2M9X"));
        // Gives the detector thread time to process the frame before the looper runs what it
        // posted; the same dialog object afterwards shows that no new question was asked.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void scannedSurchargeAsksWhetherPaidAndTheSameCodeAgainAsksFirst() throws Exception {
        moveSwitch(100);
        shadowOf(camera()).invokePreviewCallback(frame("KC8R4N2W"));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Vstupenka s doplatkem 250 CZK. Doplaceno?", AppTestSupport.dialogMessage());
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TicketStore.getInstance().findTicket("KC8R4N2W").used);
        // Kept so that the later wait can tell a new dialog from this one.
        AlertDialog paid = (AlertDialog) ShadowDialog.getLatestDialog();

        // the code leaves the camera's view and comes back
        shadowOf(camera()).invokePreviewCallback(frame(""));
        // once the detector has taken the empty frame, the next one waits for it
        Object controller = ReflectionHelpers.getField(gate, "cameraSource");
        // Waiting until the empty frame has been taken means the detector really sees the code
        // leave and come back, and does not see it stay in view.
        AppTestSupport.waitFor(() -> ReflectionHelpers.getField(controller, "pendingFrame") == null);
        shadowOf(camera()).invokePreviewCallback(frame("KC8R4N2W"));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != paid);
        // A code seen again shortly after its check-in gives the duplicate warning and plays the
        // duplicit sound; Yes then records it as misused.
        assertEquals("Tento smsticket byl načten před chvílí!", AppTestSupport.dialogMessage());
        assertTrue(shadowOf((android.media.SoundPool) ReflectionHelpers.getField(gate, "soundPool")).wasResourcePlayed(R.raw.duplicit));
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TicketStore.getInstance().findTicket("KC8R4N2W").misused);
    }

    @Test
    public void unknownCodeShowsRedForThreeSeconds() throws Exception {
        // An unknown code turns the box red with the error sound; the second wait, bounded by
        // waitFor's 15 seconds, sees the text clear and the box return to blue.
        moveSwitch(100);
        shadowOf(camera()).invokePreviewCallback(frame("NEZNAMY1"));
        AppTestSupport.waitFor(() -> info().equals("Neplatný smsticket"));
        assertEquals(R.drawable.roundbox_red, shadowOf(gate.findViewById(R.id.frameLayout_box).getBackground()).getCreatedFromResId());
        assertTrue(shadowOf((android.media.SoundPool) ReflectionHelpers.getField(gate, "soundPool")).wasResourcePlayed(R.raw.error));
        AppTestSupport.waitFor(() -> info().isEmpty());
        assertEquals(R.drawable.roundbox_blue, shadowOf(gate.findViewById(R.id.frameLayout_box).getBackground()).getCreatedFromResId());
    }

    @Test
    public void torchTogglesAndSwitchBackStopsTheCamera() {
        moveSwitch(100);
        Camera camera = camera();
        gate.findViewById(R.id.toggleButton_light).performClick();
        // Each click of the toggle flips the flash mode between the two supported values.
        assertEquals("torch", camera.getParameters().getFlashMode());
        gate.findViewById(R.id.toggleButton_light).performClick();
        assertEquals("off", camera.getParameters().getFlashMode());

        // Turning the switch off releases the camera; turning it on again opens a new one that
        // starts previewing.
        moveSwitch(0);
        assertTrue(shadowOf(camera).isReleased());
        moveSwitch(100);
        assertNotSame(camera, camera());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void torchAfterACameraThatFailedToStartDoesNotCrash() {
        // With no camera registered the camera cannot open, yet the torch toggle still checks and
        // nothing throws.
        ShadowCamera.clearCameraInfo();
        moveSwitch(100);
        gate.findViewById(R.id.toggleButton_light).performClick();
        assertTrue(((android.widget.ToggleButton) gate.findViewById(R.id.toggleButton_light)).isChecked());
    }

    @Test
    public void cameraTakesTheFocusModeChosenInTheSettings() {
        // The preference is committed before a new activity is built, so the new activity starts
        // with the changed focus mode; continuous-picture focuses without an autofocus request.
        android.preference.PreferenceManager.getDefaultSharedPreferences(gate).edit().putString("focusMode", "continuous-picture").commit();
        gate = Robolectric.buildActivity(ActivityGate.class).setup().get();
        moveSwitch(100);
        assertEquals("continuous-picture", camera().getParameters().getFocusMode());
        assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void screensaverOpensAfterSixtySecondsAndATapReturns() {
        moveSwitch(100);
        // Idling for 59 seconds starts nothing; 2 more seconds, 61 in all, passes the 60-second
        // mark and the screensaver starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(null, shadowOf(gate).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent screensaver = shadowOf(gate).getNextStartedActivity();
        assertEquals(ActivityScreensaver.class.getName(), screensaver.getComponent().getClassName());

        // A tap on the screensaver's content view finishes only the screensaver; the gate stays
        // open underneath.
        ActivityScreensaver saver = Robolectric.buildActivity(ActivityScreensaver.class, screensaver).setup().get();
        ((ViewGroup) saver.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(saver.isFinishing());
        assertFalse(gate.isFinishing());
    }
}
