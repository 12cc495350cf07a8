package melvilia.id.android.models

import melvilia.id.android.core.DateUtils
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bill model class.
 *
 * @property number Bill number
 * @property amount Amount
 * @property status Status
 * @property latePaymentAmount Late payment
 * @property totalLatePaymentAmount Total late payment
 * @property roundingAmount Rounding amount
 * @property tax Tax amount
 * @property discount Discount amount
 * @property fromDate Bill start date
 * @property toDate Bill end date
 * @property dueDate Due date
 */
open class Bill : RealmObject() {

    @PrimaryKey
    var number: String = ""
        get
        set

    var status: String = ""
        get
        set

    var latePaymentAmount = 0.0
        get
        set

    var amount = 0.0
        get
        set

    var totalLatePaymentAmount = 0.0
        get
        set

    var roundingAmount = 0.0
        get
        set

    var tax = 0.0
        get
        set

    var discount = 0.0
        get
        set

    var fromDate: Date? = null
        get
        set

    var toDate: Date? = null
        get
        set

    var dueDate: Date? = null
        get
        set

    init {
        this.number = ""
        this.status = ""
    }

    companion object {

        /**
         * Every stored bill is set to "Deactivated" first. Each bill in the response is then
         * upserted by number, which overwrites that status, so only bills missing from the
         * response stay deactivated. An empty array deactivates all bills and returns an empty
         * list. Must run inside a Realm write transaction.
         */
        fun fromJSONArray(realm: Realm, responses: JSONArray): RealmList<Bill> {
            val bills = RealmList<Bill>()
            // Mark every stored bill as deactivated before importing the new ones
            val oldBills = realm.where(Bill::class.java).findAll()
            for (oldBill in oldBills) {
                oldBill.status = "Deactivated"
                realm.copyToRealmOrUpdate(oldBill)
            }
            (0..(responses.length() - 1)).map { responses.getJSONObject(it) }
                    .forEach { bills.add(fromJSON(realm, it)) }
            return bills

        }

        fun fromJSON(realm: Realm, response: JSONObject): Bill {
            val bill = Bill()
            // number is the primary key, so a bill already stored under the same number is
            // replaced. A missing key throws JSONException.
            bill.number = response.getString("billNumber")
            bill.status = response.getString("billStatus")
            bill.latePaymentAmount = response.getDouble("latePaymentAmount")
            bill.amount = response.getDouble("amount")
            bill.totalLatePaymentAmount = response.getDouble("totalLatePaymentAmount")
            bill.roundingAmount = response.getDouble("roundingAmount")
            bill.tax = response.getDouble("tax")
            bill.discount = response.getDouble("discount")
            bill.fromDate = DateUtils.fromDateString(response.getString("fromDate"))
            bill.toDate = DateUtils.fromDateString(response.getString("toDate"))
            bill.dueDate = DateUtils.fromDateString(response.getString("dueDate"))
            // The managed copy is discarded. Later changes to the returned object are not
            // persisted.
            realm.copyToRealmOrUpdate(bill)
            return bill
        }

        /**
         * The key is matched as the decimal form of the Int, so a stored number such as "007" or
         * one with letters can never be found.
         */
        operator fun get(number: Int): Bill? {
            val realm = Realm.getDefaultInstance()
            // The primary key is stored as a string
            return realm.where(Bill::class.java).equalTo("number", number.toString()).findFirst()
        }
    }


}
