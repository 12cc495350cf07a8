/*
 * Realm accessors for a notification: uuid, title, body, created date and a read flag.
 */
package io.realm;

import java.util.Date;

public interface melvilia_id_android_models_NotificationRealmProxyInterface {
    public String realmGet$uuid();
    public String realmGet$title();
    public String realmGet$body();
    public Date realmGet$created();
    /**
     * isRead is a primitive boolean, so it is never null and is false until set.
     */
    public boolean realmGet$isRead();
    public void realmSet$uuid(String value);
    public void realmSet$title(String value);
    public void realmSet$body(String value);
    public void realmSet$created(Date value);
    public void realmSet$isRead(boolean value);
}
