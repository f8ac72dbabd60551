package cz.valrono.smsticketgate;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import gateserver.GateServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the app's singletons back to a fresh start, the gate server stand-in,
 * waiting for the app's threads and reading a screen's texts.
 */
final class AppTestSupport {

    static final String DATA = "stubs/gateserver/gate-data.json";

    /**
     * The app keeps its state in statics, which outlive one test in Robolectric's sandbox. Returns
     * the ServiceComm that binding gives, as the system would create it.
     */
    static ServiceComm reset() {
        ReflectionHelpers.setStaticField(TicketStore.class, "instance", null);
        ReflectionHelpers.setStaticField(TicketStore.class, "loaded", false);
        ((List<?>) ReflectionHelpers.getStaticField(TicketStore.class, "tickets")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(TicketStore.class, "events")).clear();
        ReflectionHelpers.setStaticField(GateApi.class, "instance", null);
        ReflectionHelpers.setStaticField(ActionDialogs.class, "instance", null);
        ReflectionHelpers.setStaticField(ActivityGate.class, "cameraOn", false);
        ReflectionHelpers.setStaticField(ActivityGate.class, "torchOn", false);
        ReflectionHelpers.setStaticField(ActivityGate.class, "dialogShown", false);
        ScreensaverTimer.getInstance().cancelTimer();
        AppSettings.initDefaults(context());
        ServiceComm service = Robolectric.buildService(ServiceComm.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), ServiceComm.class), service.onBind(null));
        return service;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static GateServer startServer(String dataFile) throws Exception {
        GateServer server = new GateServer(dataFile, 0);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("urlBase", "http://127.0.0.1:" + server.getPort() + "/api/gate").commit();
        return server;
    }

    /** Stores the event's tickets as loading it does, without the server. */
    static void storeTickets(String code, String... ticketJson) throws Exception {
        ActionRequest event = new ActionRequest();
        event.actionCode = code;
        event.actionName = "Akce " + code;
        event.actionDate = "2026-12-20T18:00:00";
        List<Ticket> tickets = new ArrayList<Ticket>();
        for (String json : ticketJson) {
            tickets.add(new Ticket(code, new JSONObject(json)));
        }
        TicketStore.getInstance().addEvent(event, tickets);
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the newest dialog; its click reaches the listener through the looper. */
    static void pressDialogButton(int which) {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An SMS app that the system resolves for smsto:number. */
    static void installSmsApp(String number) {
        android.content.pm.ResolveInfo sms = new android.content.pm.ResolveInfo();
        sms.activityInfo = new android.content.pm.ActivityInfo();
        sms.activityInfo.packageName = "com.example.sms";
        sms.activityInfo.name = "Sms";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:" + number)), sms);
    }

    static String dialogMessage() {
        return shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** The texts of the visible text views under view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
