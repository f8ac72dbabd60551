/*
 * A detail screen for one ticket, found by the "key" intent extra in the shared TicketStore.
 * onCreate fills the fixed fields once and then calls refreshViews, which is the only code that
 * draws the check-in area. Check-in marks the ticket used in the store, asks ServiceComm to upload
 * it, and redraws. The ticket field is set in onCreate and used by every click handler. Dialog id
 * 0 is the confirmation for the control SMS, built on demand through showDialog and
 * onCreateDialog.
 */
package cz.valrono.smsticketgate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityDetail extends Activity {

    private Ticket ticket;
    private TextView symbolView;
    private TextView dateView;
    private LinearLayout checkInLayout;
    private Button checkInButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.log("");

        super.onCreate(savedInstanceState);
        setContentView(getLayoutInflater().inflate(R.layout.activity_detail, null, false));
        // The store is loaded before findTicket so the lookup sees stored tickets even when this
        // activity is the first one started.
        TicketStore.getInstance().load(this);
        
        Bundle extras = getIntent().getExtras();
        // Precondition: the intent carries a "key" extra for a ticket in the store, because the
        // ticket's fields are read below with no null check.
        String key = extras.getString("key");
        ticket = TicketStore.getInstance().findTicket(key);

        TextView keyView = findViewById(R.id.textView_key);
        TextView phoneView = findViewById(R.id.textView_phone);
        TextView priceView = findViewById(R.id.textView_price);
        TextView description1View = findViewById(R.id.textView_description1);
        TextView description2View = findViewById(R.id.textView_description2);
        symbolView = findViewById(R.id.textView_symbol);
        dateView = findViewById(R.id.textView_date);
        TextView deliveredAtView = findViewById(R.id.textView_deliveredAt);
        checkInLayout = findViewById(R.id.linearLayout_checkIn);
        checkInButton = findViewById(R.id.button_checkIn);

        keyView.setText(ticket.key);
        // A ticket with an empty phone shows its masked email instead. The same check disables the
        // SMS button further down.
        phoneView.setText(!ticket.phone.isEmpty() ? ticket.maskedPhone : ticket.maskedEmail);
        priceView.setText(ticket.paidAmount + " " + ticket.currency);

        String description1 = "";
        String description2 = "";

        // the description is split into two lines at the first dash
        int dashPos = ticket.description.indexOf('-');
        // For example, "A - B - C" gives line one "A" and line two "B - C", since only the first
        // dash splits. With no dash, line two stays empty.
        if (dashPos >= 0) {
            description1 = ticket.description.substring(0, dashPos).trim();
            description2 = ticket.description.substring(dashPos + 1).trim();
        } else {
            description1 = ticket.description;
        }
        description1View.setText(description1);
        description2View.setText(description2);

        deliveredAtView.setText(ticket.deliveredText);

        if (ticket.phone.isEmpty()) {
            findViewById(R.id.button_sendSms).setEnabled(false);
        }

        refreshViews();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Log.log("id=" + id);
        
        Dialog dialog = null;
        // Only id 0 creates a dialog; any other id returns null.
        switch(id) {
            case 0:
                dialog = createConfirmDialog();
                break;
            default:
                break;
        }
        return dialog;
    }

    private void refreshViews()
    {
        // An unused ticket gets placeholder texts and an enabled check-in button. A used ticket
        // gets a yellow box if misused or a green box otherwise, a matching symbol, and its
        // dateText, or a fixed text when dateText is empty.
        if (!ticket.used) {
            // Transparent clears any box left from an earlier state.
            checkInLayout.setBackgroundColor(Color.TRANSPARENT);
            symbolView.setText("");
            dateView.setText("-");
            checkInButton.setEnabled(true);
        } else {
            if (ticket.misused) {
                checkInLayout.setBackgroundResource(R.drawable.box_yellow);
            } else {
                checkInLayout.setBackgroundResource(R.drawable.box_green);
            }
            symbolView.setText(ticket.misused ? "\u2757 " : "\u2714");
            dateView.setText(ticket.dateText.length() > 0 ? ticket.dateText : "není k dispozici");
            // A used ticket can't be checked in again from this screen; onClickButtonCheckIn also
            // tests used.
            checkInButton.setEnabled(false);
        }
    }

    private AlertDialog createConfirmDialog()
    {
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // setCancelable(false) means the dialog can't be closed by back or an outside tap, only by
        // Yes or No.
        builder.setMessage("Odeslat kontrolní SMS pro vstupenku " + ticket.key + "?")
            .setCancelable(false)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The control SMS text comes from TicketStore.buildControlSms and goes to the
                    // ticket's phone through ActionDialogs.sendSms.
                    ActionDialogs.sendSms(ActivityDetail.this, ticket.phone, TicketStore.buildControlSms(ticket));
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    // removeDialog drops the cached dialog, so the next showDialog(0) calls
                    // onCreateDialog again.
                    removeDialog(0);
                }
            });
        return builder.create();
    }

    public void onClickButtonSms(View view)
    {
        // This handler runs only for tickets with a phone, since onCreate disables this button
        // otherwise.
        showDialog(0);
    }

    public void onClickButtonBack(View view)
    {
        finish();
    }

    public void onClickButtonCheckIn(View view)
    {
        if (!ticket.used) {
            // The used state is stored first, then the upload is requested by key, then the screen
            // is redrawn from the ticket field.
            TicketStore.getInstance().markUsed(this, ticket.key);
            
            Intent intent = new Intent(this, ServiceComm.class);
            intent.setAction("cz.valrono.smsticket.UPLOAD_TICKET");
            intent.putExtra("key", ticket.key);
            startService(intent);
            
            refreshViews();
        }
    }
}
