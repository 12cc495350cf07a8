/*
 * Stores service tickets in Realm, builds them from server JSON and queries them back for display.
 * fromJSONArray runs each element through fromJSON, which turns status and priority text into enum
 * ordinals kept as Int and hands any "logdetail" array to TicketLog along with the ticket. The
 * whole list is then written with copyToRealmOrUpdate, which Realm only allows inside a write
 * transaction. The companion queries open the default Realm and return tickets newest first, split
 * into closed and not closed.
 */
package melvilia.id.android.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import melvilia.id.android.core.DateUtils
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Declared open so Realm can subclass it for its managed proxies.
 */
open class Ticket : RealmObject() {

    /**
     * As the primary key, a second ticket_no arriving through copyToRealmOrUpdate replaces the
     * stored ticket instead of adding a duplicate.
     */
    @PrimaryKey
    var number: String = ""
    var title: String = ""
    var description: String? = null
    var trendCall: String? = null
    /**
     * Holds a PRIORITY ordinal and stays 0 (NULL) unless the JSON priority is low, normal or high.
     */
    var priority: Int = 0
    var solution: String? = null
    /**
     * Holds a STATUS ordinal, from 0 for NULL to 11 for CLOSED.
     */
    var status: Int = 0
    var created: Date? = null
    var category: String? = null
    var subCategory: String? = null
    var ticketProblemDescription: String? = null
    var parentTicketNumber: String? = null
    var severity: String? = null
    var ratingStatus: String? = null
    var ceRating: Int = 0
    var ceComment: String = ""
    var engineerID: String = ""
    var engineerRating: Int = 0
    var engineerComment: String = ""
    var engineerImage: String? = null
    var groupIssue: String? = null
    var issue: String? = null

    // Logs whose "ticket" field points back to this ticket
    @LinkingObjects("ticket")
    val logs: RealmResults<TicketLog>? = null
    var engineerName: String = ""

    /**
     * Closed tickets and tickets with a RESCHEDULED log report their real log count, and all
     * others report a fixed 6. For example, an open ticket with 2 logs and no reschedule gives 6,
     * and the same ticket with one rescheduled log gives 2.
     */
    val logSize: Int
        get() {
            if (statusEnum() == STATUS.CLOSED) {
                return this.logs!!.where().findAll().size
            }
            val reschedule = this.logs?.where()?.equalTo("status", TicketLog.STATUS.RESCHEDULED.ordinal)?.findAll()!!
            if (!reschedule.isEmpty()) {
                return this.logs!!.where().findAll().size
            }
            return 6
        }

