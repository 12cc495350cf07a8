/*
 * Order is a Realm record built from server JSON and then read back by the app's screens. fromJSON
 * maps the type, status and detail-type strings, in English and localized forms, to enum ordinals
 * stored as Ints. It also parses the amounts and dates, passes the log and fee arrays to OrderLog
 * and FeeDetail along with this order, and upserts the result by number. The instance methods
 * decode those ordinals and query logs and feeDetails. These two lists are backlinks Realm fills
 * from objects whose "order" field points at this order.
 */
package melvilia.id.android.models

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
import org.json.JSONException
import org.json.JSONObject

/**
 * Orders are keyed by number, so writing an Order whose number is already stored overwrites that
 * stored row.
 */
open class Order : RealmObject() {

    @PrimaryKey
    var number: String = ""
    /**
     * type, status and detailType hold ordinals of the nested enums, and each stays 0 (the NULL
     * entry) when fromJSON finds no matching string.
     */
    var type: Int = 0
    var status: Int = 0
    var detailType: Int = 0
    var referenceType: String = ""
    var amount: Double = 0.0
    var tax: Double = 0.0
    var stampDuty: Double = 0.0
    var totalAmount: Double = 0.0
    var serviceName: String = ""
    var serviceId: String = ""
    var qty: Int = 0
    var needsSiteVisit: Boolean = false
    /**
     * fromJSON always sets this from "orderDate"; reading it on an Order where it was never set
     * throws.
     */
    lateinit var date: Date
    var dueDate: Date? = null
    var engineerRating: Int = 0
    var engineerComment: String? = ""

    /**
     * Realm fills logs and feeDetails only on managed instances; on a plain Order() they keep
     * their null initializers.
     */
    @LinkingObjects("order")
    val logs: RealmResults<OrderLog>? = null

    @LinkingObjects("order")
    val feeDetails: RealmResults<FeeDetail>? = null

    /**
     * Gives the number of log steps to show. Closed or canceled orders use the real log count;
     * other orders use 3, or 6 when a visit is required. A visit order that has a RESCHEDULED log
     * switches to its real count, for example 7 logs after one reschedule. The !! calls throw when
     * logs is null.
     */
    fun getLogSize () : Int {
        if ((statusEnum() == Status.CLOSED || statusEnum() == Status.CANCELED)  ) {
            return logs!!.where().findAll().size
        }
        var size = 3
        if (isRequireVisit()) {
            size = 6

            val rescheduledLog = logs?.where()
                ?.equalTo("status", OrderLog.Status.RESCHEDULED.ordinal)
                ?.findAll()

            if (!rescheduledLog!!.isEmpty()) {
                size = logs!!.where().findAll().size
            }
        }
        return size
    }

    /**
     * True when Engineer.byOrderID finds an entry for this order number.
     */
    fun engineerIsAvailable(): Boolean {
        return Engineer.byOrderID(number) != null
    }

    /**
     * Picks the newest GO_TO_CUSTOMER_SITE log by datetime, or null when there is none or logs is
     * null.
     */
    fun getGoToCustomerSiteLog(): OrderLog? {
        return logs?.where()
            ?.equalTo("status", OrderLog.Status.GO_TO_CUSTOMER_SITE.ordinal)
            ?.sort("datetime", Sort.DESCENDING)
            ?.findFirst()
    }

    /**
     * status indexes straight into values(), so a stored value outside 0..8 throws.
     */
    fun statusEnum(): Status {
        return Status.values()[status]
    }

    /**
     * The checks run in a fixed order. Any qty above 0 gives false, and registration or relocation
     * gives true. An add-on detail type gives needsSiteVisit. Otherwise the result is true exactly
     * when ServiceInstance.getActive() returns a service. For example, a change-plan order with
     * qty 0 and an active service gives true.
     */
    fun isRequireVisit(): Boolean {

        val service = ServiceInstance.getActive()
        //always false when has qty
        if (qty > 0) {
            return false
        }

        if (type == Type.REGISTRATION.ordinal) {
            return true
        } else if (type == Type.RELOCATION.ordinal) {
            return true
        }

        if (detailType == DetailType.ADD_ON.ordinal) {
            return needsSiteVisit
        }

        // Every path inside this block returns true, whatever the plan and service names contain.
        if (service != null) {
            if (service.planName.toLowerCase().contains("internet")|| service.planName.toLowerCase().contains("gamers")) {
                if (serviceName.toLowerCase().contains("combo")) {
                    return true
                }
            }
            if (service.planName.toLowerCase().contains("combo")) {
                if (serviceName.toLowerCase().contains("internet")) {
                    return true
                }
                if (serviceName.toLowerCase().contains("games")) {
                    return true
                }
                return true
            }
            return true
        }

        return false
    }

