/*
 * Declares the accessor pairs for one ticket log entry: its number, description and text time, two
 * Date fields, an int status, and a link to the Ticket it belongs to.
 */
package io.realm;

import melvilia.id.android.models.Ticket;

import java.util.Date;

public interface melvilia_id_android_models_TicketLogRealmProxyInterface {
    public String realmGet$number();
    public void realmSet$number(String value);
    public Date realmGet$datetime();
    public void realmSet$datetime(Date value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public Date realmGet$date();
    public void realmSet$date(Date value);
    public String realmGet$time();
    public void realmSet$time(String value);
    public int realmGet$status();
    public void realmSet$status(int value);
    /**
     * This forward link to a Ticket is the relation that the logs result on the ticket side is
     * typed against.
     */
    public Ticket realmGet$ticket();
    public void realmSet$ticket(Ticket value);
}
