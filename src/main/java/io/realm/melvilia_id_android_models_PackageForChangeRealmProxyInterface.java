/*
 * Realm accessors for a package: six string fields, an int statusBuy, six boolean feature flags,
 * an int bandwith and five double amounts, with no links to other objects.
 */
package io.realm;

public interface melvilia_id_android_models_PackageForChangeRealmProxyInterface {
    public String realmGet$id();
    public String realmGet$addOnTypeValue();
    public String realmGet$name();
    public String realmGet$description();
    public String realmGet$bestUsedFor();
    public String realmGet$chargingPattern();
    public int realmGet$statusBuy();
    /**
     * The boolean flags are primitives, so each is false unless set and never null.
     */
    public boolean realmGet$isPromo();
    public boolean realmGet$freeMelviliaVideo();
    public boolean realmGet$freeMelviliaWifi();
    public boolean realmGet$wifiModem();
    /**
     * ipDynamicPrivate and ipDynamicPublic are separate flags; nothing here stops both being true
     * at once.
     */
    public boolean realmGet$ipDynamicPrivate();
    public boolean realmGet$ipDynamicPublic();
    public int realmGet$bandwith();
    /**
     * cost, subTotal, tax, stampDuty and grandTotal are each set on their own; the interface keeps
     * no sum between them.
     */
    public double realmGet$cost();
    public double realmGet$subTotal();
    public double realmGet$tax();
    public double realmGet$stampDuty();
    public double realmGet$grandTotal();
    public void realmSet$id(String value);
    public void realmSet$addOnTypeValue(String value);
    public void realmSet$name(String value);
    public void realmSet$description(String value);
    public void realmSet$bestUsedFor(String value);
    public void realmSet$chargingPattern(String value);
    public void realmSet$statusBuy(int value);
    public void realmSet$isPromo(boolean value);
    public void realmSet$freeMelviliaVideo(boolean value);
    public void realmSet$freeMelviliaWifi(boolean value);
    public void realmSet$wifiModem(boolean value);
    public void realmSet$ipDynamicPrivate(boolean value);
    public void realmSet$ipDynamicPublic(boolean value);
    public void realmSet$bandwith(int value);
    public void realmSet$cost(double value);
    public void realmSet$subTotal(double value);
    public void realmSet$tax(double value);
    public void realmSet$stampDuty(double value);
    public void realmSet$grandTotal(double value);
}
