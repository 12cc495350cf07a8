/*
 * Turns a ticket's log entries from the server into TicketLog rows in Realm, each linked to its
 * Ticket. fromJSONArray builds every entry with fromJSON and then upserts the whole list in one
 * call, so it has to run inside a Realm write transaction. The date and time text are kept apart
 * and also combined into datetime, and the status text becomes a STATUS ordinal.
 */
package melvilia.id.android.models

import melvilia.id.android.core.DateUtils
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

open class TicketLog : RealmObject() {

    @PrimaryKey
    var number: String = ""

    var description: String? = ""
    /**
     * Day only, read from text such as "17-May-24"; null when it does not parse.
     */
    var date: Date? = null
    var time: String? = ""
    /**
     * Date and time together; null when the combined text fails the chosen pattern.
     */
    var datetime: Date? = null
    /**
     * Stored as a STATUS ordinal, so reordering or inserting STATUS values changes what saved rows
     * mean.
     */
    var status: Int = 0
    var ticket: Ticket? = null

    companion object {
        /**
         * Returns the list as built here, not the copies that Realm keeps.
         */
        fun fromJSONArray(realm: Realm, jsonArray: JSONArray, ticket: Ticket): RealmList<TicketLog> {
            val logs = RealmList<TicketLog>()
            for (i in 0 until jsonArray.length()) {
                logs.add(fromJSON(jsonArray.getJSONObject(i), ticket))
            }
            // Upserts by number, with every log already linked to ticket.
            realm.copyToRealmOrUpdate(logs)

            return logs
        }

        fun fromJSON(jsonData: JSONObject, ticket: Ticket): TicketLog {
            val log = TicketLog()
            // The primary key joins ticket number, status text, date and time, so importing the
            // same entry again updates the saved row instead of adding one.
            log.number = ticket.number + jsonData.getString("log_status") + jsonData.getString("date") + jsonData.getString("time")
            log.description = jsonData.getString("log_description")
            log.time = jsonData.getString("time")
            log.date = DateUtils.fromDateString(jsonData.getString("date"), "dd-MMM-yy")

            // "10:05:00" splits into three parts and takes the pattern with seconds; "10:05" takes
            // the one with minutes.
            if (jsonData.getString("time").split(":").size == 3) {
                log.datetime = DateUtils.fromDateString(jsonData.getString("date") + " " + jsonData.getString("time"), "dd-MMM-yy HH:mm:ss")
            } else {
                log.datetime = DateUtils.fromDateString(jsonData.getString("date") + " " + jsonData.getString("time"), "dd-MMM-yy HH:mm")
            }

            log.ticket = ticket
            // Matching is on lower-cased text; an unmatched status leaves 0, which is NULL.
            when (jsonData.getString("log_status").toLowerCase()) {
                "open" -> log.status = STATUS.OPEN.ordinal
                "in progress" -> log.status = STATUS.IN_PROGRESS.ordinal
                "scheduled for visit" -> log.status = STATUS.SCHEDULED_FOR_VISIT.ordinal
                "go to customer site" -> log.status = STATUS.GO_TO_CUSTOMER_SITE.ordinal
                "rescheduled" -> log.status = STATUS.RESCHEDULED.ordinal
                "start troubleshoot" -> log.status = STATUS.START_TROUBLESHOOT.ordinal
                "finish troubleshoot" -> log.status = STATUS.FINISH_TROUBLESHOOT.ordinal
                "close", "closed" -> log.status = STATUS.CLOSED.ordinal
            }

            return log
        }
    }

    /**
     * value is the display text, while the ordinal is what gets saved, so NULL must stay first to
     * match the default 0.
     */
    enum class STATUS(val value: String) {
        NULL("null"),
        OPEN("Open"),
        IN_PROGRESS("In Progress"),
        SCHEDULED_FOR_VISIT("Scheduled for Visit"),
        GO_TO_CUSTOMER_SITE("Go to Customer Site"),
        RESCHEDULED("Rescheduled"),
        START_TROUBLESHOOT("Start Troubleshoot"),
        FINISH_TROUBLESHOOT("Finish Troubleshoot"),
        CLOSED("Closed")
    }
}
