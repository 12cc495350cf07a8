/*
 * Holds the order status history of an order as Realm objects, parsed from JSON log entries in one
 * of two formats. fromJSONArray calls fromJSON for each array element, passing its index, and
 * collapses runs of equal status. It then saves the resulting list with copyToRealmOrUpdate, so it
 * needs an open write transaction on the given realm. Status is stored as the Int ordinal of the
 * nested Status enum, and statusEnum turns it back into the enum.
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

open class OrderLog : RealmObject() {

    @PrimaryKey
    var id: String = ""

    var statusText: String = ""
    var time: String = ""
    var description: String = ""
    var order: Order? = null
    /**
     * Holds the ordinal of Status. It stays 0 (NULL) when the label matches no branch of fromJSON.
     */
    var status: Int = 0
    /**
     * Holds the index in the source array. Collapsing leaves gaps: for OPEN, OPEN, PAID at 0, 1,
     * 2, positions 1 and 2 survive.
     */
    var position: Int = 0
    var statusDisplay: String = ""
    /**
     * Set on both parsing paths. Reading it on an object not built by fromJSON throws
     * UninitializedPropertyAccessException.
     */
    lateinit var date: Date
    lateinit var datetime: Date

    companion object {
        fun fromJSONArray(realm: Realm, jsonArray: JSONArray, order: Order): RealmList<OrderLog> {
            val logs = RealmList<OrderLog>()
            var previous = OrderLog()
            for (i in 0..jsonArray.length() - 1) {
                val jsonData = jsonArray.getJSONObject(i)

                // consecutive entries with the same status keep only the latest one
                val log = fromJSON(realm, jsonData, order, i)
                // previous starts as a new OrderLog whose status is 0, the NULL ordinal. A run of
                // equal statuses keeps only its newest entry, placed at the end of the list.
                if (log.status != previous.status) {
                    logs.add(log)
                    previous = log
                } else {
                    // Example: statuses OPEN, OPEN, PAID give [OPEN at 1, PAID at 2]. If the first
                    // entry has status 0, previous is not in the list, so the remove does nothing.
                    logs.remove(previous)
                    logs.add(log)
                    previous = log
                }
            }
            // The managed copies returned here are discarded, so the caller receives the unmanaged
            // objects built above.
            realm.copyToRealmOrUpdate(logs)

            return logs
        }

        fun fromJSON(realm: Realm, jsonData: JSONObject, order: Order, iteration: Int): OrderLog {
            val log = OrderLog()
            if (jsonData.has("externalreferenceid")) {
                // In this format the id joins the reference, status text and time without
                // separators.
                log.id = jsonData.getString("externalreferenceid") + jsonData.getString("log_status") + jsonData.getString("time")
                log.statusText = jsonData.getString("log_status")
                log.description = jsonData.getString("log_description")
                log.time = jsonData.getString("time")
                // The !! throws if fromDateString returns null for a date not in the dd-MMM-yy
                // format.
                log.date = DateUtils.fromDateString(jsonData.getString("date"), "dd-MMM-yy")!!
                log.position = iteration
                if (jsonData.has("status_display")) {
                    log.statusDisplay = jsonData.getString("status_display")
                }

                // A time such as "14:05:30" splits into three parts and uses the seconds pattern.
                // "14:05" uses the minutes pattern.
                if (jsonData.getString("time").split(":").size == 3) {
                    log.datetime = DateUtils.fromDateString(jsonData.getString("date") + " " + jsonData.getString("time"), "dd-MMM-yy HH:mm:ss")!!
                } else {
                    log.datetime = DateUtils.fromDateString(jsonData.getString("date") + " " + jsonData.getString("time"), "dd-MMM-yy HH:mm")!!
                }

                log.order = order
                // The comparison is case-insensitive, and English and Indonesian labels share
                // statuses. CANCELED can only be reached in this format.
                when (jsonData.getString("log_status").toLowerCase()) {
                    "open", "registrasi berhasil" -> log.status = Status.OPEN.ordinal
                    "close", "closed", "instalasi selesai" -> log.status = Status.CLOSED.ordinal
                    "paid", "pembayaran berhasil" -> log.status = Status.PAID.ordinal
                    "go to customer site", "instalasi segera dilakukan" -> log.status = Status.GO_TO_CUSTOMER_SITE.ordinal
                    "scheduled for visit", "jadwal instalasi" -> log.status = Status.WAITING_FOR_INSTALATION.ordinal
                    "rescheduled", "perubahan jadwal instalasi" -> log.status = Status.RESCHEDULED.ordinal
                    "start installation", "proses instalasi" -> log.status = Status.INSTALLATION.ordinal
                    "pembelian paket dibatalkan" -> log.status = Status.CANCELED.ordinal
                }
            } else {
                // This entry format has no reference id, so the id is only the time string and two
                // entries with the same time share one id.
                log.id = jsonData.getString("time")
                log.statusText = jsonData.getString("status")
                log.position = iteration
                if (jsonData.has("status_display")) {
                    log.statusDisplay = jsonData.getString("status_display")
                }

                when (jsonData.getString("status").toLowerCase()) {
                    "open" -> log.status = Status.OPEN.ordinal
                    "close", "closed" -> log.status = Status.CLOSED.ordinal
                    "paid" -> log.status = Status.PAID.ordinal
                    "go to customer site" -> log.status = Status.GO_TO_CUSTOMER_SITE.ordinal
                    "scheduled for visit" -> log.status = Status.WAITING_FOR_INSTALATION.ordinal
                    "rescheduled" -> log.status = Status.RESCHEDULED.ordinal
                    "start installation" -> log.status = Status.INSTALLATION.ordinal
                }
                log.description = jsonData.getString("definition")
                log.date = DateUtils.fromDateString(jsonData.getString("date"), "MM-dd-yyyy")!!
                log.time = jsonData.getString("time")

                if (jsonData.getString("time").split(":").size == 3) {
                    log.datetime = DateUtils.fromDateString(jsonData.getString("date") + " " + jsonData.getString("time"), "MM-dd-yyyy HH:mm:ss")!!
                } else {
                    log.datetime = DateUtils.fromDateString(jsonData.getString("date") + " " + jsonData.getString("time"), "MM-dd-yyyy HH:mm")!!
                }

                log.order = order
            }

            return log;
        }
    }

    fun statusEnum(): Status {
        // Builds the ordinal map on every call. The !! throws if status lies outside 0 to 8.
        return Status.values().associateBy { it.ordinal }.get(status)!!
    }

    /**
     * Stored statuses depend on declaration order, so inserting or reordering constants changes
     * the meaning of saved rows.
     */
    enum class Status(val value: String) {
        NULL("null"),
        OPEN("Open"),
        PAID("Paid"),
        WAITING_FOR_INSTALATION("Scheduled for Visit"),
        GO_TO_CUSTOMER_SITE("Go to Customer Site"),
        RESCHEDULED("Rescheduled"),
        INSTALLATION("Start Installation"),
        CLOSED("Closed"),
        CANCELED("Canceled")
    }
}
