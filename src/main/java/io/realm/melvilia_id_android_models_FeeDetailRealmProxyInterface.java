/*
 * Defines the Realm getter and setter pair for each stored fee-line field: five strings, a double
 * amount and a to-one link to an Order.
 */
package io.realm;

import melvilia.id.android.models.Order;

public interface melvilia_id_android_models_FeeDetailRealmProxyInterface {
    public String realmGet$productCode();
    public String realmGet$chargeName();
    public String realmGet$invoiceNumber();
    public double realmGet$chargeAmount();
    public String realmGet$chargeCategory();
    public String realmGet$chargePlmId();
    /**
     * Order exposes its fee lines as read-only results that match on this link.
     */
    public Order realmGet$order();
    public void realmSet$productCode(String value);
    public void realmSet$chargeName(String value);
    public void realmSet$invoiceNumber(String value);
    public void realmSet$chargeAmount(double value);
    public void realmSet$chargeCategory(String value);
    public void realmSet$chargePlmId(String value);
    public void realmSet$order(Order value);
}
