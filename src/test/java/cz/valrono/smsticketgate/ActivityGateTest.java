/*
 * Robolectric tests of the gate screen when a code is typed or sent by a keyboard-wedge scanner
 * into editCode. Each keystroke changes the field and OK button backgrounds, which the tests read
 * back as drawable resource ids, and fills the pay and event texts. OK checks the ticket in and
 * queues it on ServiceComm; for a ticket that was already used, a dialog decides between checking
 * it in again, backing out and sending a control SMS. The two stored tickets differ in status,
 * surcharge and phone number, which drives each case.
 */
package cz.valrono.smsticketgate;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: the gate screen with a typed or wedge-scanned code.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityGateTest {

    private ServiceComm service;
    private ActivityGate gate;
    private EditText codeInput;

    @Before
    public void setUp() throws Exception {
        service = AppTestSupport.reset();
        // KC7Q2M9X is unused with no surcharge; KC8R4N2W is already used, carries a surcharge of
        // 250 and a phone number that the SMS test expects.
        AppTestSupport.storeTickets("KONCERT24",
                "{\"key\":\"KC7Q2M9X\",\"phone\":\"+420601234567\",\"description\":\"Vstupenka - sál A\"}",
                "{\"key\":\"KC8R4N2W\",\"additionalPayment\":250,\"status\":\"used\",\"phone\":\"777123456\"}");
        gate = Robolectric.buildActivity(ActivityGate.class).setup().get();
        codeInput = (EditText) gate.findViewById(R.id.editCode);
    }

    /**
     * Returns the resource id the view's background drawable was created from, so it can be
     * compared with R.drawable constants.
     */
    private int background(int id) {
        return shadowOf(gate.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @SuppressWarnings("unchecked")
    private List<Ticket> uploadQueue() {
        return (List<Ticket>) ReflectionHelpers.getField(service, "pendingTickets");
    }

    @Test
    public void validCodeShowsGreenAndOkChecksItInAndQueuesIt() {
        codeInput.setText("KC7Q2M9X");
        assertEquals(R.drawable.editbox_green, background(R.id.editCode));
        assertEquals(R.drawable.button_green, background(R.id.buttonOk));
        assertEquals("Bez doplatku", ((TextView) gate.findViewById(R.id.textPay)).getText().toString());
        assertEquals("Akce KONCERT24", ((TextView) gate.findViewById(R.id.textView_eventName)).getText().toString());

        gate.findViewById(R.id.buttonOk).performClick();

        Ticket ticket = TicketStore.getInstance().findTicket("KC7Q2M9X");
        assertTrue(ticket.used);
        assertFalse(ticket.misused);
        // The queued copy carries the same key and check-in date as the stored ticket, and the
        // field is emptied for the next code.
        assertEquals("KC7Q2M9X", uploadQueue().get(0).key);
        assertEquals(ticket.date, uploadQueue().get(0).date);
        assertEquals("", codeInput.getText().toString());
    }

    @Test
    public void usedCodeShowsYellowAndAsksBeforeCheckingInAgain() {
        codeInput.setText("KC8R4N2W");
        // An already used ticket leaves the field transparent but turns OK yellow, and the pay
        // text shows the surcharge on two lines.
        assertEquals(R.drawable.editbox_transparent, background(R.id.editCode));
        assertEquals(R.drawable.button_yellow, background(R.id.buttonOk));
        assertEquals("Doplatek\n250 CZK", ((TextView) gate.findViewById(R.id.textPay)).getText().toString());

        gate.findViewById(R.id.buttonOk).performClick();
        assertTrue(AppTestSupport.dialogMessage().startsWith("Stejný smsticket byl již odbaven"));
        // No leaves the queue empty; pressing OK again and answering Yes records a second use as
        // misused and queues it.
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(uploadQueue().isEmpty());

        gate.findViewById(R.id.buttonOk).performClick();
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TicketStore.getInstance().findTicket("KC8R4N2W").misused);
        assertEquals("KC8R4N2W", uploadQueue().get(0).key);
    }

    @Test
    public void controlSmsFromTheUsedTicketQuestionOpensTheSmsApp() {
        codeInput.setText("KC8R4N2W");
        gate.findViewById(R.id.buttonOk).performClick();
        // the SMS app, as the system resolves smsto:
        AppTestSupport.installSmsApp("777123456");
        AppTestSupport.pressDialogButton(DialogInterface.BUTTON_NEUTRAL);

        Intent sent = shadowOf(gate).getNextStartedActivity();
        assertEquals("smsto:777123456", sent.getDataString());
        assertEquals("smsticket\nKontrolni SMS Akce: Akce KONCERT24", sent.getStringExtra("sms_body"));
        // Sending the control SMS does not record the ticket as misused.
        assertFalse(TicketStore.getInstance().findTicket("KC8R4N2W").misused);
    }

    @Test
    public void typedFragmentIsCompletedAndUnknownCodeShowsRed() throws Exception {
        // The 40 ms pauses mimic typing one key at a time; after "KC7" the field is completed to
        // the only matching key.
        for (String typed : new String[]{"K", "KC", "KC7"}) {
            Thread.sleep(40);
            codeInput.setText(typed);
        }
        assertEquals("KC7Q2M9X", codeInput.getText().toString());
        // Only the completed tail is selected, from 3 ("KC7".length()) to 8 (the full key), so the
        // next keystroke replaces it.
        assertEquals(3, codeInput.getSelectionStart());
        assertEquals(8, codeInput.getSelectionEnd());

        codeInput.setText("XYZ123");
        assertEquals(R.drawable.editbox_red, background(R.id.editCode));
        // An unknown code turns the field red but OK stays enabled; pressing it only clears the
        // field and queues nothing.
        assertTrue(((Button) gate.findViewById(R.id.buttonOk)).isEnabled());

        gate.findViewById(R.id.buttonOk).performClick();
        assertTrue(uploadQueue().isEmpty());
        assertEquals("", codeInput.getText().toString());
    }

    @Test
    public void clearEmptiesTheFieldAndBackLeaves() {
        codeInput.setText("KC7Q2M9X");
        ((android.view.ViewGroup) gate.findViewById(R.id.buttonOk).getParent()).getChildAt(0).performClick();
        assertEquals("", codeInput.getText().toString());
        assertFalse(((Button) gate.findViewById(R.id.buttonOk)).isEnabled());

        ((android.view.ViewGroup) gate.findViewById(R.id.seekbarQR).getParent()).getChildAt(0).performClick();
        assertTrue(gate.isFinishing());
    }
}
