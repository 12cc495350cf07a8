/*
 * Declares the accessor pairs for an engineer's tracked position, using boxed Double and Boolean
 * types so that latitude, longitude and the on-the-way flag can be null.
 */
package io.realm;

public interface melvilia_id_android_models_TrackingEngineerLocationRealmProxyInterface {
    public Double realmGet$latitude();
    public void realmSet$latitude(Double value);
    public Double realmGet$longitude();
    public void realmSet$longitude(Double value);
    public String realmGet$from();
    public void realmSet$from(String value);
    public Boolean realmGet$onTheWay();
    public void realmSet$onTheWay(Boolean value);
}
