/*
 * Binds a list of tickets to rows inflated from row_ticket. Recycled rows keep their child views
 * in a ViewHolder stored as the row's tag. Each row shows a shortened ticket key, a check-in text
 * and a background chosen from the ticket's used and misused flags.
 */
package cz.valrono.smsticketgate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Polozka seznamu tiketu je row_ticket.xml.
 */
public class TicketListAdapter extends ArrayAdapter<Ticket> {

    static class ViewHolder {
        public TextView keyText;
        public TextView checkInText;
        public LinearLayout rowLayout;
    }

    private final List<Ticket> tickets;
    private LayoutInflater inflater;

    public TicketListAdapter(Activity context, List<Ticket> tickets) {
        // getView inflates row_ticket itself, so the layout passed here is not used for the rows.
        super(context, R.layout.activity_listtickets, tickets);
        this.tickets = tickets;
        inflater = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        View rowView;
        // A new row is inflated and its views looked up only once; a recycled row gets them back
        // from its tag.
        if (view == null) {
            rowView = inflater.inflate(R.layout.row_ticket, null, true);
            holder = new ViewHolder();
            holder.rowLayout = rowView.findViewById(R.id.linearLayout_row);
            holder.keyText = rowView.findViewById(R.id.textView_key);
            holder.checkInText = rowView.findViewById(R.id.textView_checkIn);
            rowView.setTag(holder);
        } else {
            rowView = view;
            holder = (ViewHolder) rowView.getTag();
        }

        Ticket ticket = tickets.get(position);
        // The check text starts as "-" when unused, becomes one symbol when used and another when
        // also misused; a non-empty dateText replaces any of these.
        String check = "-";
        if (ticket.used) {
            check = "\u2714";
            if (ticket.misused) {
                check = "\u2757";
            }
        }
        if (ticket.dateText.length() > 0) {
            check = ticket.dateText;
        }
        // Backgrounds: white when unused, green when used, yellow when used and misused.
        int background = R.drawable.bg_white;
        if (ticket.used) {
            background = R.drawable.bg_green;
            if (ticket.misused) {
                background = R.drawable.bg_yellow;
            }
        }
        holder.rowLayout.setBackgroundResource(background);
        // Keys longer than 7 characters are cut, e.g. a 10-character key shows its first 7
        // characters followed by "...".
        holder.keyText.setText(ticket.key.length() <= 7 ? ticket.key : ticket.key.substring(0, 7) + "...");
        holder.checkInText.setText(check);
        return rowView;
    }

}
