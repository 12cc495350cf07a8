/*
 * Realm accessors for an order: its number, type, dates, amounts, service, status and engineer
 * feedback fields, plus two read-only result sets of log entries and fee lines. Those sets come
 * from OrderLog and FeeDetail objects whose order link points to this order, so they have getters
 * but no setters and change only when those links are set.
 */
package io.realm;

import melvilia.id.android.models.FeeDetail;
import melvilia.id.android.models.OrderLog;

import java.util.Date;

public interface melvilia_id_android_models_OrderRealmProxyInterface {
    public String realmGet$number();
    public int realmGet$type();
    public Date realmGet$date();
    public Date realmGet$dueDate();
    public String realmGet$referenceType();
    /**
     * amount, tax, stampDuty and totalAmount are stored independently; no setter here recomputes
     * totalAmount from the others.
     */
    public double realmGet$amount();
    public double realmGet$tax();
    public double realmGet$stampDuty();
    public double realmGet$totalAmount();
    public String realmGet$serviceId();
    public String realmGet$serviceName();
    public int realmGet$qty();
    public int realmGet$status();
    public int realmGet$detailType();
    /**
     * engineerRating is an int, so it reads 0 when unset rather than null.
     */
    public int realmGet$engineerRating();
    public String realmGet$engineerComment();
    public boolean realmGet$needsSiteVisit();
    public RealmResults<OrderLog> realmGet$logs();
    public RealmResults<FeeDetail> realmGet$feeDetails();
    public void realmSet$number(String value);
    public void realmSet$type(int value);
    public void realmSet$date(Date value);
    public void realmSet$dueDate(Date value);
    public void realmSet$referenceType(String value);
    public void realmSet$amount(double value);
    public void realmSet$tax(double value);
    public void realmSet$stampDuty(double value);
    public void realmSet$totalAmount(double value);
    public void realmSet$serviceId(String value);
    public void realmSet$serviceName(String value);
    public void realmSet$qty(int value);
    public void realmSet$status(int value);
    public void realmSet$detailType(int value);
    public void realmSet$engineerRating(int value);
    public void realmSet$engineerComment(String value);
    public void realmSet$needsSiteVisit(boolean value);
}
