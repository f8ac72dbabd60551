/*
 * Drives the ticket list and ticket detail screens under Robolectric over one fixture of four
 * KONCERT24 tickets: one unused with a phone, one with only an email and a part payment, one
 * marked used in its data and checked in twice more, and one with a fixed check time. The list
 * test walks the sort spinner, the search box, the row rendering and the click that opens a
 * detail. The detail tests check the formatted fields, the check-in that marks the stored ticket
 * and queues an upload for the service, and the SMS confirmation.
 */
package cz.valrono.smsticketgate;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 and 9: the ticket list and the ticket's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketScreensTest {

    /**
     * Returned by reset; the detail test hands it the upload intent itself and reads its pending
     * list.
     */
    private ServiceComm service;

    @Before
    public void setUp() throws Exception {
        service = AppTestSupport.reset();
        AppTestSupport.storeTickets("KONCERT24",
                "{\"key\":\"KC7Q2M9X\",\"phone\":\"+420601234567\",\"paidAmount\":350,\"description\":\"Vstupenka - sál A - řada 3\",\"deliveredAt\":\"2026-12-01T09:15:00\"}",
                "{\"key\":\"KC8R4N2WABC\",\"email\":\"jana.novakova@example.cz\",\"paidAmount\":100,\"additionalPayment\":250}",
                "{\"key\":\"KC9S6P4V\",\"phone\":\"777123456\",\"status\":\"used\"}",
                "{\"key\":\"JZ1A2B3C\",\"phone\":\"00421905123456\",\"status\":\"used\",\"usedAt\":\"2026-12-01T18:10:00\"}");
        TicketStore store = TicketStore.getInstance();
        // Date and display text are set straight on the stored ticket, so the sorting and this
        // row's check column see fixed values; the row test expects exactly 1.12.2026 18:10.
        store.findTicket("JZ1A2B3C").date = "2026-12-01T18:10:00";
        store.findTicket("JZ1A2B3C").dateText = "1.12.2026 18:10";
        // Checking KC9S6P4V in twice leaves it misused. The list shows that as a yellow row, and
        // the detail shows the ❗ symbol on a yellow box. Its check time comes from the clock, so
        // it sorts first under the newest-check order.
        store.markUsed(AppTestSupport.context(), "KC9S6P4V");
        store.markUsed(AppTestSupport.context(), "KC9S6P4V");
    }

    /**
     * Keys of the adapter's items in the order the list shows them, so one assertion checks
     * filtering and sorting together.
     */
    private List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((Ticket) list.getAdapter().getItem(i)).key);
        }
        return rows;
    }

    @Test
    public void searchNarrowsSortOrdersOrderAndRowsShowTheirState() {
        ActivityListTickets screen = Robolectric.buildActivity(ActivityListTickets.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listView_tickets);
        TextView search = (TextView) screen.findViewById(R.id.editText_search);
        Spinner sort = (Spinner) screen.findViewById(R.id.spinner_sort);

        // newest check first: the ticket checked just now, then the one at 18:10, then unused
        assertEquals("KC9S6P4V", rows(list).get(0));
        assertEquals("JZ1A2B3C", rows(list).get(1));
        // The main looper is idled so that the spinner's selection listener has run before the
        // rows are read.
        sort.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("JZ1A2B3C", rows(list).get(2));
        sort.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Option 2 orders by key ascending and option 3 by key descending. The descending order
        // stays in force for the rest of this test and fixes the row positions below.
        assertEquals("[JZ1A2B3C, KC7Q2M9X, KC8R4N2WABC, KC9S6P4V]", rows(list).toString());
        sort.setSelection(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[KC9S6P4V, KC8R4N2WABC, KC7Q2M9X, JZ1A2B3C]", rows(list).toString());

        // The search filters as the text changes, with no looper idle: 7771 matches only the phone
        // 777123456, novakova only the email, and 1A2 only inside the key JZ1A2B3C.
        search.setText("7771");
        assertEquals("[KC9S6P4V]", rows(list).toString());
        search.setText("novakova");
        assertEquals("[KC8R4N2WABC]", rows(list).toString());
        search.setText("1A2");
        assertEquals("[JZ1A2B3C]", rows(list).toString());

        // With the search cleared, the rows are back in descending key order: KC9S6P4V,
        // KC8R4N2WABC, KC7Q2M9X, JZ1A2B3C.
        search.setText("");
        // Keys are cut to seven characters plus three dots, so KC9S6P4V gives KC9S6P4.... The
        // expected check text is read from the store because markUsed stamped it with the current
        // time.
        assertRow(list, 0, "KC9S6P4...", TicketStore.getInstance().findTicket("KC9S6P4V").dateText, R.drawable.bg_yellow);
        assertRow(list, 1, "KC8R4N2...", "-", R.drawable.bg_white);
        assertRow(list, 3, "JZ1A2B3...", "1.12.2026 18:10", R.drawable.bg_green);
        // Emptying the stored dateText changes what the next getView renders, so rows are built
        // from the store's own Ticket objects. A used ticket with no time text shows only the
        // check mark.
        TicketStore.getInstance().findTicket("JZ1A2B3C").dateText = "";
        assertRow(list, 3, "JZ1A2B3...", "\u2714", R.drawable.bg_green);

        // Position 2 in descending key order is KC7Q2M9X. Its key travels in the string extra
        // named key, the same extra detail() builds its intent with.
        list.performItemClick(null, 2, 0);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("KC7Q2M9X", detail.getStringExtra("key"));
    }

    /**
     * Builds the row afresh with no view to reuse, then checks the shortened key, the check column
     * and the resource the background drawable came from.
     */
    private void assertRow(ListView list, int position, String key, String check, int background) {
        android.view.View row = list.getAdapter().getView(position, null, list);
        assertEquals(key, ((TextView) row.findViewById(R.id.textView_key)).getText().toString());
        assertEquals(check, ((TextView) row.findViewById(R.id.textView_checkIn)).getText().toString());
        assertEquals(background, shadowOf(row.getBackground()).getCreatedFromResId());
    }

    private ActivityDetail detail(String key) {
        return Robolectric.buildActivity(ActivityDetail.class, new Intent().putExtra("key", key)).setup().get();
    }

    private String text(ActivityDetail screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheTicketAndCheckInQueuesItsUpload() {
        ActivityDetail screen = detail("KC7Q2M9X");
        assertEquals("KC7Q2M9X", text(screen, R.id.textView_key));
        // The number is grouped in threes after +420 and its last three digits are masked:
        // +420601234567 gives +420 601 234 ***.
        assertEquals("+420 601 234 ***", text(screen, R.id.textView_phone));
        assertEquals("350 CZK", text(screen, R.id.textView_price));
        // The description is split at its first " - ". The part before it goes on line one, and
        // the rest, still holding its own dash, goes on line two.
        assertEquals("Vstupenka", text(screen, R.id.textView_description1));
        assertEquals("sál A - řada 3", text(screen, R.id.textView_description2));
        // the delivery time in the display form, in this machine's zone (1.12.2026 9:15 on UTC)
        String delivered = java.time.LocalDateTime.parse("2026-12-01T09:15:00").atOffset(java.time.ZoneOffset.UTC)
                .atZoneSameInstant(java.time.ZoneId.systemDefault()).format(java.time.format.DateTimeFormatter.ofPattern("d.M.yyyy H:mm"));
        assertEquals(delivered, text(screen, R.id.textView_deliveredAt));
        // A ticket not yet checked in shows a dash for its check time.
        assertEquals("-", text(screen, R.id.textView_date));

        // One click updates the stored ticket and the screen together (check mark, disabled
        // button, green box) and starts an upload intent for the service.
        screen.findViewById(R.id.button_checkIn).performClick();
        assertTrue(TicketStore.getInstance().findTicket("KC7Q2M9X").used);
        assertEquals("\u2714", text(screen, R.id.textView_symbol));
        assertFalse(screen.findViewById(R.id.button_checkIn).isEnabled());
        assertEquals(R.drawable.box_green, shadowOf(screen.findViewById(R.id.linearLayout_checkIn).getBackground()).getCreatedFromResId());

        // the system delivers the intent to the service
        Intent upload = shadowOf(screen).getNextStartedService();
        assertEquals("cz.valrono.smsticket.UPLOAD_TICKET", upload.getAction());
        service.onStartCommand(upload, 0, 1);
        // pendingTickets is private, so it is read by reflection; the ticket just checked in is
        // its first entry.
        assertEquals("KC7Q2M9X", ((List<Ticket>) ReflectionHelpers.getField(service, "pendingTickets")).get(0).key);

        // The click only opens a confirmation dialog. An app for the ticket's number is installed
        // before the positive button is pressed, and the activity then started gets the full,
        // unmasked phone as its smsto address.
        screen.findViewById(R.id.button_sendSms).performClick();
        AppTestSupport.installSmsApp("+420601234567");
        assertEquals("Odeslat kontrolní SMS pro vstupenku KC7Q2M9X?", AppTestSupport.dialogMessage());
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("smsto:+420601234567", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void detailWithoutPhoneShowsTheEmailAndAMisusedTicketIsYellow() {
        ActivityDetail screen = detail("KC8R4N2WABC");
        assertEquals("jana.novakova@...", text(screen, R.id.textView_phone));
        assertFalse(((Button) screen.findViewById(R.id.button_sendSms)).isEnabled());

        screen = detail("KC9S6P4V");
        assertEquals("\u2757 ", text(screen, R.id.textView_symbol));
        assertEquals(R.drawable.box_yellow, shadowOf(screen.findViewById(R.id.linearLayout_checkIn).getBackground()).getCreatedFromResId());
        // Checking in the misused ticket again starts no upload service.
        screen.findViewById(R.id.button_checkIn).performClick();
        assertEquals(null, shadowOf(screen).getNextStartedService());
    }
}
