/*
 * Supplies small device helpers from the default shared preferences and the package manager.
 * getDeviceId creates a random identifier on its first call and stores it, so later calls return
 * the same value.
 */
package cz.valrono.smsticketgate;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Random;

public class DeviceUtils {

    public static String getDeviceId(Context ctx) {
        String deviceId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("deviceId", null);
        if (deviceId == null) {
            // nextInt(900000) yields 0 to 899999, so the number is always six digits from 100000
            // to 999999; a draw of 0 gives "IT:100000".
            deviceId = "IT:" + (100000 + new Random().nextInt(900000));
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("deviceId", deviceId).apply();
        }
        return deviceId;
    }

    public static String getAppVersion(Context ctx) {
        // "?" is returned when the package lookup throws.
        String ver = "?";
        try {
            ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception ex) {
            Log.log("Chyba: " + ex);
        }
        return ver;
    }

    public static void sleep(int millis) {
        try { Thread.sleep(millis); } catch (Exception ex) {  }
    }
}
