/*
 * Maps a renewal billing JSON record onto a Realm object and stores it, first marking every stored
 * billing as paid and enabled so that the new record is the only unpaid one. Payment and billing
 * states are kept as enum ordinals in integer fields.
 */
package melvilia.id.android.models

import melvilia.id.android.core.DateUtils
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import org.json.JSONObject

open class RenewalBilling: RealmObject() {

    @PrimaryKey
    var id: String = ""
    lateinit var packageHistoryId: String
    lateinit var packageName: String
    var monthlyRate: Double = 0.0
    var stampDuty: Double = 0.0
    lateinit var serviceStatus: String
    lateinit var endDate: Date
    var paymentStatus: Int = 0
    var billingStatus: Int = 0

    companion object {

        /**
         * Must run inside a Realm write transaction, because it updates existing rows and writes a
         * new one.
         */
        fun fromJSON(realm: Realm, data: JSONObject): RenewalBilling {
            // Earlier billings are treated as settled and enabled before the new one is stored
            realm.where(RenewalBilling::class.java).findAll().setValue("paymentStatus", PAYMENT_STATUS.PAID.ordinal)
            realm.where(RenewalBilling::class.java).findAll().setValue("billingStatus", BILLING_STATUS.ENABLED.ordinal)

            val billing = RenewalBilling()

            // The expiry date string doubles as the primary key, so a later record with the same
            // expiry date replaces the stored one through copyToRealmOrUpdate.
            billing.id = data.getString("expiryDate")
            billing.packageName = data.getString("packageName")
            // The rate is read as an integer and then widened to Double.
            billing.monthlyRate = data.getInt("monthlyRate").toDouble()
            billing.serviceStatus = data.getString("serviceStatus")
            // Throws if parsing with the "MMM dd, yyyy" pattern yields null, because the result is
            // forced non-null.
            billing.endDate = DateUtils.fromDateString(data.getString("expiryDate"), "MMM dd, yyyy")!!
            billing.paymentStatus = PAYMENT_STATUS.UNPAID.ordinal
            billing.packageHistoryId = data.getString("packageHistoryId")

            // Any other value leaves billingStatus at 0, which is the ordinal of NULL.
            when (data.getString("billingStatus")) {
                "Enabled" -> { billing.billingStatus = BILLING_STATUS.ENABLED.ordinal }
                "Disabled" -> { billing.billingStatus = BILLING_STATUS.DISABLED.ordinal }
            }

            realm.copyToRealmOrUpdate(billing)

            return billing
        }

    }

    /**
     * Only ordinals are stored, so reordering the constants changes how saved integers are read,
     * and the string argument is not kept as a property.
     */
    enum class PAYMENT_STATUS(value: String) {
        NULL("null"), UNPAID("UNPAID"), PAID("Paid"), CLOSED("Closed")
    }

    enum class BILLING_STATUS(value: String) {
        NULL("null"), ENABLED("Enabled"), DISABLED("Disabled")
    }

}
