/*
 * Stores customer feedback records in Realm, rebuilt from server JSON and queried for those still
 * awaiting a response. fromJSONArray clears the table, then has fromJSON parse and upsert each
 * element, so both need the caller's open write transaction. The query helpers read the default
 * Realm and count a record as pending when it has a non-zero customerExperinceID or engineerVisit
 * set.
 */
package melvilia.id.android.models

import melvilia.id.android.core.DateUtils

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.PrimaryKey

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

open class Feedback : RealmObject(){
    companion object {
        /**
         * Replaces rather than merges: every stored Feedback is deleted first, so an empty array
         * leaves the table empty.
         */
        fun fromJSONArray(realm: Realm, responses: JSONArray) {
            realm.where(Feedback::class.java).findAll().deleteAllFromRealm()
            // For length 0 the range 0..-1 is empty and nothing is parsed.
            for (index in 0..(responses.length() - 1)) {
                val data = responses.getJSONObject(index)
                Feedback.fromJSON(realm, data)
            }
        }

        fun fromJSON(realm : Realm, response : JSONObject) : Feedback {
            val feedback = Feedback()
            feedback.externalReferenceID = response.getString("ExternalRereferenceID")
            feedback.created = DateUtils.fromDateString(response.getString("CreateDate"), "yyyy-MM-dd HH:mm:ss")
            feedback.serviceName = response.getString("ServiceName")
            feedback.orderType = response.getString("OrderType")
            feedback.category = response.getString("Category")
            feedback.subCategory = response.getString("SubCategory")
            feedback.billingAccount = response.getString("BillingAccount")
            feedback.siaNumber = response.getString("SIA_number")
            if (!response.isNull("Ce_id")){
                feedback.customerExperinceID = response.getInt("Ce_id")
            }

            // Only the exact string "Y" sets engineerVisit; any other value keeps the false
            // default.
            if (response.getString("EngineerVisit") == "Y"){
                feedback.engineerVisit = true
            }
            if (!response.isNull("EngineerID")) {
                feedback.engineerID = response.getInt("EngineerID")
            }
            if (!response.isNull("EngineerName")) {
                feedback.engineerName = response.getString("EngineerName")
            }
            // Upserts by externalReferenceID; the object returned is the one built here, not the
            // Realm-managed copy.
            realm.copyToRealmOrUpdate(feedback)
            return feedback
        }

        /**
         * Newest pending record by created, or null when none match.
         */
        fun needSubmit(): Feedback? {
            return Realm.getDefaultInstance().where(Feedback::class.java)
                        .notEqualTo("customerExperinceID", 0)
                        .or()
                        .notEqualTo("engineerVisit", false)
                        .sort("created", Sort.DESCENDING).findFirst()
        }

        fun getAll(): RealmResults<Feedback> {
            return Realm.getDefaultInstance().where(Feedback::class.java)
                        .notEqualTo("customerExperinceID", 0)
                        .or()
                        .notEqualTo("engineerVisit", false)
                        .sort("created", Sort.DESCENDING).findAll()
        }

        fun getByReferenceID(referenceID : String): Feedback? {
            return Realm.getDefaultInstance().where(Feedback::class.java).equalTo("externalReferenceID", referenceID).findFirst()
        }
    }

    /**
     * Primary key, so a repeated ExternalRereferenceID within one array overwrites the earlier
     * row.
     */
    @PrimaryKey
    open var externalReferenceID : String = ""

    open var created : Date? = null

    open var serviceName : String? = ""

    open var orderType : String? = ""

    /**
     * Stays 0 when Ce_id is null; the queries then treat the row as pending only if engineerVisit
     * is true.
     */
    open var customerExperinceID : Int = 0

    open var category : String? = ""

    open var subCategory : String? = ""

    open var billingAccount : String? = ""

    open var siaNumber : String? = ""

    open var engineerVisit = false

    open var engineerID : Int = 0

    open var engineerName : String? = ""

}
