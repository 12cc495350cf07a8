/*
 * Stores renewal bills in Realm, keyed by period. save creates or replaces a row with its name and
 * benefit, updateDetailCost then fills in the amounts from a JSON cost breakdown, and byPeriod
 * reads a row back. Both write helpers call copyToRealmOrUpdate, so the caller must already be
 * inside a write transaction.
 */
package melvilia.id.android.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONObject

open class MultipleRenewalBill : RealmObject() {
    @PrimaryKey
    var period: Int = 0
    var name: String = ""
    var benefit: String = ""
    var subtotal: Double = 0.0
    var tax: Double = 0.0
    var stampAmount: Double = 0.0
    var grandTotal: Double = 0.0
    var taxGroup: String = ""
    var vatAmount: Double = 0.0

    companion object {
        /**
         * The new object keeps all cost fields at their defaults, so saving a period that already
         * exists replaces its earlier amounts with zeros.
         */
        fun save(realm: Realm, name: String, benefit: String, period: Int): MultipleRenewalBill {
            val multipleRenewalBill = MultipleRenewalBill()
            multipleRenewalBill.name = name
            multipleRenewalBill.benefit = benefit
            multipleRenewalBill.period = period
            realm.copyToRealmOrUpdate(multipleRenewalBill)
            return multipleRenewalBill
        }

        /**
         * Each getDouble or getString throws JSONException if its key is missing, and then
         * copyToRealmOrUpdate is not reached.
         */
        fun updateDetailCost(realm: Realm, multipleRenewalBill: MultipleRenewalBill, data: JSONObject): MultipleRenewalBill {
            multipleRenewalBill.subtotal = data.getDouble("subtotal_amount")
            // tax takes actual_vat_amount, while vatAmount below takes vat_amount.
            multipleRenewalBill.tax = data.getDouble("actual_vat_amount")
            multipleRenewalBill.grandTotal = data.getDouble("total_amount")
            multipleRenewalBill.stampAmount = data.getDouble("stamp_amount")
            multipleRenewalBill.taxGroup = data.getString("tax_group")
            multipleRenewalBill.vatAmount = data.getDouble("vat_amount")
            realm.copyToRealmOrUpdate(multipleRenewalBill)
            return multipleRenewalBill
        }

        fun byPeriod(period: Int): MultipleRenewalBill? {
            val realm = Realm.getDefaultInstance()
            return realm.where(MultipleRenewalBill::class.java).equalTo("period", period).findFirst()
        }
    }
}
