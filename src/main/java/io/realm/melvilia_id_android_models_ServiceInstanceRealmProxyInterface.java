/*
 * Declares the getter and setter pairs for a service instance's stored fields, so Realm can read
 * and write them through one typed interface. Apart from two Date fields for plan expiry and
 * activation, every field is a String: product id, number, status, account numbers, plan name,
 * billing account status, line of business, charging pattern, service type and zone.
 */
package io.realm;

import java.util.Date;

public interface melvilia_id_android_models_ServiceInstanceRealmProxyInterface {
    public String realmGet$productId();
    public void realmSet$productId(String value);
    public String realmGet$number();
    public void realmSet$number(String value);
    public String realmGet$status();
    public void realmSet$status(String value);
    public String realmGet$serviceAccountNumber();
    public void realmSet$serviceAccountNumber(String value);
    public String realmGet$billingAccountNumber();
    public void realmSet$billingAccountNumber(String value);
    public String realmGet$planName();
    public void realmSet$planName(String value);
    /**
     * These are the only non-string fields here; both are object references and may be null.
     */
    public Date realmGet$planExpiryDate();
    public void realmSet$planExpiryDate(Date value);
    public Date realmGet$planActivationDate();
    public void realmSet$planActivationDate(Date value);
    public String realmGet$billingAccountStatus();
    public void realmSet$billingAccountStatus(String value);
    public String realmGet$lineOfBusiness();
    public void realmSet$lineOfBusiness(String value);
    public String realmGet$chargingPattern();
    public void realmSet$chargingPattern(String value);
    public String realmGet$serviceType();
    public void realmSet$serviceType(String value);
    public String realmGet$serviceZone();
    public void realmSet$serviceZone(String value);
}
