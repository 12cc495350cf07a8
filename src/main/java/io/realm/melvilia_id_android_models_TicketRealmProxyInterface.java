/*
 * Declares the accessor pairs for a support ticket's stored fields. These are strings for
 * identity, classification, text, solution and engineer details, ints for priority, status and the
 * two ratings, and a creation Date. Every field except logs has a getter matched by a same-typed
 * setter.
 */
package io.realm;

import melvilia.id.android.models.TicketLog;

import java.util.Date;

public interface melvilia_id_android_models_TicketRealmProxyInterface {
    public String realmGet$number();
    public void realmSet$number(String value);
    public String realmGet$parentTicketNumber();
    public void realmSet$parentTicketNumber(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$category();
    public void realmSet$category(String value);
    public String realmGet$subCategory();
    public void realmSet$subCategory(String value);
    public String realmGet$groupIssue();
    public void realmSet$groupIssue(String value);
    public String realmGet$issue();
    public void realmSet$issue(String value);
    public String realmGet$severity();
    public void realmSet$severity(String value);
    /**
     * Priority, status, engineerRating and ceRating are primitive ints, so none of them can be
     * null and each reads as 0 when unset.
     */
    public int realmGet$priority();
    public void realmSet$priority(int value);
    public Date realmGet$created();
    public void realmSet$created(Date value);
    public String realmGet$trendCall();
    public void realmSet$trendCall(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public String realmGet$ticketProblemDescription();
    public void realmSet$ticketProblemDescription(String value);
    public String realmGet$solution();
    public void realmSet$solution(String value);
    public int realmGet$status();
    public void realmSet$status(int value);
    public String realmGet$ratingStatus();
    public void realmSet$ratingStatus(String value);
    /**
     * Only a getter is declared: a RealmResults value is a live query result over TicketLog
     * objects, not a field that can be assigned. Its contents follow the Ticket links held by the
     * log entries.
     */
    public RealmResults<TicketLog> realmGet$logs();
    public String realmGet$engineerID();
    public void realmSet$engineerID(String value);
    public String realmGet$engineerImage();
    public void realmSet$engineerImage(String value);
    public String realmGet$engineerName();
    public void realmSet$engineerName(String value);
    public int realmGet$engineerRating();
    public void realmSet$engineerRating(int value);
    public String realmGet$engineerComment();
    public void realmSet$engineerComment(String value);
    public String realmGet$ceComment();
    public void realmSet$ceComment(String value);
    public int realmGet$ceRating();
    public void realmSet$ceRating(int value);
}
