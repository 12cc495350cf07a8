/*
 * Declares the Realm accessor pairs for a reward's stored fields: an int id, text fields for name,
 * description, image URL and terms, an active flag, a stamp count, and a start and end date.
 */
package io.realm;

import java.util.Date;

public interface melvilia_id_android_models_RewardRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    /**
     * The boolean is a primitive, so it has no null state and reads as false when never set, as id
     * and stampsToRedeem read as 0.
     */
    public boolean realmGet$isActive();
    public void realmSet$isActive(boolean value);
    public int realmGet$stampsToRedeem();
    public void realmSet$stampsToRedeem(int value);
    public String realmGet$termsAndConditions();
    public void realmSet$termsAndConditions(String value);
    public Date realmGet$startDate();
    public void realmSet$startDate(Date value);
    public Date realmGet$endDate();
    public void realmSet$endDate(Date value);
}
