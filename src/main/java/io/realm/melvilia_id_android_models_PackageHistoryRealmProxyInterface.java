/*
 * Realm accessors for a package history entry: a uuid, a created date and six string fields for
 * before and after values, remarks, operator details and history type.
 */
package io.realm;

import java.util.Date;

public interface melvilia_id_android_models_PackageHistoryRealmProxyInterface {
    public String realmGet$uuid();
    public Date realmGet$created();
    /**
     * Before and after values are kept as strings, whatever they describe.
     */
    public String realmGet$valueBefore();
    public String realmGet$valueAfter();
    public String realmGet$remarks();
    public String realmGet$operatorID();
    public String realmGet$operatorName();
    public String realmGet$historyType();
    public void realmSet$uuid(String value);
    public void realmSet$created(Date value);
    public void realmSet$valueBefore(String value);
    public void realmSet$valueAfter(String value);
    public void realmSet$remarks(String value);
    public void realmSet$operatorID(String value);
    public void realmSet$operatorName(String value);
    public void realmSet$historyType(String value);
}
