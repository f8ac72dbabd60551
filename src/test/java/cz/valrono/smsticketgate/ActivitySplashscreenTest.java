/*
 * Launches the splash screen as the launcher does, checks that first start wrote the default
 * settings, and follows its delayed start of ActivityMain. The texts of both screens and the
 * summary are printed, and the README's start command shows this output.
 */
package cz.valrono.smsticketgate;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the app starts as the launcher starts it. Also the README's start command, which prints
 * what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySplashscreenTest {

    @Before
    public void setUp() {
        AppTestSupport.reset();
    }

    @Test
    public void launcherSetsDefaultsShowsVersionAndOpensMain() {
        ActivitySplashscreen splash = Robolectric.buildActivity(ActivitySplashscreen.class).setup().get();
        // Printed for the start command; the assertions below do not depend on it.
        System.out.println("ActivitySplashscreen: " + AppTestSupport.texts(splash.getWindow().getDecorView()));
        assertTrue(AppTestSupport.texts(splash.getWindow().getDecorView()).contains("Verze 1.0"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(splash);
        // The generated device id is "IT:" followed by exactly six digits.
        assertTrue(prefs.getString("deviceId", "").matches("IT:\\d{6}"));
        assertEquals("https://www.gateway-service.example/api/gate/v3.4", prefs.getString("urlBase", ""));
        assertEquals("macro", prefs.getString("focusMode", ""));
        assertEquals("1", prefs.getString("screenOrientation", ""));

        // Advancing the looper clock by 1.5 seconds runs the splash screen's delayed start of the
        // main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        System.out.println("ActivityMain: " + AppTestSupport.texts(main.getWindow().getDecorView()));
        WebView summary = (WebView) main.findViewById(R.id.webView_summary);
        // Tags are removed and whitespace collapsed, so the summary prints as one line of plain
        // text.
        System.out.println("ActivityMain summary: " + shadowOf(summary).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]*>|\\s+", " ").trim());
        assertTrue(AppTestSupport.texts(main.getWindow().getDecorView()).contains("Brána"));
    }
}
