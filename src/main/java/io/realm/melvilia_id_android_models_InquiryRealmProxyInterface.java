/*
 * Gives Realm accessors for an inquiry: an id, four double amounts and the offers tied to it.
 */
package io.realm;

import melvilia.id.android.models.Offer;

public interface melvilia_id_android_models_InquiryRealmProxyInterface {
    public String realmGet$id();
    public double realmGet$totalAmount();
    public double realmGet$subTotalAmount();
    public double realmGet$taxAmount();
    public double realmGet$stampAmount();
    /**
     * offers has a getter only: a RealmResults field is read-only and is filled from Offer objects
     * whose inquiry link points here.
     */
    public RealmResults<Offer> realmGet$offers();
    public void realmSet$id(String value);
    public void realmSet$totalAmount(double value);
    public void realmSet$subTotalAmount(double value);
    public void realmSet$taxAmount(double value);
    public void realmSet$stampAmount(double value);
}
