/*
 * Reads app settings as strings from the default shared preferences and fills in any that are
 * missing. An empty string, or -999 for the orientation, marks a key as unset. initDefaults writes
 * a value for each unset key, so it should run before the getters are relied on.
 */
package cz.valrono.smsticketgate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AppSettings
{
    public static String getDeviceId(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("deviceId", "");
    }
    
    
    public static String getFocusMode(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("focusMode", "");
    }


    public static int getScreenOrientation(Context context)
    {
        // Returned when the stored text is not a whole number: a stored "abc" makes parseInt
        // throw, so the result is 1.
        int orientation = 1;
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // An absent key parses "-999" and returns -999, which initDefaults treats as unset;
            // the orientation is kept as a string and parsed on each call.
            orientation = Integer.parseInt(prefs.getString("screenOrientation", "-999"));
        }
        catch (Exception ex)
        {
            // invalid value, keeps the default
        }
        
        return orientation;
    }
    
    
    public static String getUrlBase(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("urlBase", "");
    }
    
    
    public static void initDefaults(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor;
        
        // Each key is checked and written on its own, so a value that is already set is never
        // overwritten.
        if (getUrlBase(context).isEmpty())
        {
            String defaultUrl = "https://www.gateway-service.example/api/gate/v3.4";
            editor = prefs.edit();
            editor.putString("urlBase", defaultUrl);
            editor.apply();
        }
        
        if (getDeviceId(context).isEmpty())
        {
            editor = prefs.edit();
            editor.putString("deviceId", DeviceUtils.getDeviceId(context));
            editor.apply();
        }
        
        if (getFocusMode(context).isEmpty())
        {
            editor = prefs.edit();
            editor.putString("focusMode", "macro");
            editor.apply();
        }
        
        if (getScreenOrientation(context) == -999)
        {
            editor = prefs.edit();
            editor.putString("screenOrientation", "1");
            editor.apply();
        }
    }
}
