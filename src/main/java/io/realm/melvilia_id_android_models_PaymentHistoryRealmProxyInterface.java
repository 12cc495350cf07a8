/*
 * Realm accessors for a payment record's id, document number, date, total amount and tax, with no
 * links to other objects.
 */
package io.realm;

import java.util.Date;

public interface melvilia_id_android_models_PaymentHistoryRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$documentNumber();
    public Date realmGet$date();
    public double realmGet$totalAmount();
    public double realmGet$tax();
    public void realmSet$id(String value);
    public void realmSet$documentNumber(String value);
    public void realmSet$date(Date value);
    public void realmSet$totalAmount(double value);
    public void realmSet$tax(double value);
}
