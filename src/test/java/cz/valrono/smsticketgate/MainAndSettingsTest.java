/*
 * Robolectric tests of the ticket summary on ActivityMain, the settings screen and the ticket
 * export. setUp stores two events: KONCERT24 with four tickets (two used on this phone, one used
 * on another device, one unused with a surcharge) and JAZZ25 with one unused ticket whose
 * surcharge is in EUR. The summary is read back as the last HTML loaded into the WebView. The
 * settings tests click list rows by position and check the stored preference, the shown text and
 * the effect on the gate screen or the storage directory.
 */
package cz.valrono.smsticketgate;

import android.app.AlertDialog;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10, 11 and 12: the summary on ActivityMain, the settings and the ticket export.
 */
@RunWith(RobolectricTestRunner.class)
public class MainAndSettingsTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.reset();
        // This phone's own id, so that KC1 and KC2 count as checked in here and KC3 does not.
        String here = AppSettings.getDeviceId(AppTestSupport.context());
        AppTestSupport.storeTickets("KONCERT24",
                "{\"key\":\"KC1\",\"status\":\"used\",\"deviceIdentifier\":\"" + here + "\"}",
                "{\"key\":\"KC2\",\"additionalPayment\":250,\"status\":\"used\",\"deviceIdentifier\":\"" + here + "\"}",
                "{\"key\":\"KC3\",\"status\":\"used\",\"deviceIdentifier\":\"IT:222222\"}",
                "{\"key\":\"KC4\",\"additionalPayment\":100}");
        AppTestSupport.storeTickets("JAZZ25",
                "{\"key\":\"JZ1\",\"additionalPayment\":15,\"currency\":\"EUR\"}");
    }

    private String summary(ActivityMain main) {
        return shadowOf((WebView) main.findViewById(R.id.webView_summary)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void summaryCountsEachEventAndTheCashAndIsBuiltAgainOnReturn() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        String html = summary(controller.get());
        assertTrue(html.contains("Načteno <b>4</b> vstupenek."));
        assertTrue(html.contains("<td>2 z 4</td>\n        <td>1</td>"));
        assertTrue(html.contains("<td>1 z 2</td>\n        <td>1</td>"));
        // Only KC2 brings cash: a surcharge of 250, checked in on this phone; KC4 has not been
        // used, so its 100 is not counted.
        assertTrue(html.contains("Doplatků na místě: <b>250 CZK + 0 EUR</b>"));
        assertTrue(html.contains("V pokladně celkem</td><td><b>250 CZK + 0 EUR</b>"));

        // checked in twice on this phone: paid, and counted once more as a duplicate
        TicketStore.getInstance().markUsed(controller.get(), "JZ1");
        // Two check-ins of a 15 EUR ticket add 15 + 15 = 30 EUR, and the second one also counts as
        // a duplicate.
        TicketStore.getInstance().markUsed(controller.get(), "JZ1");
        // Pausing and resuming makes the screen build the summary again from the changed store.
        controller.pause().resume();
        html = summary(controller.get());
        assertTrue(html.contains("Doplatků na místě: <b>0 CZK + 30 EUR</b>"));
        assertTrue(html.contains("<td>-</td>\n        <td>1</td>"));
        assertTrue(html.contains("V pokladně celkem</td><td><b>250 CZK + 30 EUR</b>"));
    }

    private ListView settingsList(ActivitySettings settings) {
        // Idling first lets the preference list fill its rows before a child is looked up by
        // position.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (ListView) settings.findViewById(android.R.id.list);
    }

    @Test
    public void settingsShowTheirValuesAndTheGateTakesTheChosenOrientation() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        List<String> texts = AppTestSupport.texts(settings.getWindow().getDecorView());
        assertTrue(texts.contains("https://www.gateway-service.example/api/gate/v3.4"));
        assertTrue(texts.contains(AppSettings.getDeviceId(settings)));
        assertTrue(texts.contains("Makro"));
        assertTrue(texts.contains("Na výšku"));

        ListView list = settingsList(settings);
        // Row 3 is the screen orientation; choice 1 stores "0", the summary text changes to
        // landscape, and a gate screen built afterwards requests orientation 0.
        list.performItemClick(list.getChildAt(3), 3, 3);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        // the choice posts the dismiss on the dialog's window, which Robolectric never attaches
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("0", android.preference.PreferenceManager.getDefaultSharedPreferences(settings).getString("screenOrientation", ""));
        assertTrue(AppTestSupport.texts(settings.getWindow().getDecorView()).contains("Na šířku"));

        ActivityGate gate = Robolectric.buildActivity(ActivityGate.class).setup().get();
        assertEquals(0, gate.getRequestedOrientation());
    }

    @Test
    public void exportWritesEveryTicketAsJsonAndAFailureSaysSo() throws Exception {
        // A fresh temporary directory serves as external storage, so the export must be the only
        // file in it.
        File storage = Files.createTempDirectory("storage").toFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        ListView list = settingsList(settings);
        list.performItemClick(list.getChildAt(4), 4, 4);

        File[] files = storage.listFiles();
        assertEquals(1, files.length);
        // The name carries the export time as year-month-day_hour-minute-second.
        assertTrue(files[0].getName().matches("SmsTickets\\.\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.json"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vstupenky byly uložen do souboru\n\n" + files[0].getPath()));
        JSONArray tickets = new JSONArray(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
        // All five tickets of both events are written; the third entry is KC2 with its payment of
        // 250.
        assertEquals(5, tickets.length());
        assertEquals("KC2", tickets.getJSONObject(2).getString("key"));
        assertEquals(250, tickets.getJSONObject(2).getInt("payment"));

        // A directory that does not exist makes the write fail, and the toast reports the error.
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "chybi").toPath());
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Chyba ukládání souboru"));
    }
}
