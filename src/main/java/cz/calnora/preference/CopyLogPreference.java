/*
 * A settings row that, when tapped, calls Log.saveToFile to write a JSON file named with the
 * current time into the external storage root. It then shows a long toast with the file path on
 * success, or with the path and the exception message on failure.
 */
package cz.calnora.preference;

import android.content.Context;
import android.os.Environment;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import cz.valrono.smsticketgate.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CopyLogPreference extends Preference {

    public CopyLogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onClick()
    {
        super.onClick();

        // Locale.US keeps the digits ASCII. The pattern has no colons or spaces, so the timestamp
        // can go straight into the file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        String timeStamp = sdf.format(System.currentTimeMillis());
        String logFileName = Environment.getExternalStorageDirectory().getPath() + "/SmsTickets." + timeStamp + ".json";
        try {
            // Any exception from here on is caught below and only reported in a toast; nothing is
            // thrown out of the click handler.
            Log.saveToFile(logFileName);
            Toast.makeText(getContext(), "Vstupenky byly ulo\u017een do souboru\n\n" + logFileName, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Toast.makeText(getContext(), "Chyba ukl\u00e1d\u00e1n\u00ed souboru\n\n" + logFileName + "\n\n" + e.getMessage(), Toast.LENGTH_LONG).show();

        }
    }
}
