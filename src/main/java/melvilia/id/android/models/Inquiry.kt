/*
 * Builds a billing inquiry from a server JSON response and stores it in Realm, keyed by billing
 * account id. fromJSON fills the amounts from the do_inquiry object. It then passes the first
 * service instance's offer details, along with this inquiry, to Offer.fromJSONArray. offers is a
 * Realm backlink listing Offer objects whose inquiry field points here.
 */
package melvilia.id.android.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.LinkingObjects
import io.realm.annotations.PrimaryKey

import org.json.JSONObject

open class Inquiry: RealmObject() {

    enum class BILLING_ACCOUNT_STATUS(val value: String) {
        NULL("null"),
        ACTIVE("Enabled"),
        INACTIVE("Disabled");
    }

    companion object {

        fun fromJSON(realm: Realm, data: JSONObject) : Inquiry {
            val inquiry = Inquiry()

            val inquiryJSON = data.getJSONObject("do_inquiry")

            with(inquiry) {
                id = inquiryJSON.getString("billing_account_id")

                // isNull is also true for a missing key, so absent amounts stay at 0.0.
                if (!inquiryJSON.isNull("vat_amount")) {
                    taxAmount = inquiryJSON.getDouble("vat_amount")
                }
                if (!inquiryJSON.isNull("stamp_amount")) {
                    stampAmount = inquiryJSON.getDouble("stamp_amount")
                }
                if (!inquiryJSON.isNull("subtotal_amount")) {
                    subTotalAmount = inquiryJSON.getDouble("subtotal_amount")
                }
                if (!inquiryJSON.isNull("total_amount")) {
                    totalAmount = inquiryJSON.getDouble("total_amount")
                }

                if (!data.isNull("service_instance")) {
                    // Only the first service instance is read; an empty service_instance array
                    // would throw here.
                    val jsonOffers = data.getJSONArray("service_instance").getJSONObject(0).getJSONArray("offerwise_details")
                    Offer.fromJSONArray(realm, jsonOffers, inquiry)
                }
            }

            realm.copyToRealmOrUpdate(inquiry)

            return inquiry
        }

        fun get(id: String): Inquiry? {
            return Realm.getDefaultInstance().where(Inquiry::class.java).equalTo("id", id).findFirst()
        }
    }

    @PrimaryKey
    lateinit var id: String

    @LinkingObjects("inquiry")
    val offers: RealmResults<Offer>? = null

    var stampAmount = 0.0

    var subTotalAmount = 0.0

    var taxAmount = 0.0

    var totalAmount = 0.0

    /**
     * offers is only filled on a managed object, so call this on an Inquiry loaded from Realm,
     * such as through get.
     */
    fun getBasicOffer(): Offer? {
        return this.offers!!.where().equalTo("packageType", "BASIC").findFirst()
    }
}
