/*
 * Lists Realm accessors for a renewal bill's nine scalar fields, which are three strings, five
 * double amounts and an int period, with no links to other objects.
 */
package io.realm;

public interface melvilia_id_android_models_MultipleRenewalBillRealmProxyInterface {
    public String realmGet$benefit();
    public String realmGet$name();
    public String realmGet$taxGroup();
    public double realmGet$subtotal();
    public double realmGet$stampAmount();
    /**
     * tax and vatAmount are stored apart and grandTotal is set on its own; nothing here derives
     * one amount from the others.
     */
    public double realmGet$tax();
    public double realmGet$grandTotal();
    public int realmGet$period();
    public double realmGet$vatAmount();
    public void realmSet$benefit(String value);
    public void realmSet$name(String value);
    public void realmSet$taxGroup(String value);
    public void realmSet$subtotal(double value);
    public void realmSet$stampAmount(double value);
    public void realmSet$tax(double value);
    public void realmSet$grandTotal(double value);
    public void realmSet$period(int value);
    public void realmSet$vatAmount(double value);
}
