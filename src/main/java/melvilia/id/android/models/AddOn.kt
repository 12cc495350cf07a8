/*
 * Maps add-on product JSON into Realm-stored AddOn records and looks them up by id. fromJSONArray
 * passes each element to fromJSON, which fills the catalogue fields and upserts by the id primary
 * key. saveCostDetails later adds the cost breakdown to that record and upserts it again. Every
 * write uses copyToRealmOrUpdate, so callers need an open write transaction.
 */
package melvilia.id.android.models

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import org.json.JSONArray
import org.json.JSONObject

open class AddOn : RealmObject() {

    @PrimaryKey
    var id : String
    var productName : String
    var statusName : String
    var packageCost : Double = 0.0
    var chargingPattern : String
    var typeValue : String

    var subTotal : Double = 0.0
    var stampDuty : Double = 0.0
    var tax : Double = 0.0
    var grandTotal : Double = 0.0

    var image: String?
    init {
        id = ""
        productName = ""
        statusName = ""
        chargingPattern = ""
        typeValue = ""
        image = ""
    }

    /**
     * Overwrites the four cost fields from the cost response and upserts into the default Realm
     * instance, replacing the stored record with the same id.
     */
    fun saveCostDetails(data : JSONObject){
        this.subTotal = data.getDouble("subTotalCost")
        this.stampDuty = data.getDouble("totalStampCost")
        this.tax = data.getDouble("totalTaxAmount")
        this.grandTotal = data.getDouble("finalAmount")

        val realm = Realm.getDefaultInstance()
        realm.copyToRealmOrUpdate(this)
    }

    companion object {

        fun fromJSONArray(realm: Realm, responses : JSONArray) : RealmList<AddOn> {

            val items = RealmList<AddOn>()
            // An empty array gives last = -1, so the range is empty and an empty list is returned;
            // otherwise the list keeps the response order.
            val last = responses.length() - 1

            (0..last).forEach { i ->
                val item = AddOn.fromJSON(realm, responses.getJSONObject(i))
                items.add(item)
            }

            return items
        }

        fun fromJSON(realm: Realm, data: JSONObject) : AddOn{
            val addOn = AddOn()
            addOn.id = data.getString("productOfferId")
            addOn.productName = data.getString("productName")
            addOn.packageCost = data.getDouble("pacakgeCost")
            addOn.statusName = data.getString("statusName")
            addOn.chargingPattern = data.getString("chargingPattern")
            // Lowercased so isRequireVisit matches whatever casing the server sends; a missing or
            // null value keeps the empty default.
            if (data.has("addonTypeValue") && !data.isNull("addonTypeValue")) {
                addOn.typeValue = data.getString("addonTypeValue").toLowerCase()
            }
            if (data.has("url_image") && !data.isNull("url_image")) {
                addOn.image = data.getString("url_image")
            }

            realm.copyToRealmOrUpdate(addOn)
            return addOn
        }

        fun byId(id : String) : AddOn? {
            val realm = Realm.getDefaultInstance()
            return realm.where(AddOn::class.java).equalTo("id", id).findFirst()
        }
    }
    /**
     * True only when typeValue is resource, e.g. a parsed "Resource".
     */
    fun isRequireVisit() : Boolean {
        return typeValue.isNotEmpty() && typeValue == "resource"
    }
}
