package cz.valrono.smsticketgate;

/**
 * Zadost o data pro akci do SMS Ticket GATE API.
 */
public class ActionRequest {

    // kod akce a udaje o akci
    String actionCode = "";
    /**
     * All fields start as empty strings rather than null.
     */
    String actionName = "";
    String actionDate = "";
    String actionEnd = "";

}
