/*
 * Shows the preferences defined in R.xml.preferences; the framework stores their values in the
 * app's default shared preferences.
 */
package cz.valrono.smsticketgate;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ActivitySettings extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
