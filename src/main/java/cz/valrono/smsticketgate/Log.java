package cz.valrono.smsticketgate;

import org.json.JSONArray;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Zapis do logu Androidu. Kazda zprava zacina tridou a metodou, ktera ji zapsala.
 */
public final class Log {

    private static final String TAG = "SmsTicketGate";

    public static void log(String text) {
        android.util.Log.d(TAG, caller() + text);
    }

    public static void write(String text) {
        android.util.Log.d(TAG, caller() + text);
    }

    public static void debug(String text) {
        android.util.Log.d(TAG, caller() + text);
    }

    public static void info(String text) {
        android.util.Log.i(TAG, caller() + text);
    }

    public static void detail(String text) {
        android.util.Log.v(TAG, caller() + text);
    }

    /**
     * Ulozi vsechny vstupenky jako pole JSON do souboru.
     *
     * @param fileName cela cesta k souboru
     */
    public static void saveToFile(String fileName) throws Exception {
        JSONArray tickets = new JSONArray();
        for (Ticket ticket : TicketStore.getInstance().getTickets()) {
            tickets.put(ticket.toJson());
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8");
        try {
            writer.write(tickets.toString(2));
        } finally {
            writer.close();
        }
    }

    // [0] is caller(), [1] the Log method, [2] the code that logs.
    private static String caller() {
        StackTraceElement e = new Throwable().getStackTrace()[2];
        String cls = e.getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName() + ": ";
    }
}
