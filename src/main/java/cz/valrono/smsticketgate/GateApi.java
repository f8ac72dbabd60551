/*
 * Talks to the gate server over HTTP: openGate obtains a token and a check interval, syncTickets
 * and addEvent fetch tickets, sendUsedTickets reports used ones, and closeGate ends the session.
 * The token, the since timestamp and the check interval live in fields and in the "stateAPI"
 * preferences. loadPrefs reads them once, on the first getter call, and savePrefs writes all three
 * together. Request methods return 0 on the expected HTTP status and otherwise the status itself;
 * all but closeGate turn an exception while building the request or reading the reply into 13.
 * Most requests share one HttpClient, while syncTickets and sendUsedTickets each create their own.
 */
package cz.valrono.smsticketgate;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GateApi
{
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static GateApi instance;
    
    private final HttpClient client;
    
    /**
     * Set on the first loadPrefs call; after that the fields, not the preferences, hold the
     * current values.
     */
    private boolean loaded;
    /**
     * Sent as a query parameter by closeGate, syncTickets, sendUsedTickets and addEvent; set by
     * openGate and cleared by closeGate.
     */
    private String token;
    /**
     * Server timestamp from the last syncTickets or addEvent reply, sent back as the since
     * parameter.
     */
    private String since;
    /**
     * Stays 20 until the preferences or an openGate reply supply another value.
     */
    private int checkInterval;
    
    
    public GateApi()
    {
        client = new HttpClient();
    }
    
    
    public static GateApi getInstance()
    {
        if (instance == null)
            instance = new GateApi();
        
        return instance;
    }
    
    
    private String getUrlBase(Context context)
    {
        return AppSettings.getUrlBase(context);
    }
    
    
    private void loadPrefs(Context context)
    {
        // Only the first call reads storage, so anything written to "stateAPI" outside this class
        // after that is not seen.
        if (!loaded)
        {
            loaded = true;
            SharedPreferences prefs = context.getSharedPreferences("stateAPI", Context.MODE_PRIVATE);
            token = prefs.getString("token", null);
            since = prefs.getString("since", null);
            checkInterval = prefs.getInt("checkInterval", 20);
        }
    }
    
    
    private void savePrefs(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("stateAPI", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null token or since is stored as a removal of the key, which loadPrefs reads back as
        // null.
        editor.putString("token", token);
        editor.putString("since", since);
        editor.putInt("checkInterval", checkInterval);
        editor.apply();
    }
    
    
    public void resetClient()
    {
        client.disconnect();
    }
    
    
    public int closeGate(Context context)
    {
        Log.info("zacina...");
        
        // If no token is held, the concatenation sends the literal text null.
        String url = getUrlBase(context) + "/gates/close?token=" + getToken(context);
        int rc = client.post(url, "");
        // Only 200 counts as success here; any other status is returned unchanged.
        if (rc == 200)
            rc = 0;
        
        // The token is dropped and saved whatever the status, so later token requests send null
        // until openGate stores a new one.
        token = null;
        savePrefs(context);
        
        Log.info("konci. rc=" + rc);
        Log.detail("url=" + url + " rc=" + rc);
        
        return rc;
    }
    
    
    public int getCheckInterval(Context context)
    {
        loadPrefs(context);
        return checkInterval;
    }
    
    
    /**
     * Formats the current time in UTC with milliseconds and a literal Z suffix; if formatting
     * throws, the error is logged and the empty string is returned.
     */
    public String formatTimestamp()
    {
        String at = "";
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            long milliseconds = new Date().getTime();
            at = sdf.format(milliseconds);
        }
        catch (Exception ex)
        {
            Log.info("Chyba: " + ex);
        }
        
        return at;
    }
    
    
    /**
     * Returns the shared client's error text. It reflects closeGate, openGate and addEvent, but
     * not syncTickets or sendUsedTickets, which use their own clients.
     */
    public String getLastResponse()
    {
        return client.getError();
    }
    
    
    public String getSince(Context context)
    {
        loadPrefs(context);
        return since;
    }
    
    
    public String getToken(Context context)
    {
        loadPrefs(context);
        return token;
    }
    
    
    public int syncTickets(Context context, List<Ticket> usedTickets, List<Ticket> newTickets)
    {
        Log.info("zacina...");
        
        // Cleared first so the lists hold only this call's results; if parsing throws partway,
        // they keep the tickets read before the failure while rc becomes 13.
        usedTickets.clear();
        newTickets.clear();
        
        String urlBase = getUrlBase(context);
        String url = urlBase + "/tickets/updated?token=" + getToken(context) + "&since=" + getSince(context);
        
        String data = null;
        
        int rc = 13;
        try
        {
            HttpClient client = new HttpClient();
            rc = client.post(url, null);
            
            if (rc == 200)
            {
                data = client.getResponseBody();
                
                // The reply must hold "timestamp" and "events", and each event must hold "code",
                // "usedTickets" and "newTickets"; any missing key throws and gives 13.
                JSONObject jo = new JSONObject(data);
                // The new since is stored only after the events are read, so changes that fail to
                // read are asked for again on the next sync.
                String newSince = jo.getString("timestamp");
                
                JSONArray events = jo.getJSONArray("events");
                // Each ticket, used or new, is tagged with the code of the event it came in. For
                // example, an event with code E holding two used and one new ticket adds two
                // Tickets with code E to usedTickets and one to newTickets.
                for (int i = 0; i < events.length(); i++)
                {
                    JSONObject event = events.getJSONObject(i);
                    String code = event.getString("code");
                    
                    JSONArray usedArray = event.getJSONArray("usedTickets");
                    for (int u = 0; u < usedArray.length(); u++)
                    {
                        JSONObject ticketData = usedArray.getJSONObject(u);
                        Ticket ticket = new Ticket(code, ticketData);
                        usedTickets.add(ticket);
                    }
                    
                    JSONArray newArray = event.getJSONArray("newTickets");
                    for (int n = 0; n < newArray.length(); n++)
                    {
                        JSONObject ticketData = newArray.getJSONObject(n);
                        Ticket ticket = new Ticket(code, ticketData);
                        newTickets.add(ticket);
                    }
                }
                
                since = newSince;
                savePrefs(context);
                rc = 0;
            }
        }
        catch (Exception ex)
        {
            rc = 13;
        }
        
        Log.info("konci. rc=" + rc + ", nacteno " + usedTickets.size() + " pouzitych a " + newTickets.size() + " nov\u00fdch tiketu.");
        Log.detail("url=" + url + " rc=" + rc + ", nacteno " + usedTickets.size() + " pouzitych a " + newTickets.size() + " nov\u00fdch tiketu." + " data=" + data);
        
        return rc;
    }
    
    
    public int openGate(Context context, String deviceId)
    {
        Log.info("zacina...");
        int rc;
        String urlBase = getUrlBase(context);
        String url = urlBase + "/gates/open";
        String data = null;
        
        try
        {
            // The request body has the shape
            // {"device":{"identifier":deviceId,"time":formatTimestamp()}}.
            JSONObject device = new JSONObject();
            device.put("identifier", deviceId);
            device.put("time", formatTimestamp());
            
            JSONObject body = new JSONObject();
            body.put("device", device);
            data = body.toString();
            
            rc = client.post(url, data);
            // Only 201 counts as success, and the reply must hold both token and checkInterval; a
            // missing one throws and gives 13.
            if (rc == 201)
            {
                String response = client.getResponseBody();
                JSONObject jsonResponse = new JSONObject(response);
                token = jsonResponse.getString("token");
                checkInterval = jsonResponse.getInt("checkInterval");
                // The token and interval are saved together, so a new process reads them back
                // through loadPrefs.
                this.savePrefs(context);
                
                rc = 0;
            }
        }
        catch (Exception ex)
        {
            rc = 13;
        }
        
        Log.info("konci. rc=" + rc + " token=" + token + " checkInterval=" + checkInterval + " request=" + data);
        Log.detail("url=" + url + " rc=" + rc + " token=" + token + " checkInterval=" + checkInterval + " request=" + data);
        
        return rc;
    }
    
    
    public int sendUsedTickets(Context context, List<Ticket> tickets)
    {
        Log.info("zacina... celkem tiketu pro odeslani:" + tickets.size());
        String url = getUrlBase(context) + "/tickets/used?token=" + getToken(context);
        
        int rc = 13;
        String data = null;
        try
        {
            // vysledny seznam udalosti podle kodu
            List<ActionRequest> actions = new ArrayList<>();
            // codes records which event codes already have an entry, so actions keeps one
            // ActionRequest per code, in order of first appearance.
            Set<String> codes = new HashSet<>();
            
            // ze vsech seskupi podle kodu udalosti
            for (Ticket ticket : tickets)
            {
                if (codes.add(ticket.code))
                {
                    ActionRequest action = new ActionRequest();
                    action.actionCode = ticket.code;
                    actions.add(action);
                }
            }
            
            JSONObject request = new JSONObject();
            JSONArray events = new JSONArray();
            
            // For tickets with codes A, B, A, the body becomes
            // {"events":[{"code":"A","tickets":[t1,t3]},{"code":"B","tickets":[t2]}]}. Each ticket
            // is sent as its key plus usedAt taken from its date, and every action rescans the
            // full list.
            for (ActionRequest action : actions)
            {
                JSONObject event = new JSONObject();
                event.put("code", action.actionCode);
                
                JSONArray ticketsArray = new JSONArray();
                
                for (Ticket ticket : tickets)
                {
                    if (action.actionCode.equals(ticket.code))
                    {
                        JSONObject ticketData = new JSONObject();
                        ticketData.put("key", ticket.key);
                        ticketData.put("usedAt", ticket.date);
                        ticketsArray.put(ticketData);
                    }
                }
                
                event.put("tickets", ticketsArray);
                events.put(event);
            }
            
            request.put("events", events);
            data = request.toString();
            
            // A fresh client is used here, so the shared client's connection and error text are
            // left untouched.
            HttpClient client = new HttpClient();
            rc = client.post(url, data);
            // Only 201 counts as success; any other status is returned as it is.
            if (rc == 201)
            {
                rc = 0;
            }
        }
        catch (Exception ex)
        {
            rc = 13;
        }
        
        Log.info("konci. rc=" + rc);
        Log.detail("url=" + url + " rc=" + rc + " tickets=" + data);
        
        return rc;
    }
    
    
    public int addEvent(Context context, ActionRequest action, List<Ticket> tickets)
    {
        Log.info("zacina... kod udalosti:" + action.actionCode);
        // Cleared up front, so on any failure the list comes back empty or holds only the tickets
        // parsed before the error.
        tickets.clear();
        
        String url = getUrlBase(context) + "/gates/add_event?token=" + getToken(context);
        String response = null;
        
        int rc;
        try
        {
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("code", action.actionCode);
            
            String data = jsonRequest.toString();
            rc = client.post(url, data);
            
            if (rc == 201)
            {
                response = client.getResponseBody();
                JSONObject jsonResponse = new JSONObject(response);
                JSONObject event = jsonResponse.getJSONObject("event");
                // The passed action is filled in place with the event's title, start and end.
                action.actionName = event.getString("title");
                action.actionDate = event.getString("start");
                action.actionEnd = event.getString("end");
                
                JSONArray ticketsArray = jsonResponse.getJSONArray("tickets");
                for (int i = 0; i < ticketsArray.length(); i++)
                {
                    JSONObject ticketData = ticketsArray.getJSONObject(i);
                    // Each ticket takes the requested action code, not a code from the reply.
                    Ticket ticket = new Ticket(action.actionCode, ticketData);
                    tickets.add(ticket);
                }
                
                // since is updated here only in memory; it reaches storage with the next
                // savePrefs, which syncTickets, openGate and closeGate call.
                since = jsonResponse.getString("timestamp");
                
                rc = 0;
            }
        }
        catch (Exception ex)
        {
            rc = 13;
        }
        
        Log.info("konci. rc=" + rc + " nacteno tiketu:" + tickets.size() + " pro udalost:" + "'" + action.actionName + "'" + " code=" + action.actionCode + " since=" + since);
        Log.detail("url=" + url + " rc=" + rc + " nacteno tiketu:" + tickets.size() + " pro udalost:" + "'" + action.actionName + "'" + " code=" + action.actionCode + " since=" + since + " data=" + response);
        
        return rc;
    }
}
