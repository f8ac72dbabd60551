/*
 * Tests of ServiceComm's upload and download loops against a GateServer running locally. setUp
 * copies the shipped data with a one-second check interval and an extra ticket that becomes due
 * two seconds later, starts the server on a free port and points urlBase at it. It then opens the
 * gate and adds the event through GateApi before building ActivityMain, which starts the sync.
 * otherGate plays a second device of the same event through plain HttpClient calls, which shows
 * what the server received. tearDown stops both loops and the server, so that no thread outlives
 * the test.
 */
package cz.valrono.smsticketgate;

import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import gateserver.GateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6 and 7: ServiceComm's background sync with the gate server, and closing the gate from
 * ActivityMain.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCommTest {

    private GateServer server;
    private ServiceComm service;
    private ActivityMain main;
    private final Context context = AppTestSupport.context();

    @Before
    public void setUp() throws Exception {
        service = AppTestSupport.reset();
        // the shipped data with a one-second check interval and a ticket delivered in two seconds
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(AppTestSupport.DATA)), StandardCharsets.UTF_8));
        // deliveredAt is two seconds after now in UTC, without fractions, so KCNOVA01 comes down
        // only through a later download.
        data.getJSONArray("events").getJSONObject(0).getJSONArray("tickets").put(new JSONObject().put("key", "KCNOVA01")
                .put("deliveredAt", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).plusSeconds(2).withNano(0).toString()));
        File file = File.createTempFile("gate-data", ".json");
        // checkInterval 1 keeps the loops polling fast enough for waitFor's limit.
        Files.write(file.toPath(), data.put("checkInterval", 1).toString().getBytes(StandardCharsets.UTF_8));
        server = AppTestSupport.startServer(file.getPath());

        // an event loaded as ActionDialogs loads it; then ActivityMain starts the sync
        ActionRequest event = new ActionRequest();
        event.actionCode = "KONCERT24";
        List<Ticket> tickets = new ArrayList<Ticket>();
        // Both calls return 0 on success; the empty tickets list is then stored as ActionDialogs
        // would store it.
        assertEquals(0, GateApi.getInstance().openGate(context, AppSettings.getDeviceId(context)));
        assertEquals(0, GateApi.getInstance().addEvent(context, event, tickets));
        TicketStore.getInstance().addEvent(event, tickets);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    @After
    public void tearDown() {
        // Both loops are stopped before the server, so that no request is still running when it
        // goes away.
        service.stopDownload();
        service.stopUpload();
        server.stop();
    }

    /** What another gate of the same event sees. */
    private JSONObject otherGate(String usedKey) throws Exception {
        HttpClient client = new HttpClient();
        String base = AppSettings.getUrlBase(context);
        client.post(base + "/gates/open", "{\"device\":{\"identifier\":\"IT:222222\",\"time\":\"\"}}");
        String token = new JSONObject(client.getResponseBody()).getString("token");
        client.post(base + "/gates/add_event?token=" + token, "{\"code\":\"KONCERT24\"}");
        if (usedKey != null) {
            client.post(base + "/tickets/used?token=" + token, "{\"events\":[{\"code\":\"KONCERT24\",\"tickets\":[{\"key\":\""
                    + usedKey + "\",\"usedAt\":\"2026-12-20T18:05:00.000Z\"}]}]}");
        }
        client.post(base + "/tickets/updated?token=" + token + "&since=2000-01-01T00:00:00", null);
        return new JSONObject(client.getResponseBody()).getJSONArray("events").getJSONObject(0);
    }

    @Test
    public void checkInIsUploadedAndNewTicketsAndUsesOnAnotherGateComeDown() throws Exception {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Opening the gate shows one notification that the gate is open.
        AppTestSupport.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        assertEquals("Brána je otevřená...", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        TicketStore.getInstance().markUsed(context, "KC7Q2M9X");
        service.queueTicket(TicketStore.getInstance().findTicket("KC7Q2M9X"));
        // The check-in reaches the server first; the service's count then drops to zero once the
        // upload is done.
        AppTestSupport.waitFor(() -> otherGate(null).getJSONArray("usedTickets").toString().contains("KC7Q2M9X"));
        AppTestSupport.waitFor(() -> service.getUsedTicketCount() == 0);
        assertTrue(otherGate(null).getJSONArray("usedTickets").getJSONObject(0).getString("deviceIdentifier")
                .equals(AppSettings.getDeviceId(context)));

        AppTestSupport.waitFor(() -> TicketStore.getInstance().findTicket("KCNOVA01") != null);
        // with the gate screen open, its listener takes what comes down and saves it
        Robolectric.buildActivity(ActivityGate.class).setup();
        otherGate("KC9S6P4V");
        AppTestSupport.waitFor(() -> TicketStore.getInstance().findTicket("KC9S6P4V").used);
        assertEquals("IT:222222", TicketStore.getInstance().findTicket("KC9S6P4V").deviceIdentifier);
        // The store is emptied and loaded again from storage, which shows that the downloaded use
        // was saved and is not only in memory.
        ReflectionHelpers.setStaticField(TicketStore.class, "loaded", false);
        TicketStore.getInstance().getTickets().clear();
        TicketStore.getInstance().load(context);
        assertTrue(TicketStore.getInstance().findTicket("KC9S6P4V").used);
    }

    @Test
    public void usedTicketsWaitAcrossARestartUntilTheServerTakesThem() throws Exception {
        // The server is stopped so the upload fails, and the upload loop is started again before
        // the ticket is queued.
        service.stopUpload();
        server.stop();
        // the queue is saved once the upload loop takes it, whatever the server does
        service.startUpload();
        TicketStore.getInstance().markUsed(context, "KC8R4N2W");
        service.queueTicket(TicketStore.getInstance().findTicket("KC8R4N2W"));
        // The saved count in UsedTickets becomes 1 as soon as the loop takes the ticket, although
        // the server is down.
        AppTestSupport.waitFor(() -> context.getSharedPreferences("UsedTickets", 0).getInt("count", 0) == 1);
        service.stopDownload();
        service.stopUpload();

        // the process is restarted; the server comes back on the same port
        String urlBase = AppSettings.getUrlBase(context);
        int port = Integer.parseInt(urlBase.replaceAll(".*:(\\d+)/.*", "$1"));
        server = new GateServer(AppTestSupport.DATA, port);
        server.start();
        // Clearing the singleton acts as a restart: the gate opens again with a new token.
        ReflectionHelpers.setStaticField(GateApi.class, "instance", null);
        GateApi.getInstance().openGate(context, AppSettings.getDeviceId(context));
        GateApi.getInstance().addEvent(context, new ActionRequest() {{ actionCode = "KONCERT24"; }}, new ArrayList<Ticket>());
        ServiceComm restarted = Robolectric.buildService(ServiceComm.class).create().get();
        // The new service finds the one saved ticket and uploads it once the loop starts.
        assertEquals(1, restarted.getUsedTicketCount());
        restarted.startUpload();
        AppTestSupport.waitFor(() -> restarted.getUsedTicketCount() == 0);
        restarted.stopUpload();
        assertTrue(otherGate(null).getJSONArray("usedTickets").toString().contains("KC8R4N2W"));
    }

    @Test
    public void closingTheGateEndsTheTokenOnTheServer() throws Exception {
        String token = GateApi.getInstance().getToken(context);
        // After closing, the token is gone in the app and in stateAPI, and the server rejects the
        // old token with 401.
        main.onClickCloseGate(null);
        AppTestSupport.waitFor(() -> GateApi.getInstance().getToken(context) == null);
        HttpClient client = new HttpClient();
        assertEquals(401, client.post(AppSettings.getUrlBase(context) + "/tickets/updated?token=" + token + "&since=x", null));
        assertNull(context.getSharedPreferences("stateAPI", 0).getString("token", null));
    }

    @Test
    public void closingWithATicketWaitingClosesTheGateAfterItsUpload() throws Exception {
        // While the test holds the server's lock the upload cannot finish, so closing must wait
        // and the token must still exist at the end of the block.
        synchronized (server) {
            // the server is busy: the upload waits for it
            TicketStore.getInstance().markUsed(context, "KC7Q2M9X");
            service.queueTicket(TicketStore.getInstance().findTicket("KC7Q2M9X"));
            AppTestSupport.waitFor(() -> service.getUsedTicketCount() == 1);
            main.onClickCloseGate(null);
            assertNotNull(GateApi.getInstance().getToken(context));
        }
        // Once the lock is released the upload finishes first, then the gate closes and the ticket
        // is on the server.
        AppTestSupport.waitFor(() -> GateApi.getInstance().getToken(context) == null);
        assertTrue(otherGate(null).getJSONArray("usedTickets").toString().contains("KC7Q2M9X"));
    }

    @Test
    public void closingRightAfterACheckInUploadsItFirst() throws Exception {
        // Closing right after queueing still uploads the ticket before the token is ended.
        TicketStore.getInstance().markUsed(context, "KC7Q2M9X");
        service.queueTicket(TicketStore.getInstance().findTicket("KC7Q2M9X"));
        main.onClickCloseGate(null);
        AppTestSupport.waitFor(() -> GateApi.getInstance().getToken(context) == null);
        assertTrue(otherGate(null).getJSONArray("usedTickets").toString().contains("KC7Q2M9X"));
    }

    @Test
    public void downloadStoppedAndStartedWithinASecondRunsOneLoop() throws Exception {
        // After a quick stop and start, only one thread runs the download loop, even 2.5 seconds
        // later.
        AppTestSupport.waitFor(() -> downloadLoops() == 1);
        service.stopDownload();
        service.startDownload();
        Thread.sleep(2500);
        assertEquals(1, downloadLoops());
    }

    private static long downloadLoops() {
        // Counts the live threads with a downloadLoop frame anywhere on their stack.
        return Thread.getAllStackTraces().values().stream().filter(stack -> java.util.Arrays.stream(stack)
                .anyMatch(frame -> frame.getMethodName().equals("downloadLoop"))).count();
    }
}
