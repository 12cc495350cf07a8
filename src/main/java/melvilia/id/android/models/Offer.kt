/*
 * Builds Offer rows from a JSON list of packages and stores each one in Realm, linked to the given
 * Inquiry. fromJSONArray calls fromJSON once per element and collects the results in order, and
 * both methods need an open write transaction.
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

open class Offer : RealmObject() {
    @PrimaryKey
    lateinit var id: String
    var packageName: String = ""
    var packageType: String = ""
    var packageAmount: Double = 0.0
    lateinit var packageExpiry: Date
    var inquiry: Inquiry? = null

    companion object {
        fun fromJSON(realm: Realm, data: JSONObject, inquiry: Inquiry): Offer {
            val offer = Offer()
            offer.id = data.getString("package_id")
            offer.packageName = data.getString("package_name")
            offer.packageType = data.getString("package_type")
            offer.packageAmount = data.getDouble("package_amount")
            // The !! throws NullPointerException when fromDateString returns null for
            // package_expiry.
            offer.packageExpiry = DateUtils.fromDateString(data.getString("package_expiry"))!!
            offer.inquiry = inquiry
            realm.copyToRealmOrUpdate(offer)
            return offer
        }

        fun fromJSONArray(realm: Realm, jsonArray: JSONArray, inquiry: Inquiry): RealmList<Offer> {
            val items = RealmList<Offer>()
            // An empty array gives the range 0..-1, so no offers are made and an empty list is
            // returned.
            for (i in 0..jsonArray.length() - 1) {
                items.add(fromJSON(realm, jsonArray.getJSONObject(i), inquiry))
            }
            return items
        }
    }
}
