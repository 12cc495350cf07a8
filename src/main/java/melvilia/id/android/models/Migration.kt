/*
 * Upgrades the app's Realm schema one version at a time. Each block runs only when the running
 * version equals its number, then increments it, so the blocks chain. A database at version 3 runs
 * the 3, 4 and 5 blocks in that order, while one at 0 runs all six. Every step either adds fields
 * to existing classes or creates new ones.
 */
package melvilia.id.android.models

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration

import java.util.Date

class Migration : RealmMigration {

    /**
     * schema.get returns null for a class not in the file, and the !! then throws, so each step
     * assumes the classes it edits already exist.
     */
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        var version = oldVersion

        if (version == 0L) {
            val packageForChange = schema.get("PackageForChange")
            // java.lang.Boolean.TYPE is the primitive boolean, giving a non-nullable field;
            // Int::class.java likewise maps to primitive int.
            packageForChange!!.addField("isPromo", java.lang.Boolean.TYPE)
            version++
        }
        if (version == 1L) {
            val orderLog = schema.get("OrderLog")
            orderLog!!.addField("position", Int::class.java)
            version++
        }
        if (version == 2L) {
            schema.create("CountryCode")
                .addField("callingCode", String::class.java)
                .addField("country", String::class.java)
            version++
        }
        if (version == 3L) {
            // Primary keys here are marked REQUIRED, so they cannot be null; plain String and Date
            // fields stay nullable.
            schema.create("Notification")
                .addField("uuid", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("title", String::class.java)
                .addField("body", String::class.java)
                .addField("created", Date::class.java)
                .addField("isRead", java.lang.Boolean.TYPE)

            schema.create("Ticket")
                .addField("number", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("title", String::class.java)
                .addField("description", String::class.java)
                .addField("trendCall", String::class.java)
                .addField("priority", Int::class.java)
                .addField("solution", String::class.java)
                .addField("status", Int::class.java)
                .addField("created", Date::class.java)
                .addField("category", String::class.java)
                .addField("subCategory", String::class.java)
                .addField("ticketProblemDescription", String::class.java)
                .addField("parentTicketNumber", String::class.java)
                .addField("severity", String::class.java)
                .addField("ratingStatus", String::class.java)
                .addField("groupIssue", String::class.java)
                .addField("issue", String::class.java)
                .addField("ceRating", Int::class.java)
                .addField("ceComment", String::class.java)
                .addField("engineerID", String::class.java)
                .addField("engineerRating", Int::class.java)
                .addField("engineerComment", String::class.java)
                .addField("engineerName", String::class.java)
                .addField("engineerImage", String::class.java)

            // Must come after Ticket is created, since addRealmObjectField links to
            // schema.get("Ticket").
            schema.create("TicketLog")
                .addField("number", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("description", String::class.java)
                .addField("date", Date::class.java)
                .addField("time", String::class.java)
                .addField("datetime", Date::class.java)
                .addField("status", Int::class.java)
                .addRealmObjectField("ticket", schema.get("Ticket"))

            // These field names and types mirror the Feedback model class, including the
            // customerExperinceID spelling, and must keep matching it.
            schema.create("Feedback")
                .addField("externalReferenceID", String::class.java, FieldAttribute.PRIMARY_KEY, FieldAttribute.REQUIRED)
                .addField("created", Date::class.java)
                .addField("serviceName", String::class.java)
                .addField("orderType", String::class.java)
                .addField("customerExperinceID", Int::class.java)
                .addField("category", String::class.java)
                .addField("subCategory", String::class.java)
                .addField("billingAccount", String::class.java)
                .addField("siaNumber", String::class.java)
                .addField("engineerVisit", java.lang.Boolean.TYPE)
                .addField("engineerID", Int::class.java)
                .addField("engineerName", String::class.java)

            // - order
            schema.get("Order")!!.addField("engineerRating", Int::class.java)
            schema.get("Order")!!.addField("engineerComment", String::class.java)

            // - engineer
            schema.get("Engineer")!!.addField("image", String::class.java)
            schema.get("Engineer")!!.addField("code", String::class.java)
            // Bumped once after all of this block's changes, so the version 4 check below runs
            // next.
            version++
        }

        // OrderLog gains a nullable statusDisplay String; like the version 1 step, this requires
        // OrderLog to exist.
        if (version == 4L) {
            val orderLog = schema.get("OrderLog")
            orderLog!!.addField("statusDisplay", String::class.java)
            version++
        }

        // Adds a nullable image String to AddOn and a non-nullable int statusBuy to
        // PackageForChange.
        if (version == 5L) {
            schema.get("AddOn")!!.addField("image", String::class.java)
            schema.get("PackageForChange")!!.addField("statusBuy", Int::class.java)
        }
    }
}
