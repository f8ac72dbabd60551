/*
 * Holds one ticket: fields read from a server JSON object, plus display fields (dateText,
 * maskedPhone, maskedEmail, usedAtText, deliveredText) and the misused flag, which TicketStore
 * fills in. The JSON constructor needs "key" and gives the other fields defaults. toJson writes a
 * flat object whose names differ from the input for the amounts ("payment", "paid") and the status
 * ("used").
 */
package cz.valrono.smsticketgate;

import org.json.JSONException;
import org.json.JSONObject;

public class Ticket {

    String code;
    String key;
    int paidAmount;
    int additionalPayment;
    boolean used;
    String usedAt;
    String description;
    String deliveredAt;
    String currency;
    String deviceIdentifier;
    String phone;
    String email;

    String dateText;
    CharSequence maskedPhone;
    CharSequence maskedEmail;
    String usedAtText;
    String deliveredText;
    boolean misused;
    String date;

    /**
     * Used by TicketStore.load, which sets the fields one by one; date and dateText start empty,
     * and every other field stays null, zero or false until set.
     */
    public Ticket() {
        date = "";
        dateText = "";
    }

    public Ticket(String code, JSONObject obj) throws JSONException {
        this.code = code;
        // getString throws JSONException when "key" is absent. The opt calls below instead return
        // 0 or an empty string for missing values.
        key = obj.getString("key");
        paidAmount = obj.optInt("paidAmount");
        additionalPayment = obj.optInt("additionalPayment");
        // Only a status of exactly "used" marks the ticket used; any other or missing status
        // leaves it unused.
        used = obj.optString("status").equals("used");
        usedAt = obj.optString("usedAt");
        description = obj.optString("description");
        deliveredAt = obj.optString("deliveredAt");
        currency = obj.optString("currency", "CZK");
        phone = obj.optString("phone");
        email = obj.optString("email");
        deviceIdentifier = obj.optString("deviceIdentifier");
        // date starts equal to usedAt; TicketStore.markUsed later overwrites it with the current
        // timestamp.
        date = usedAt;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("key", key);
        o.put("phone", phone);
        o.put("email", email);
        o.put("payment", additionalPayment);
        o.put("paid", paidAmount);
        o.put("description", description);
        o.put("date", date);
        o.put("deliveredAt", deliveredAt);
        o.put("used", used);
        o.put("usedAt", usedAt);
        o.put("currency", currency);
        o.put("deviceIdentifier", deviceIdentifier);
        return o;
    }

    @Override
    public String toString() {
        return "key=" + key +" used=" + used + " phone=" + phone + " email=" + email ;
    }
}
