/*
 * Persists payment records from a JSON response into Realm and looks them up by id. fromJSONArray
 * passes each element to fromJSON, which builds the object and upserts it by primary key, so
 * callers must be inside a Realm write transaction.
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

open class PaymentHistory: RealmObject() {
    @PrimaryKey
    var id: String
    var documentNumber: String
    var totalAmount: Double = 0.0
    var tax: Double = 0.0
    lateinit var date: Date

    /**
     * The non-null properties have no initializer, so they start empty here until fromJSON fills
     * them.
     */
    init {
        id = ""
        documentNumber = ""
    }

    companion object {
        /**
         * Queries the default Realm instance and returns null when no record has this id.
         */
        fun get(id: String): PaymentHistory? {
            return Realm.getDefaultInstance()
                    .where(PaymentHistory::class.java)
                    .equalTo("id", id)
                    .findFirst()
        }

        fun fromJSONArray(
                realm: Realm,
                responses: JSONArray
        ): RealmList<PaymentHistory> {
            val list = RealmList<PaymentHistory>()
            (0..responses.length() - 1).forEach {
                val response = responses.getJSONObject(it)
                list.add(fromJSON(realm, response))
            }
            return list
        }

        fun fromJSON(
                realm: Realm,
                response: JSONObject
        ): PaymentHistory {
            val history = PaymentHistory()
            history.id = response.getString("paymentid")
            history.documentNumber = response.getString("creditdocumentnumber")
            history.totalAmount = response.getDouble("totalamount")
            history.tax = response.getDouble("totaltax")
            history.date = DateUtils.fromDateString(response.getString("createdate"))!!

            // An existing row with the same paymentid is overwritten. The returned object is the
            // unmanaged one built above, not the managed copy this call produces.
            realm.copyToRealmOrUpdate(history)

            return history
        }
    }
}