    /**
     * engineerImage holds Base64 image bytes; without any there is no bitmap. Base64.decode throws
     * IllegalArgumentException on malformed input.
     */
    val imageBitmap: Bitmap?
        get() {
            val imageToBytes = Base64.decode(engineerImage, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(imageToBytes, 0, imageToBytes.count())
        }

    /**
     * Sets the nullable text fields to empty strings so a new Ticket starts without nulls, and
     * fromJSON then overwrites most of them.
     */
    init {
        number = ""
        title = ""
        description = ""
        trendCall = ""
        solution = ""
        category = ""
        subCategory = ""
        ticketProblemDescription = ""
        parentTicketNumber = ""
        severity = ""
        ratingStatus = ""
        ceComment = ""
        engineerID = ""
        engineerComment = ""
        engineerName = ""
        groupIssue = ""
        issue = ""
        engineerImage = ""
    }

    /**
     * Is true when at least one linked log carries the RESCHEDULED ordinal, and false when logs is
     * null.
     */
    fun hasReschedule(): Boolean {
        return this.logs?.where()?.equalTo("status", TicketLog.STATUS.RESCHEDULED.ordinal)?.findFirst() != null
    }

    /**
     * Indexes STATUS.values() with the stored ordinal, so status must lie between 0 and 11.
     */
    fun statusEnum(): STATUS {
        return STATUS.values()[status]
    }

    /**
     * Only the ordinal is stored, so reordering these constants changes the meaning of saved
     * priorities.
     */
    enum class PRIORITY(val value: String) {
        NULL(""),
        LOW("Low"),
        NORMAL("Normal"),
        HIGH("High")
    }

    /**
     * Stored rows and queries depend on these ordinals, with CLOSED at 11, so new constants must
     * not shift the existing ones.
     */
    enum class STATUS(val value: String) {
        NULL(""),
        OPEN("Open"),
        IN_PROGRESS("In Progress"),
        WAITING_FOR_RESPONSE("Waiting for Response"),
        WAITING_LIST("Waiting List"),
        UPDATE("Update"),
        PENDING("Pending"),
        HOLD("Hold"),
        MONITORED("Monitored"),
        FIELD_WORK("Field Work"),
        SOLVED("Solved"),
        CLOSED("Closed")
    }

    companion object {

        fun fromJSONArray(realm: Realm, response: JSONArray): RealmList<Ticket> {
            val tickets = RealmList<Ticket>()
            for (i in 0 until response.length()) {
                val data = response.getJSONObject(i)
                tickets.add(Ticket.fromJSON(realm, data))
            }
            realm.copyToRealmOrUpdate(tickets)
            return tickets
        }

        /**
         * getString throws JSONException when a key is missing, so every key read without an
         * isNull check must be present.
         */
        fun fromJSON(realm: Realm, data: JSONObject): Ticket {
            val ticket = Ticket()
            ticket.number = data.getString("ticket_no")
            ticket.title = data.getString("title")
            ticket.description = data.getString("description")
            ticket.trendCall = data.getString("ticket_trendcall")
            ticket.solution = data.getString("solution")

            // Matching ignores case and takes both spaced and underscored forms. Any other text,
            // "closed" included, becomes CLOSED. For example, "In_Progress" lowers to
            // "in_progress", which gives IN_PROGRESS, ordinal 2.
            when (data.getString("status").toLowerCase()) {
                "open" -> ticket.status = STATUS.OPEN.ordinal
                "in progress" -> ticket.status = STATUS.IN_PROGRESS.ordinal
                "waiting for response" -> ticket.status = STATUS.WAITING_FOR_RESPONSE.ordinal
                "waiting list" -> ticket.status = STATUS.WAITING_LIST.ordinal
                "update" -> ticket.status = STATUS.UPDATE.ordinal
                "pending" -> ticket.status = STATUS.PENDING.ordinal
                "hold" -> ticket.status = STATUS.HOLD.ordinal
                "monitored" -> ticket.status = STATUS.MONITORED.ordinal
                "field work" -> ticket.status = STATUS.FIELD_WORK.ordinal
                "solved" -> ticket.status = STATUS.SOLVED.ordinal
                "waiting_list" -> ticket.status = STATUS.WAITING_LIST.ordinal
                "in_progress" -> ticket.status = STATUS.IN_PROGRESS.ordinal
                "waiting_for_response" -> ticket.status = STATUS.WAITING_FOR_RESPONSE.ordinal
                "field_work" -> ticket.status = STATUS.FIELD_WORK.ordinal
                else -> ticket.status = STATUS.CLOSED.ordinal
            }
            // Text with no match leaves priority at its default of 0.
            when (data.getString("priority").toLowerCase()) {
                "low" -> ticket.priority = PRIORITY.LOW.ordinal
                "normal" -> ticket.priority = PRIORITY.NORMAL.ordinal
                "high" -> ticket.priority = PRIORITY.HIGH.ordinal
            }
            ticket.category = data.getString("category")
            ticket.subCategory = data.getString("sub_category")
            ticket.ticketProblemDescription = data.getString("ticket_problem_description")
            ticket.parentTicketNumber = data.getString("parent_ticket_no")
            ticket.severity = data.getString("severity")
            // isNull is true both for an absent key and for a JSON null, so each guarded field
            // keeps its default in either case.
            if (!data.isNull("rating_status")) {
                ticket.ratingStatus = data.getString("rating_status")
            }
            if (!data.isNull("CE_rating")) {
                ticket.ceRating = data.getInt("CE_rating")
            }
            if (!data.isNull("CE_comment")) {
                ticket.ceComment = data.getString("CE_comment")
            }
            if (!data.isNull("engineer_id")) {
                ticket.engineerID = data.getString("engineer_id")
            }
            if (!data.isNull("engineer_rating")) {
                ticket.engineerRating = data.getInt("engineer_rating")
            }
            if (!data.isNull("engineer_comment")) {
                ticket.engineerComment = data.getString("engineer_comment")
            }
            if (!data.isNull("engineer_image")) {
                ticket.engineerImage = data.getString("engineer_image")
            }
            if (!data.isNull("engineer_name")) {
                ticket.engineerName = data.getString("engineer_name")
            }
            ticket.groupIssue = data.getString("group_issue")
            ticket.issue = data.getString("issue")
            // created is the key for the newest-first sort in the query helpers.
            ticket.created = DateUtils.fromDateString(data.getString("created_time"), "yyyy-MM-dd HH:mm:ss")
            if (data.has("logdetail")) {
                val logs = data.getJSONArray("logdetail")
                // The ticket is passed in so each parsed log can point back to it, and that link
                // is what fills the logs backlink.
                TicketLog.fromJSONArray(realm, logs, ticket)
            }
            return ticket
        }

        /**
         * Uses the default Realm on the calling thread and returns live results sorted by created,
         * newest first.
         */
        fun getClosedTickets(): RealmResults<Ticket> {
            val realm = Realm.getDefaultInstance()
            return realm.where(Ticket::class.java)
                    .equalTo("status", STATUS.CLOSED.ordinal)
                    .sort("created", Sort.DESCENDING)
                    .findAll()
        }

        /**
         * Matches every status except CLOSED, so tickets with the NULL ordinal 0 are included.
         */
        fun getOpenTickets(): RealmResults<Ticket> {
            val realm = Realm.getDefaultInstance()
            return realm.where(Ticket::class.java)
                    .notEqualTo("status", STATUS.CLOSED.ordinal)
                    .sort("created", Sort.DESCENDING)
                    .findAll()
        }

        /**
         * Looks up the primary key, and the !! makes an unknown number throw NullPointerException,
         * so callers must pass a number that is already stored.
         */
        fun byNumber(number: String): Ticket {
            val realm = Realm.getDefaultInstance()
            return realm.where(Ticket::class.java)
                    .equalTo("number", number)
                    .findFirst()!!
        }
    }
}
