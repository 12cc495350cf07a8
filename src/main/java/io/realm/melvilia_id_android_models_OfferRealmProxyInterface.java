/*
 * Realm accessors for an offer's id, expiry, name, type and amount, plus a to-one link to the
 * Inquiry it belongs to.
 */
package io.realm;

import melvilia.id.android.models.Inquiry;

import java.util.Date;

public interface melvilia_id_android_models_OfferRealmProxyInterface {
    public String realmGet$id();
    public Date realmGet$packageExpiry();
    public String realmGet$packageName();
    public String realmGet$packageType();
    public double realmGet$packageAmount();
    /**
     * Setting this link is what places the offer in that Inquiry's read-only offers results.
     */
    public Inquiry realmGet$inquiry();
    public void realmSet$id(String value);
    public void realmSet$packageExpiry(Date value);
    public void realmSet$packageName(String value);
    public void realmSet$packageType(String value);
    public void realmSet$packageAmount(double value);
    public void realmSet$inquiry(Inquiry value);
}