    /**
     * True when at least one RESCHEDULED log exists; false when there is none or logs is null.
     */
    fun hasReschedule(): Boolean {
        val log = logs?.where()?.equalTo(
            "status",
            OrderLog.Status.RESCHEDULED.ordinal
        )?.findFirst()
        return log != null
    }

    /**
     * Returns null only when logs is empty. A null logs passes this check and reaches logs!!,
     * which throws.
     */
    fun getCurrentLog(): OrderLog? {
        if (logs?.size == 0) return null

        return logs!!.sort("date", Sort.DESCENDING).sort("status", Sort.DESCENDING).first()
    }

    /**
     * ADDON and ADD_ON_SUBSCRIPTION both show "Add On", RENEWAL shows its localized label, and
     * NULL or RELOCATION give an empty string.
     */
    fun getTypeDisplay(): String {
        if (type == Type.REGISTRATION.ordinal) {
            return "Registration"
        } else if (type == Type.CHANGE_PLAN.ordinal) {
            return "Change Package"
        } else if (type == Type.ADD_ON_SUBSCRIPTION.ordinal || type == Type.ADDON.ordinal) {
            return "Add On"
        } else if (type == Type.STATUS_CHANGE.ordinal) {
            return "Status Change"
        } else if (type == Type.RESUME.ordinal) {
            return "Resume"
        } else if (type == Type.MODIFY_ORDER.ordinal) {
            return "Modify Order"
        } else if (type == Type.TERMINATION.ordinal) {
            return "Termination"
        } else if (type == Type.CANCEL_ORDER.ordinal) {
            return "Cancel"
        } else if (type == Type.RENEWAL.ordinal) {
            return "Perpanjangan Layanan"
        }
        return ""
    }

