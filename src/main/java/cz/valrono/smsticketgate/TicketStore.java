/*
 * Keeps the events and tickets the gate works with, answers code lookups and searches, builds an
 * HTML summary and persists both lists to the "tickets" preferences file as indexed keys. Tickets
 * arrive through addEvent/addTickets, merge or load, and each path fills the same display fields
 * from the raw ones. markUsed and syncUsed change used state in place, and save writes the lists
 * back. lastMatchKey and addedCount are static side results of matchCodeStatus and addTickets.
 */
package cz.valrono.smsticketgate;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Process-wide store of events and tickets. Both lists are static, so every instance shares them,
 * and load fills them only once per process.
 */
public final class TicketStore {

    /**
     * Set by matchCodeStatus to the key of the last prefix match in list order; it keeps its
     * previous value when a call matches nothing or returns early.
     */
    public static String lastMatchKey = "";
    /**
     * Reset to 0 at the start of each addTickets call and counts only tickets whose key was not
     * already stored.
     */
    public static int addedCount;

    private static TicketStore instance;
    private static final List<Ticket> tickets = new ArrayList<>();
    private static final List<ActionRequest> events = new ArrayList<>();
    private static boolean loaded;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static TicketStore getInstance() {
        if (instance == null) instance = new TicketStore();
        return instance;
    }

    /**
     * search clears and refills this list and returns it, so a list returned earlier changes on
     * the next search.
     */
    private final List<Ticket> searchResults = new ArrayList<>();
    private final List<Ticket> ticketBuffer = new ArrayList<>();

    // return: vzdy 0
    public int addEvent(ActionRequest event, List<Ticket> tickets) {
        // An event is copied in only when its code is new; an existing event keeps its name and
        // dates. The copy holds its dates already formatted, which save then stores as they are.
        if (findEvent(event.actionCode) == null) {
            final ActionRequest e = new ActionRequest();
            e.actionCode = event.actionCode;
            e.actionName = event.actionName;
            e.actionDate = formatDateTime(event.actionDate);
            e.actionEnd = formatDateTime(event.actionEnd);
            events.add(e);
        }
        // Tickets are added whether or not the event was new.
        addTickets(tickets);
        return 0;
    }

    public int addTickets(List<Ticket> tickets) {
        addedCount = 0;
        for (Ticket ticket : tickets) {
            // Keys already in the store are skipped, so a ticket passed twice is added once and
            // the stored copy keeps its fields.
            if (findTicket(ticket.key) == null) {
                ticket.dateText = formatDateTime(ticket.date);
                ticket.usedAtText =  formatDateTime(ticket.usedAt);
                ticket.maskedPhone = formatPhone(ticket.phone);
                ticket.maskedEmail = maskEmail(ticket.email);
                ticket.deliveredText = formatDateTime(ticket.deliveredAt);
                TicketStore.tickets.add(ticket);
                addedCount++;
            }
        }

        // Keeps the list ordered by key after each call. merge and load append without sorting.
        Collections.sort(TicketStore.tickets, new Comparator<Ticket>() {
            @Override
            public int compare(Ticket t1, Ticket t2) {
                // String.compareTo orders by character code, so the order is case sensitive and
                // digits sort before letters.
                return t1.key.compareTo(t2.key);
            }

        });
        return 0;
    }


