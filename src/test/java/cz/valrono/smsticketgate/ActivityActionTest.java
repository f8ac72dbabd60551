/*
 * Robolectric tests for ActivityAction against a local GateServer filled with the shared test
 * data. They cover a first load, loading an already loaded code, an unknown code, an HTTP 401, a
 * refused connection, and a cancelled load. Before each test, app state is reset and a fresh
 * server and activity are set up; each server is stopped afterwards. The load runs in the
 * background, so a test waits until the newest dialog is new and is not the progress dialog before
 * it reads the message.
 */
package cz.valrono.smsticketgate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import gateserver.GateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 2: loading an event by its code from the gate server (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityActionTest {

    private GateServer server;
    private ActivityAction form;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        server = AppTestSupport.startServer(AppTestSupport.DATA);
        form = Robolectric.buildActivity(ActivityAction.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Types the code, presses the button and waits for the result dialog. */
    private String load(String code) throws Exception {
        // Kept so the wait can tell the result dialog from whatever was shown before, by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.editText_actionCode)).setText(code);
        form.onClickLoad(null);
        // The progress dialog appears first, so it is excluded from the wait.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return AppTestSupport.dialogMessage();
    }

    @Test
    public void knownCodeLoadsStoresAndSavesItsTickets() throws Exception {
        assertEquals("Pro akci Vánoční koncert je načteno 3 vstupenek.", load("KONCERT24"));
        assertNotNull(GateApi.getInstance().getToken(form));
        // The ticket count saved in the tickets preferences must match the three tickets in the
        // message.
        assertEquals(3, form.getSharedPreferences("tickets", 0).getInt("ticketCount", 0));
        assertEquals("Vánoční koncert", TicketStore.getInstance().findEvent("KONCERT24").actionName);
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming a successful load closes the form.
        assertTrue(form.isFinishing());
    }

    @Test
    public void loadedCodeAsksAgainYesTellsHowManyAreNewAndNoOpensTheGate() throws Exception {
        load("KONCERT24");
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        ((EditText) form.findViewById(R.id.editText_actionCode)).setText("KONCERT24");
        form.onClickLoad(null);
        // Checked without waiting, so this question must show as soon as the button is pressed.
        assertTrue(AppTestSupport.dialogMessage().startsWith("Akce s tímto kódem je již načtena."));
        Dialog asked = ShadowDialog.getLatestDialog();
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != asked
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        // All three tickets were stored by the first load, so the reload reports 0 new.
        assertEquals("Pro akci Vánoční koncert je načteno 3 vstupenek. Z toho 0 bylo načteno nově.", AppTestSupport.dialogMessage());
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // The field still holds the same code, so the same question comes up; answering no must
        // open ActivityGate.
        form.onClickLoad(null);
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Intent gate = shadowOf(form).getNextStartedActivity();
        assertEquals(ActivityGate.class.getName(), gate.getComponent().getClassName());
    }

    @Test
    public void unknownCodeOffersARetryAndClosesTheGateItOpened() throws Exception {
        assertEquals("Akce s tímto kódem nebyla nalezena.\nZkusit znovu?", load("NEEXISTUJE"));
        // No token remains after the failed lookup.
        assertNull(GateApi.getInstance().getToken(form));
        Dialog first = ShadowDialog.getLatestDialog();
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != first
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        assertEquals("Akce s tímto kódem nebyla nalezena.\nZkusit znovu?", AppTestSupport.dialogMessage());
        // A retry with the same unknown code fails the same way and stores no event.
        assertTrue(TicketStore.getInstance().getEvents().isEmpty());
    }

    @Test
    public void httpErrorAndNoConnectionGetTheirMessages() throws Exception {
        // a token that the server no longer knows
        form.getSharedPreferences("stateAPI", 0).edit().putString("token", "stary").commit();
        // The stale token is sent and rejected, and the status code shows up in the message.
        assertEquals("Nastala HTTP chyba 401.\nZkusit znovu?", load("KONCERT24"));

        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Starting and then stopping a server after reset leaves the app aimed at a port with
        // nothing listening, so the load fails with ConnectException.
        server.stop();
        AppTestSupport.reset();
        server = AppTestSupport.startServer(AppTestSupport.DATA);
        server.stop();
        // A fresh form after the reset, so nothing from the 401 case carries over.
        form = Robolectric.buildActivity(ActivityAction.class).setup().get();
        assertTrue(load("KONCERT24").startsWith("Nastala chyba \"java.net.ConnectException"));
    }

    @Test
    public void cancellingTheProgressLeavesNoResult() throws Exception {
        // A socket that accepts the app's connection but never answers keeps the load waiting.
        try (ServerSocket slow = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            form.getSharedPreferences(form.getPackageName() + "_preferences", 0).edit()
                    .putString("urlBase", "http://127.0.0.1:" + slow.getLocalPort()).commit();
            form.onClickLoad(null);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof android.app.ProgressDialog);
            // accept blocks until the app connects, so the cancel below lands while the request is
            // in flight.
            java.net.Socket request = slow.accept();
            progress.cancel();
            // the server hangs up: without the cancel this would show the connection error
            request.close();
            // Gives the background load time to see the hang-up before the dialogs are checked.
            Thread.sleep(1000);
            AppTestSupport.waitFor(() -> true);
            assertFalse(progress.isShowing());
            // No result dialog followed the progress dialog, so it is still the newest one.
            assertTrue(ShadowDialog.getLatestDialog() == progress);
        }
    }
}
