/*
 * Defines the getter and setter pairs Realm uses for a feedback record's twelve stored fields,
 * with no links to other objects, so a model implementing it reads and writes every field through
 * these methods.
 */
package io.realm;

import java.util.Date;

public interface melvilia_id_android_models_FeedbackRealmProxyInterface {
    public String realmGet$orderType();
    public String realmGet$siaNumber();
    public String realmGet$serviceName();
    public String realmGet$engineerName();
    public String realmGet$category();
    public String realmGet$subCategory();
    /**
     * engineerID and customerExperinceID are primitive ints, so they cannot be null and read as 0
     * when never set, unlike the string identifiers beside them.
     */
    public int realmGet$engineerID();
    public boolean realmGet$engineerVisit();
    public String realmGet$billingAccount();
    public int realmGet$customerExperinceID();
    public String realmGet$externalReferenceID();
    /**
     * created is a Date reference and can hold null, unlike the primitive engineerVisit flag.
     */
    public Date realmGet$created();
    public void realmSet$orderType(String value);
    public void realmSet$siaNumber(String value);
    public void realmSet$serviceName(String value);
    public void realmSet$engineerName(String value);
    public void realmSet$category(String value);
    public void realmSet$subCategory(String value);
    public void realmSet$engineerID(int value);
    public void realmSet$engineerVisit(boolean value);
    public void realmSet$billingAccount(String value);
    public void realmSet$customerExperinceID(int value);
    public void realmSet$externalReferenceID(String value);
    public void realmSet$created(Date value);
}
