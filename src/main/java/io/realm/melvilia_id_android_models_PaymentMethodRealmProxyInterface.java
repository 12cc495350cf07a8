/*
 * Realm accessors for a payment method's id, name and method string, plus a to-one link to a
 * PaymentType.
 */
package io.realm;

import melvilia.id.android.models.PaymentType;

public interface melvilia_id_android_models_PaymentMethodRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$name();
    public String realmGet$paymentMethod();
    public PaymentType realmGet$type();
    public void realmSet$id(String value);
    public void realmSet$name(String value);
    public void realmSet$paymentMethod(String value);
    public void realmSet$type(PaymentType value);
}