    // @ return:
    // 0 - zadny kod neodpovida
    // 1 - jeden nepouzity tiket, zadany cely kod
    // 2 - jeden nepouzity tiket, zadan fragment kodu
    // 3 - jeden pouzity tiket, zadan cely kod
    // 4 - jeden pouzity tiket, zadan fragment kodu
    // 5 - vice tiketu navrzeno nebo kod kratsi nez 3 znaky
    public int matchCodeStatus(String code) {
        int unused = 0;
        int used = 0;
        // Codes shorter than three characters return 5 without scanning the list.
        if (code.length() < 3) return 5;
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0; i < tickets.size(); i++) {
            final Ticket ticket = tickets.get(i);
            // Prefix match: with an unused "ABC1" and a used "ABC2", the code "ABC" counts unused
            // 1 and used 1 and ends with 5.
            if (ticket.key.startsWith(code)) {
                if (ticket.used) used++;
                else unused++;
                lastMatchKey = ticket.key;
            }
        }
        // With one match, lastMatchKey is that ticket's key, so equality tells a full code from a
        // fragment: "ABC1" against the single unused "ABC1" gives 1, "ABC" gives 2.
        if (unused == 1 && used == 0) return code.equals(lastMatchKey) ? 1 : 2;
        if (unused == 0 && used == 1) return code.equals(lastMatchKey) ? 3 : 4;
        // Two or more matches of any kind fall through to 5.
        if (unused == 0 && used == 0) return 0;
        return 5;
    }

    public boolean hasEvent(String code) {
        for (ActionRequest a : events) {
            if (a.actionCode.equals(code)) return true;
        }
        return false;
    }

    public ActionRequest findEvent(String code) {
        for (ActionRequest a : events) {
            if (a.actionCode.equals(code)) return a;
        }
        return null;
    }

    public String getEventName(String code) {
        final ActionRequest a = findEvent(code);
        return a != null ? a.actionName : "";
    }

    public List<ActionRequest> getEvents() {
        return events;
    }

    public String getTicketPhone(String code) {
        final Ticket ticket = findTicket(code);
        return ticket != null ? ticket.phone : "";
    }


    /**
     * Builds one table per event from that event's tickets, then a grand cash total when there are
     * several events. The device id read here is compared with each ticket's deviceIdentifier to
     * fill the "this phone" column.
     */
    public String buildSummaryHtml(Context ctx) {
        final String myDeviceId = AppSettings.getDeviceId(ctx);

        int totalCZK = 0;
        int totalEUR = 0;
        String html = "<body style='margin:0;padding:0;'>";

        for (ActionRequest event : events) {
            final String name = event.actionName;
            // actionDate may already be formatted; such a value fails the ISO parse in
            // formatDateTime and is shown unchanged.
            final String start = formatDateTime(event.actionDate);
            final String code = event.actionCode;

            int loadedX = 0;
            int doubledX = 0;
            int availX = 0;
            int fullUsedX = 0;
            int fullUsedThisDevice = 0;
            int resUsedX = 0;
            int resUsedThisDevice = 0;
            boolean thisDevice = false;
            int payCZK = 0;
            int payEUR = 0;

            for (Ticket t : tickets) {
                if (!code.equals(t.code)) continue;
                thisDevice = myDeviceId.equals(t.deviceIdentifier);
                loadedX++;
                // Tickets with an additional payment count on the "Rezervací" row, as used or
                // still available. The rest count as full tickets only once used; unused full
                // tickets appear only in loadedX.
                if (t.additionalPayment > 0) {
                    if (t.used) { resUsedX++; resUsedThisDevice += thisDevice ? 1 : 0; }
                    else availX++;
                } else {
                    if (t.used) { fullUsedX++; fullUsedThisDevice += thisDevice ? 1 : 0; }
                }
                // Cash sums only tickets used on this device, and any currency other than "EUR" is
                // added to CZK.
                if (t.used && thisDevice) {
                    if (t.currency.equals("EUR")) payEUR += t.additionalPayment;
                    else payCZK += t.additionalPayment;
                }
                // A misused ticket adds its payment once more whatever the device, so a misused
                // EUR ticket with payment 5 that is also used on this device adds 10 to payEUR.
                if (t.misused) {
                    doubledX++;
                    if (t.currency.equals("EUR")) payEUR += t.additionalPayment;
                    else payCZK += t.additionalPayment;
                }
            }
            totalCZK += payCZK;
            totalEUR += payEUR;
            // The arguments fill, in order: name, start, loaded count, full used of loaded, full
            // used here, reservations used of all reservations, reservations used here,
            // duplicates, total used, total used here, CZK, EUR. With 10 loaded, 3 full used, and
            // 2 reservations of which 1 is used, the rows read "3 z 10", "1 z 2" and a total of 4.
            html += String.format(Locale.getDefault(), "<table>\n" +
                    "\n" +
                    "    <tr><td colspan=3><font color=#079be5><b>%s</b></font></td></tr>\n" +
                    "    <tr><td colspan=3><b>%s</b></td></tr>\n" +
                    "    <tr><td colspan=3>Načteno <b>%d</b> vstupenek.</td></tr>\n" +
                    "    <tr><td collspan=3>&nbsp;</tr>\n" +
                    "\n" +
                    "    <tr align=right bgcolor=#C0C0C0>\n" +
                    "        <td><b>Odbaveno vstupenek</b></td>\n" +
                    "        <td>Na všech telefonech</td>\n" +
                    "        <td>Na tomto telefonu</td>\n" +
                    "    </tr>\n" +
                    "\n" +
                    "    <tr align=right>\n" +
                    "        <td bgcolor=#C0C0C0>Plných</td>\n" +
                    "        <td>%d z %d</td>\n" +
                    "        <td>%d</td>\n" +
                    "    </tr>\n" +
                    "\n" +
                    "    <tr align=right>\n" +
                    "        <td bgcolor=#C0C0C0>Rezervací</td>\n" +
                    "        <td>%d z %d</td>\n" +
                    "        <td>%d</td>\n" +
                    "    </tr>\n" +
                    "\n" +
                    "    <tr align=right>\n" +
                    "        <td bgcolor=#C0C0C0>Duplicitních</td>\n" +
                    "        <td>-</td>\n" +
                    "        <td>%d</td>\n" +
                    "    </tr>\n" +
                    "\n" +
                    "    <tr align=right>\n" +
                    "        <td bgcolor=#C0C0C0>Celkem</td>\n" +
                    "        <td><b>%d</b></td>\n" +
                    "        <td><b>%d</b></td>\n" +
                    "    </tr>\n" +
                    "    <tr><td collspan=3>&nbsp;</tr>\n" +
                    "    <tr><td colspan=3>Doplatků na místě: <b>%d CZK + %d EUR</b></td></tr>\n" +
                    "</table>\n", name, start, loadedX, fullUsedX, loadedX,
                    fullUsedThisDevice, resUsedX, resUsedX + availX, resUsedThisDevice,
                    doubledX, resUsedX + fullUsedX, resUsedThisDevice + fullUsedThisDevice,
                    payCZK, payEUR);
        }
        // The grand total appears only when there is more than one event; with a single event the
        // per-event line already gives the same sums.
        if (events.size() > 1) html +=  String.format(Locale.getDefault(), "<table><tr><td>V pokladně celkem</td><td><b>%d CZK + %d EUR</b></td></tr></table><br/>", totalCZK, totalEUR);
        return html;
    }

    /**
     * Linear scan by exact key that returns the first match, or null when the key is unknown.
     */
    public Ticket findTicket(String key) {
        for (Ticket t : tickets) {
            if (t.key.equals(key)) return t;
        }
        return null;
    }

    public List<Ticket> getTickets() {
        return tickets;
    }

    /**
     * Counts by event code (the ticket's code field), not by ticket key.
     */
    public int countTickets(String actionCode) {
        int ret = 0;
        for (Ticket ticket : tickets) {
            if (ticket.code.equals(actionCode)) ret++;
        }
        return ret;
    }


    /**
     * Matches the query as a substring of phone, email or key, so an empty query returns every
     * ticket. sortOrder 0 puts the newest dateText first and 1 the oldest first; 2 sorts by key
     * ascending, and any other value by key descending.
     */
    public List<Ticket> search(final String query, final int sortOrder) {
        Log.log("zacina...");
        searchResults.clear();
        for (int i = 0; i < tickets.size(); i++) {
            final Ticket ticket = tickets.get(i);
            if (ticket.phone.contains(query) || ticket.email.contains(query) || ticket.key.contains(query)) {
                searchResults.add(ticket);
            }
        }

        Collections.sort(searchResults, new Comparator<Ticket>() {
            @Override
            public int compare(Ticket t1, Ticket t2) {
                switch (sortOrder) {
                    case 0:
                        return toSortTime(t2) - toSortTime(t1);
                    case 1:
                        return toSortTime(t1) - toSortTime(t2);
                    case 2:
                        return t1.key.compareTo(t2.key);
                    default:
                        return t2.key.compareTo(t1.key);
                }
            }
        });

        Log.log("konci.");
        return searchResults;
    }

    /**
     * Turns dateText back into epoch seconds with the pattern formatDateTime writes. Unparsable
     * text, such as an empty string, gives 2 for used and 1 for unused tickets, so under order 0
     * those tickets come after every dated one, used before unused.
     */
    private int toSortTime(Ticket ticket) {
        try {
            final SimpleDateFormat format = new SimpleDateFormat("d.M.yyyy H:mm", Locale.getDefault());
            return (int) (format.parse(ticket.dateText).getTime() / 1000L);
        } catch (Exception ex) {
            return ticket.used ? 2 : 1;
        }
    }


    public void load(Context ctx) {
        Log.log("zacina...");
        // Later calls return at once, so the static lists are not filled twice.
        if (loaded) { Log.log("load() byl uz inicializovan."); return; }

        // Layout: "eventCount" with code_i, name_i, start_i and end_i, then "ticketCount" with one
        // key per field and index i. Missing entries read as "", 0, false or "CZK".
        final SharedPreferences preferences = ctx.getSharedPreferences("tickets", Context.MODE_PRIVATE);
        final int eventCount = preferences.getInt("eventCount", 0);

        for (int i = 0; i < eventCount; i++) {
            final ActionRequest a = new ActionRequest();
            a.actionCode = preferences.getString("code_" + i, "");
            a.actionName = preferences.getString("name_" + i, "");
            a.actionDate = preferences.getString("start_" + i, "");
            a.actionEnd = preferences.getString("end_" + i, "");
            events.add(a);
        }

        final int ticketCount = preferences.getInt("ticketCount", 0);
        for (int i = 0; i < ticketCount; i++) {
            // paidAmount is not among the stored keys, so it stays 0 for tickets restored here.
            final Ticket t = new Ticket();
            t.code = preferences.getString("event_" + i, "");
            t.key = preferences.getString("key_" + i, "");
            t.phone = preferences.getString("phone_" + i, "");
            t.email = preferences.getString("email_" + i, "");
            t.additionalPayment = preferences.getInt("payment_" + i, 0);
            t.used = preferences.getBoolean("used_" + i, false);
            t.usedAt = preferences.getString("usedAt_" + i, "");
            t.misused = preferences.getBoolean("misused_" + i, false);
            t.date = preferences.getString("date_" + i, "");
            t.description = preferences.getString("description_" + i, "");
            t.deliveredAt = preferences.getString("deliveredAt_" + i, "");
            t.currency = preferences.getString("currency_" + i, "CZK");
            t.deviceIdentifier =  preferences.getString("deviceIdentifier_" + i, "");
            // The display fields are rebuilt from the raw values rather than read from storage.
            t.dateText = formatDateTime(t.date);
            t.usedAtText =  formatDateTime(t.usedAt);
            t.maskedPhone = formatPhone(t.phone);
            t.maskedEmail = maskEmail(t.email);
            t.deliveredText = formatDateTime(t.deliveredAt);
            tickets.add(t);
        }

        loaded = true;
        Log.log("nacetlo " + eventCount + " udalosti / " + ticketCount + " tiketu.");
    }


    /**
     * Returns how many tickets were appended. A key already stored only takes the received used
     * flag and keeps all its other fields.
     */
    public int merge(List<Ticket> received) {
        int added = 0;
        for (Ticket t : received) {
            final Ticket now = findTicket(t.key);
            if (now != null) {
                // Copied both ways, so a received unused state can clear a local used flag.
                now.used = t.used;
                continue;
            }

            // New tickets get the same display fields as in addTickets, and the received object
            // itself goes into the list.
            t.dateText = formatDateTime(t.date);
            t.usedAtText =  formatDateTime(t.usedAt);
            t.maskedPhone = formatPhone(t.phone);
            t.maskedEmail = maskEmail(t.email);
            t.deliveredText = formatDateTime(t.deliveredAt);
            tickets.add(t);
            added++;
        }
        return added;
    }

    public void save(Context ctx) {
        Log.log("zacina...");
        final SharedPreferences preferences = ctx.getSharedPreferences("tickets", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = preferences.edit();
        // With no events, the whole file is cleared, tickets included, and the next load on a
        // fresh process finds counts of 0.
        if (events.size() == 0) {
            edit.clear();
        } else {
            // save event data

            final int eventCount = events.size();
            // Counts are stored next to the indexed keys. load reads only indices below these
            // counts.
            edit.putInt("eventCount", eventCount);
            for (int i = 0; i < eventCount; i++) {
                final ActionRequest event = events.get(i);
                edit.putString("code_" + i, event.actionCode);
                edit.putString("name_" + i, event.actionName);
                edit.putString("start_" + i, event.actionDate);
                edit.putString("end_" + i, event.actionEnd);
            }

            // save ticket data

            final int ticketCount = tickets.size();
            edit.putInt("ticketCount", ticketCount);
            for (int i = 0; i < ticketCount; i++) {
                final Ticket ticket = tickets.get(i);
                edit.putString("event_" + i, ticket.code);
                edit.putString("key_" + i, ticket.key);
                edit.putString("phone_" + i, ticket.phone);
                edit.putString("email_" + i, ticket.email);
                edit.putInt("payment_" + i, ticket.additionalPayment);
                edit.putBoolean("used_" + i, ticket.used);
                edit.putString("usedAt_" + i, ticket.usedAt);
                edit.putBoolean("misused_" + i, ticket.misused);
                edit.putString("date_" + i, ticket.date);
                edit.putString("description_" + i, ticket.description);
                edit.putString("deliveredAt_" + i, ticket.deliveredAt);
                edit.putString("currency_" + i, ticket.currency);
                edit.putString("deviceIdentifier_" + i, ticket.deviceIdentifier);
            }
        }
        // apply queues the write to disk and returns without waiting for it.
        edit.apply();
        Log.log("ulozilo " + tickets.size() + " tiketu.");
    }


    /**
     * A second validation of an already used ticket sets misused. date is always reset to the
     * current timestamp, while usedAt, usedAtText and deviceIdentifier are set only while
     * usedAtText is empty, so they keep the first use.
     */
    public void markUsed(Context ctx, String key) {
        final Ticket ticket = findTicket(key);
        if (ticket == null || !ticket.key.equals(key)) return;
        if (ticket.used) ticket.misused = true;
        ticket.used = true;
        ticket.date = GateApi.getInstance().formatTimestamp();
        ticket.dateText = formatDateTime(ticket.date);
        if (ticket.usedAtText.isEmpty()) {
            ticket.usedAt = ticket.date;
            ticket.usedAtText = ticket.dateText;
            ticket.deviceIdentifier = AppSettings.getDeviceId(ctx);
        }
    }

    /**
     * Marks local tickets used and copies the server's usedAt and device; keys not in the store
     * are ignored. usedAtText is not rebuilt here.
     */
    public void syncUsed(List<Ticket> items) {
        for (Ticket item : items) {
            final Ticket local = findTicket(item.key);
            if (local != null) {
                local.used = true;
                local.usedAt = item.usedAt;
                local.deviceIdentifier = item.deviceIdentifier;
            }
        }
    }

    /**
     * The first line is "smsticket"; the event name is looked up by the ticket's event code and is
     * empty when that event is unknown.
     */
    public static String buildControlSms(Ticket ticket) {
        return "smsticket\nKontrolni SMS Akce: " + TicketStore.getInstance().getEventName(ticket.code);
    }

    /**
     * Parses a "yyyy-MM-dd'T'HH:mm:ss" value as UTC and renders it in the default time zone as
     * "d.M.yyyy H:mm". Null or empty gives "", and text that does not parse is returned unchanged.
     * parse(String) ignores trailing text, so a suffix such as fractional seconds after the
     * seconds field is dropped.
     */
    private String formatDateTime(String str) {
        if (str == null || str.isEmpty()) return "";
        try {
            final SimpleDateFormat sourceFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            sourceFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            long time = sourceFormatter.parse(str).getTime();
            final SimpleDateFormat destinationFormatter = new SimpleDateFormat("d.M.yyyy H:mm", Locale.getDefault());
            return destinationFormatter.format(time);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return str;
    }

    /**
     * Keeps the part before the first '@' and replaces the rest with "@..."; a string with no '@',
     * or one starting with '@', is returned as it is.
     */
    private String maskEmail(String email) {
        final int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) + "@..." : email;
    }

    // Groups digits by three from the end and hides the last three
    private CharSequence formatPhone(String phone) {
        int lastIndex = phone.length() - 1;

        final StringBuffer masked = new StringBuffer();
        int ord = 0;
        for (int i = lastIndex; i >= 0; i--) {
            char ch = phone.charAt(i);
            // The last three characters are replaced by '*'; a string of three or fewer becomes
            // all stars.
            if (i > lastIndex - 3) ch = '*';
            masked.insert(0, ch);
            ord++;
            if (ord % 3 == 0) {
                // A space goes in only when at least three characters still come before it, so the
                // leading group holds three to five characters: "123456789" becomes "123 456 ***",
                // and ten characters split 4+3+3.
                if (i >= 3) masked.insert(0,  ' ');
            }
        }

        SpannableStringBuilder result = new SpannableStringBuilder(masked);
        // For numbers starting with "+" or "00", the text before the first space, which is the
        // leading group, is drawn at 70% size.
        if (phone.startsWith("+") || phone.startsWith("00")) result.setSpan(new RelativeSizeSpan(.7f), 0, masked.indexOf(" "), 0);
        return result;
    }
}
