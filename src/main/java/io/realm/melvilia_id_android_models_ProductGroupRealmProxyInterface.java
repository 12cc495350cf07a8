/*
 * Declares the realmGet$ and realmSet$ pair that Realm uses to read and write each stored field of
 * a product group. It has three string fields (name, description and bandwith) and six int fields,
 * and each getter is matched by a setter of the same type.
 */
package io.realm;

public interface melvilia_id_android_models_ProductGroupRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$bandwith();
    public void realmSet$bandwith(String value);
    /**
     * These int fields are primitives, so they cannot hold null; a value that was never set reads
     * as 0.
     */
    public int realmGet$freeMelviliaWifi();
    public void realmSet$freeMelviliaWifi(int value);
    public int realmGet$freeMelviliaVideo();
    public void realmSet$freeMelviliaVideo(int value);
    public int realmGet$ipDynamicPrivate();
    public void realmSet$ipDynamicPrivate(int value);
    public int realmGet$ipDynamicPublic();
    public void realmSet$ipDynamicPublic(int value);
    public int realmGet$totalChannel();
    public void realmSet$totalChannel(int value);
    public int realmGet$wifiModem();
    public void realmSet$wifiModem(int value);
}
