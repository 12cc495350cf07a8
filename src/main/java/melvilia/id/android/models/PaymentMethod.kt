/*
 * Stores payment channels from JSON in Realm, each linked to the PaymentType it belongs to.
 * fromJSONArray feeds each element to fromJSON, which writes directly to the passed Realm and
 * returns nothing, so results are read back through byId or the type's paymentMethods.
 */
package melvilia.id.android.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

open class PaymentMethod: RealmObject() {
    @PrimaryKey
    var id: String?
    var name: String?
    var paymentMethod: String?
    open var type: PaymentType? = null

    init {
        id = ""
        name = ""
        paymentMethod = ""
    }

    companion object {
        fun fromJSONArray(
                realm: Realm,
                responses: JSONArray,
                type: PaymentType) {
            (0 until responses.length()).forEach {
                val response = responses.getJSONObject(it)
                fromJSON(realm, response, type)
            }
        }

        fun fromJSON(
                realm: Realm,
                response: JSONObject,
                type: PaymentType) {
            val method = PaymentMethod()
            // A fresh random id on each parse means copyToRealmOrUpdate never matches an earlier
            // row, so re-importing the same JSON adds new rows.
            method.id = UUID.randomUUID().toString()
            method.type = type
            method.name = response.getString("name")
            method.paymentMethod = response.getString("payment_method")
            realm.copyToRealmOrUpdate(method)
        }

        fun byId(id: String): PaymentMethod? {
            return Realm.getDefaultInstance()
                    .where(PaymentMethod::class.java)
                    .equalTo("id", id)
                    .findFirst()
        }
    }
}
