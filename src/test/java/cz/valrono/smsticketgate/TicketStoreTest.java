/*
 * Checks TicketStore's rules on four KONCERT24 tickets, two of them already used, and GateApi's
 * exchanges with a gate server. It covers how a typed code or fragment is classified, that
 * check-ins and events survive save and load, and that storing an event again adds only new keys.
 * It also covers that used tickets of two events go out in one request and reach a second gate,
 * and that a sync whose answer lacks ticket lists keeps the old since. The pairs ABCDE/ABXYZ and
 * QRS12/QRS34 share prefixes so that short fragments fit several tickets.
 */
package cz.valrono.smsticketgate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the gate and the stored tickets rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketStoreTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        AppTestSupport.storeTickets("KONCERT24",
                "{\"key\":\"ABCDE\"}",
                "{\"key\":\"ABXYZ\",\"status\":\"used\"}",
                "{\"key\":\"QRS12\"}",
                "{\"key\":\"QRS34\",\"status\":\"used\"}");
    }

    @Test
    public void codeStatusTellsWholeCodesFragmentsUsedAndAmbiguous() {
        TicketStore store = TicketStore.getInstance();
        // Result codes as this fixture shows them: 0 means no ticket matches; 1 a whole key of an
        // unused ticket; 2 a fragment of exactly one unused ticket, whose key is left in
        // lastMatchKey; 3 a whole key of a used ticket; 4 a fragment of exactly one used ticket. 5
        // is a fragment fitting several tickets, used or not: AB fits ABCDE and ABXYZ, and QRS
        // fits QRS12 and QRS34.
        assertEquals(0, store.matchCodeStatus("ZZZ"));
        assertEquals(1, store.matchCodeStatus("ABCDE"));
        assertEquals(2, store.matchCodeStatus("ABC"));
        assertEquals("ABCDE", TicketStore.lastMatchKey);
        assertEquals(3, store.matchCodeStatus("ABXYZ"));
        assertEquals(4, store.matchCodeStatus("ABX"));
        assertEquals(5, store.matchCodeStatus("AB"));
        assertEquals(5, store.matchCodeStatus("QRS"));
    }

    @Test
    public void checkInsAndEventsSurviveARestart() {
        TicketStore store = TicketStore.getInstance();
        store.markUsed(AppTestSupport.context(), "ABCDE");
        String firstUse = store.findTicket("ABCDE").usedAt;
        // The second check-in of the same ticket makes it misused but keeps the first check-in's
        // usedAt, as the assertions after the reload show.
        store.markUsed(AppTestSupport.context(), "ABCDE");
        store.save(AppTestSupport.context());

        // reset drops the in-memory state, so everything asserted next has to come from what save
        // wrote and load reads back.
        AppTestSupport.reset();
        store = TicketStore.getInstance();
        store.load(AppTestSupport.context());
        Ticket ticket = store.findTicket("ABCDE");
        assertTrue(ticket.used);
        assertTrue(ticket.misused);
        assertEquals(firstUse, ticket.usedAt);
        // A check-in records this device's identifier.
        assertEquals(AppSettings.getDeviceId(AppTestSupport.context()), ticket.deviceIdentifier);
        assertFalse(store.findTicket("QRS12").used);
        // The event name and ticket count stored in setUp are reloaded along with the tickets.
        assertEquals("Akce KONCERT24", store.getEventName("KONCERT24"));
        assertEquals(4, store.countTickets("KONCERT24"));
    }

    @Test
    public void reloadAddsOnlyNewTicketsAndKeepsTheirState() throws Exception {
        TicketStore.getInstance().markUsed(AppTestSupport.context(), "QRS12");
        // QRS12 is checked in first, then the event is stored again with QRS12 and a new key. Only
        // NEW01 counts as added, QRS12 keeps its used flag, and the event is not duplicated.
        AppTestSupport.storeTickets("KONCERT24", "{\"key\":\"QRS12\"}", "{\"key\":\"NEW01\"}");
        assertEquals(1, TicketStore.addedCount);
        assertTrue(TicketStore.getInstance().findTicket("QRS12").used);
        assertEquals(1, TicketStore.getInstance().getEvents().size());
        List<Ticket> all = TicketStore.getInstance().getTickets();
        assertEquals("NEW01", all.get(2).key);
    }

    @Test
    public void usedTicketsOfTwoEventsGoInOneRequestGroupedByEvent() throws Exception {
        gateserver.GateServer server = AppTestSupport.startServer(AppTestSupport.DATA);
        try {
            GateApi api = GateApi.getInstance();
            assertEquals(0, api.openGate(AppTestSupport.context(), "IT:111111"));
            ActionRequest concert = new ActionRequest();
            concert.actionCode = "KONCERT24";
            ActionRequest jazz = new ActionRequest();
            jazz.actionCode = "JAZZ25";
            List<Ticket> tickets = new java.util.ArrayList<Ticket>();
            // addEvent refills the list with that event's tickets, so its first item is the
            // concert ticket after the first call and the jazz ticket after the second.
            assertEquals(0, api.addEvent(AppTestSupport.context(), concert, tickets));
            Ticket a = tickets.get(0);
            assertEquals(0, api.addEvent(AppTestSupport.context(), jazz, tickets));
            Ticket b = tickets.get(0);
            // Both tickets share one check time, and the single sendUsedTickets call reports them
            // under their two event codes.
            a.date = b.date = "2026-12-20T18:05:00.000Z";
            assertEquals(0, api.sendUsedTickets(AppTestSupport.context(), java.util.Arrays.asList(a, b)));

            // The server leaves out used tickets reported under the asking gate's own token, so a
            // second GateApi with its own gate session is needed to see them. Its since is set far
            // back so that both reports count as newer.
            GateApi other = new GateApi();
            ReflectionHelpers.setField(other, "loaded", true);
            other.openGate(AppTestSupport.context(), "IT:222222");
            other.addEvent(AppTestSupport.context(), concert, tickets);
            other.addEvent(AppTestSupport.context(), jazz, tickets);
            ReflectionHelpers.setField(other, "since", "2000-01-01T00:00:00");
            List<Ticket> used = new java.util.ArrayList<Ticket>();
            assertEquals(0, other.syncTickets(AppTestSupport.context(), used, new java.util.ArrayList<Ticket>()));
            assertEquals(2, used.size());
            // The server lists a gate's events in the order they were added, KONCERT24 before
            // JAZZ25, which fixes the order of used.
            assertEquals("KC7Q2M9X", used.get(0).key);
            assertEquals("JZ1A2B3C", used.get(1).key);
            assertEquals("JAZZ25", used.get(1).code);
        } finally {
            server.stop();
        }
    }

    @Test
    public void syncWhoseEventsCannotBeReadKeepsTheOldSince() throws Exception {
        // A bare local server, on a free port picked by port 0, that answers every request with a
        // newer timestamp and one event carrying no usedTickets or newTickets.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"timestamp\":\"2026-12-20T18:10:00.000Z\",\"events\":[{\"code\":\"KONCERT24\"}]}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // urlBase points GateApi at this server.
            android.preference.PreferenceManager.getDefaultSharedPreferences(AppTestSupport.context()).edit()
                    .putString("urlBase", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/gate").commit();
            GateApi api = GateApi.getInstance();
            String since = api.getSince(AppTestSupport.context());
            // The sync fails with 13, and the since read before it is left unchanged despite the
            // newer timestamp in the answer.
            assertEquals(13, api.syncTickets(AppTestSupport.context(), new java.util.ArrayList<Ticket>(), new java.util.ArrayList<Ticket>()));
            assertEquals(since, api.getSince(AppTestSupport.context()));
        } finally {
            server.stop(0);
        }
    }
}