    companion object {

        /**
         * Each element is parsed and upserted in turn, so a JSONException on element 3 leaves
         * elements 0 to 2 already written. The caller must be inside a Realm write transaction, as
         * copyToRealmOrUpdate requires.
         */
        fun fromJSONArray(realm: Realm, responses: JSONArray): RealmList<Order> {
            val list = RealmList<Order>()
            for (i in 0 until responses.length()) {
                val response = responses.getJSONObject(i)
                list.add(fromJSON(realm, response))
            }
            return list
        }

        @Throws(JSONException::class)
        fun fromJSON(realm: Realm, orderData: JSONObject): Order {
            val order = Order()
            order.number = orderData.getString("orderNumber")

            if (orderData.has("qty")) {
                order.qty = orderData.getInt("qty")
            }

            // Only "yes", in any letter case, sets needsSiteVisit; any other value clears it, and
            // an absent key leaves it false.
            if (orderData.has("resourceSpec")) {
                val resourceSpec = orderData.getString("resourceSpec").toLowerCase()
                if (resourceSpec == "yes") {
                    order.needsSiteVisit = true
                } else {
                    order.needsSiteVisit = false
                }
            }

            // Matching ignores case, and several spellings can map to one type; for example
            // "Change Package" becomes CHANGE_PLAN. Unknown strings leave type at NULL.
            when (orderData.getString("orderType").toLowerCase()) {
                "registration" -> order.type = Type.REGISTRATION.ordinal
                "change plan" -> order.type = Type.CHANGE_PLAN.ordinal
                "change package" -> order.type = Type.CHANGE_PLAN.ordinal
                "addon" -> order.type = Type.ADDON.ordinal
                "add on" -> order.type = Type.ADDON.ordinal
                "add-on subscription" -> order.type = Type.ADD_ON_SUBSCRIPTION.ordinal
                "status change" -> order.type = Type.STATUS_CHANGE.ordinal
                "resume" -> order.type = Type.RESUME.ordinal
                "modify order" -> order.type = Type.MODIFY_ORDER.ordinal
                "termination" -> order.type = Type.TERMINATION.ordinal
                "cancel" -> order.type = Type.CANCEL_ORDER.ordinal
                "renewal" -> order.type = Type.RENEWAL.ordinal
                "perpanjangan layanan" -> order.type = Type.RENEWAL.ordinal
                "relocation" -> order.type = Type.RELOCATION.ordinal

            }

            // Unknown status strings leave status at 0, which statusEnum reads as NULL.
            when (orderData.getString("orderStatus").toLowerCase()) {
                "open" -> order.status = Status.OPEN.ordinal
                "paid" -> order.status = Status.PAID.ordinal
                "closed" -> order.status = Status.CLOSED.ordinal
                "scheduled for visit" -> order.status = Status.SCHEDULED_FOR_VISIT.ordinal
                "go to customer site" -> order.status = Status.GO_TO_CUSTOMER_SITE.ordinal
                "rescheduled" -> order.status = Status.RESCHEDULED.ordinal
                "start installation" -> order.status = Status.INSTALLATION.ordinal
                "canceled" -> order.status = Status.CANCELED.ordinal

                // localized status names
                "registrasi berhasil" -> order.status = Status.OPEN.ordinal
                "jadwal instalasi" -> order.status = Status.SCHEDULED_FOR_VISIT.ordinal
                "instalasi segera dilakukan" -> order.status = Status.GO_TO_CUSTOMER_SITE.ordinal
                "proses instalasi" -> order.status = Status.INSTALLATION.ordinal
                "instalasi selesai" -> order.status = Status.CLOSED.ordinal
                "pembelian paket dibatalkan" -> order.status = Status.CANCELED.ordinal
                "perubahan jadwal instalasi" -> order.status = Status.RESCHEDULED.ordinal
                "pembayaran berhasil" -> order.status = Status.PAID.ordinal
                "close" -> order.status = Status.CLOSED.ordinal

            }

            // Unlike type and status, this match is case-sensitive, so "invoice" leaves detailType
            // at NULL.
            when (orderData.getString("orderDetailType")) {
                "Invoice" -> order.detailType = DetailType.INVOICE.ordinal
                "addon" -> order.detailType = DetailType.ADD_ON.ordinal
                "Relocation" -> order.detailType = DetailType.RELOCATION.ordinal

            }

            order.referenceType = orderData.getString("orderReferenceType")

            // A non-numeric amount leaves it and the amounts after it at 0; the order is still
            // read and written to Realm.
            try {
                order.amount = orderData.getString("orderAmount").toDouble()
                order.tax = orderData.getString("orderTax").toDouble()
                order.stampDuty = orderData.getString("orderStampDuty").toDouble()
                order.totalAmount = orderData.getString("orderTotalAmount").toDouble()
            } catch (e: NumberFormatException) {
            }

            if (orderData.has("serviceName")) {
                order.serviceName = orderData.getString("serviceName")
            }

            if (orderData.has("serviceId")) {
                order.serviceId = orderData.getString("serviceId")
            }

            // orderDate must parse with this pattern; a null result from DateUtils.fromDateString
            // throws at the !!.
            order.date =
                DateUtils.fromDateString(orderData.getString("orderDate"), "yyyy-MM-dd HH:mm:ss")!!
            // A JSON null or "-" leaves dueDate null; any other value uses DateUtils' default
            // format.
            if (!orderData.isNull("orderExpired") && orderData.getString("orderExpired") != "-") {
                order.dueDate = DateUtils.fromDateString(orderData.getString("orderExpired"))!!
            }

            val logArray = orderData.getJSONArray("logdetail")

            // The logs and fees get this order before it is upserted at the end of the method.
            OrderLog.fromJSONArray(realm, logArray, order)

            if (orderData.has("feedetail")) {
                val feeArray = orderData.getJSONArray("feedetail")
                FeeDetail.fromJSONArray(realm, feeArray, order)
            }
            // JSONObject.isNull is also true for an absent key, so engineerRating and
            // engineerComment are both optional.
            if (!orderData.isNull("engineerRating")) {
                order.engineerRating = orderData.getInt("engineerRating")
            }

            if (!orderData.isNull("engineerComment")) {
                order.engineerComment = orderData.getString("engineerComment")
            }

            // This upsert replaces every field of a stored Order that has the same number.
            realm.copyToRealmOrUpdate(order)
            // This returns the unmanaged instance, not the managed copy, so its logs and
            // feeDetails stay null.
            return order
        }

        /**
         * Looks up an order by primary key in the default Realm, used as Order[number]; it gives
         * null when no order has that number.
         */
        operator fun get(number: String): Order? {
            return Realm.getDefaultInstance().where(Order::class.java).equalTo(
                "number",
                number
            )
                .findFirst()
        }
    }

    /**
     * Only ordinals are stored, so reordering these enums changes what existing rows mean; new
     * entries belong at the end.
     */
    enum class Type(val value: String) {
        NULL("null"),
        REGISTRATION("Registration"),
        CHANGE_PLAN("Change Package"),
        ADD_ON_SUBSCRIPTION("Add-on Subscription"),
        STATUS_CHANGE("Status Change"),
        RESUME("Resume"),
        MODIFY_ORDER("Modify Order"),
        TERMINATION("Termination"),
        CANCEL_ORDER("Cancel Order"),
        ADDON("Addon"),
        RELOCATION("Relocation"),
        RENEWAL("Renewal")

    }

    enum class Status(val value: String) {
        NULL("null"),
        OPEN("Open"),
        PAID("Paid"),
        CLOSED("Closed"),
        SCHEDULED_FOR_VISIT("Scheduled for Visit"),
        GO_TO_CUSTOMER_SITE("Go to Customer Site"),
        RESCHEDULED("Rescheduled"),
        INSTALLATION("Start Installation"),
        CANCELED("Canceled")
    }

    enum class DetailType(val value: String) {
        NULL("null"),
        INVOICE("Invoice"),
        ADD_ON("Addon"),
        RELOCATION("Relocation")
    }
}
