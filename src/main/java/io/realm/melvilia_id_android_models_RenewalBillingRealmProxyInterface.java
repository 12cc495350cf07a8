/*
 * Declares the getter and setter pairs for a renewal billing record's stored fields, each
 * realmGet$ matched by a realmSet$ of the same type. The ids, package name and service status are
 * strings, payment and billing status are ints, and the two amounts are doubles.
 */
package io.realm;

import java.util.Date;

public interface melvilia_id_android_models_RenewalBillingRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$packageHistoryId();
    public void realmSet$packageHistoryId(String value);
    public String realmGet$packageName();
    public void realmSet$packageName(String value);
    public String realmGet$serviceStatus();
    public void realmSet$serviceStatus(String value);
    public int realmGet$paymentStatus();
    public void realmSet$paymentStatus(int value);
    public int realmGet$billingStatus();
    public void realmSet$billingStatus(int value);
    /**
     * Date is an object type, so the end date can be null, unlike the int and double fields around
     * it.
     */
    public Date realmGet$endDate();
    public void realmSet$endDate(Date value);
    public double realmGet$monthlyRate();
    public void realmSet$monthlyRate(double value);
    public double realmGet$stampDuty();
    public void realmSet$stampDuty(double value);
}
