/*
 * Realm accessors for one order log entry: date and time values, status fields, description, an
 * int position and a to-one link back to its Order.
 */
package io.realm;

import melvilia.id.android.models.Order;

import java.util.Date;

public interface melvilia_id_android_models_OrderLogRealmProxyInterface {
    public String realmGet$id();
    /**
     * date, the string time and datetime are three separate stored values; nothing here keeps them
     * in step.
     */
    public Date realmGet$date();
    public String realmGet$time();
    public String realmGet$description();
    public Date realmGet$datetime();
    public String realmGet$statusText();
    public int realmGet$status();
    public String realmGet$statusDisplay();
    public int realmGet$position();
    public Order realmGet$order();
    public void realmSet$id(String value);
    public void realmSet$date(Date value);
    public void realmSet$time(String value);
    public void realmSet$description(String value);
    public void realmSet$datetime(Date value);
    public void realmSet$statusText(String value);
    public void realmSet$status(int value);
    public void realmSet$statusDisplay(String value);
    public void realmSet$position(int value);
    /**
     * This link is how the entry shows up in Order's read-only logs results.
     */
    public void realmSet$order(Order value);
}
