/*
 * Stores payment types and their channels from JSON in Realm. fromJSON gives each type a random
 * id, parses its "channel" array into PaymentMethod rows pointing at it, then upserts the type
 * itself. The passed Realm must be in a write transaction.
 */
package melvilia.id.android.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

open class PaymentType: RealmObject() {
    @PrimaryKey
    var id: String?
    var name: String?

    init {
        id = ""
        name = ""
    }

    /**
     * Realm fills this from every PaymentMethod whose type field points here. It stays null on an
     * unmanaged instance.
     */
    @LinkingObjects("type")
    val paymentMethods: RealmResults<PaymentMethod>? = null

    companion object {
        fun fromJSONArray(
                realm: Realm,
                responses: JSONArray) {
            (0 until responses.length()).forEach {
                val response = responses.getJSONObject(it)
                fromJSON(realm, response)
            }
        }

        fun fromJSON(
                realm: Realm,
                response: JSONObject)  {
            val type = PaymentType()
            type.id = UUID.randomUUID().toString()
            type.name = response.getString("payment_type")
            val channels = response.getJSONArray("channel")
            // Methods are copied first, and each copy also writes this type. The upsert below then
            // updates that same row by id.
            PaymentMethod.fromJSONArray(realm, channels, type)
            realm.copyToRealmOrUpdate(type)
        }

        fun byId(id: String): PaymentType? {
            return Realm.getDefaultInstance()
                    .where(PaymentType::class.java)
                    .equalTo("id", id)
                    .findFirst()
        }
    }
}
