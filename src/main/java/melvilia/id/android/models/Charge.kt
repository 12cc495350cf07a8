/*
 * Parses a product's charge entries from JSON, stores each one in Realm and returns them as a
 * list. fromJSONArray passes each array element through fromJSON, which derives the key, maps the
 * category string to a Type ordinal and upserts the charge. Every charge is linked to the Product
 * that is passed in.
 */
package melvilia.id.android.models

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * Charge model class.
 *
 * @property id Id of the charge
 * @property name Name of the charge
 * @property product Product the charge belongs to
 * @property price Price of the charge
 * @property type Type of the charge (installation, rental, device)
 */
open class Charge : RealmObject() {

    @PrimaryKey
    var id: String = ""

    var name: String? = ""

    var product: Product? = null

    var price: Double? = null

    var type: Int = 0

    init {
        this.id = ""
        this.name = ""
        this.price = 0.0
    }

    enum class Type(private val value: String) {
        NULL("null"),
        INSTALLATION("Installation"),
        RENTAL("Rental"),
        DEVICE("Device");

        fun getValue() = value
    }

    companion object {

        /**
         * An empty array gives the range 0..-1, which yields an empty list.
         */
        fun fromJSONArray(realm: Realm, jsonArray: JSONArray, product: Product): RealmList<Charge> {
            val charges = RealmList<Charge>()
            (0..(jsonArray.length() - 1)).map { jsonArray.getJSONObject(it) }
                    .forEach { charges.add(fromJSON(realm, it, product)) }
            return charges
        }

        fun fromJSON(realm: Realm, jsonObject: JSONObject, product: Product): Charge {
            val charge = Charge()
            // The key is the product id followed by the trimmed charge name, so "P1" and " Rental
            // " give "P1Rental". Two entries that produce the same key overwrite each other on
            // upsert.
            charge.id = "${jsonObject.getString("productid")}${jsonObject.getString("chargename").trim()}"
            charge.product = product
            // The name is kept untrimmed, unlike in the key.
            charge.name = jsonObject.getString("chargename")
            charge.price = jsonObject.getDouble("price")
            // An unrecognised category leaves type at 0, the ordinal of Type.NULL.
            when (jsonObject.getString("chargecategory")) {
                "Installation" -> charge.type = Type.INSTALLATION.ordinal
                "Rental" -> charge.type = Type.RENTAL.ordinal
                "Device" -> charge.type = Type.DEVICE.ordinal
            }
            // The upsert stores a managed copy; the object returned and added to the list is the
            // unmanaged one built here.
            realm.copyToRealmOrUpdate(charge)

            return charge
        }

    }

}
