/*
 * Maps service-instance JSON records to Realm objects and looks them up later. fromJSONArray runs
 * each array element through fromJSON, which fills the fields, stores lineOfBusiness in
 * Preferences when it changes, and upserts the object into the given Realm. The two lookups query
 * the default Realm instead.
 */
package melvilia.id.android.models

import android.content.Context

import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Preferences

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

open class ServiceInstance: RealmObject() {
    /**
     * Primary key, so copyToRealmOrUpdate replaces any stored row with the same number instead of
     * adding a second one.
     */
    @PrimaryKey var number:String = ""
    var status:String = ""
    var chargingPattern:String = ""
    var planName:String  = ""
    var billingAccountNumber:String = ""
    var serviceZone:String = ""
    var serviceType:String = ""
    var serviceAccountNumber:String = ""
    var billingAccountStatus:String = ""
    var planActivationDate:Date? = null
    var planExpiryDate:Date? = null
    var lineOfBusiness:String = ""
    var productId:String = ""

    enum class lineBusinessType(val value: String) {
        NULL("null"),
        HOME("Home"),
        METRONET("Metronet")
    }

    // The plan name is shown as received.
    fun getDisplayName(name:String):String {
        return name
    }

    companion object {
        fun fromJSONArray(realm: Realm, responses:JSONArray, context: Context):RealmList<melvilia.id.android.models.ServiceInstance> {
            val results = RealmList<ServiceInstance>()
            // An empty array makes this range empty and yields an empty list; any element that
            // fails to parse stops the whole call with an exception.
            for (i in 0..responses.length() - 1) {
                val jsonObject = responses.getJSONObject(i)
                val instance = fromJSON(realm, jsonObject, context)
                results.add(instance)
            }
            return results
        }

        fun fromJSON(realm: Realm, response:JSONObject, context: Context):melvilia.id.android.models.ServiceInstance {
            val instance = ServiceInstance()
            // getString throws JSONException when a key is absent, so every field read without a
            // has() check is required.
            instance.number = response.getString("serviceInstanceNumber")
            instance.status = response.getString("serviceStatus")
            instance.chargingPattern = response.getString("chargingPattern")
            instance.planName = instance.getDisplayName(response.getString("planName"))
            instance.billingAccountNumber = response.getString("billingAccountNumber")
            instance.serviceZone = response.getString("serviceZone")
            instance.serviceAccountNumber = response.getString("serviceAccountNumber")
            instance.billingAccountStatus = response.getString("billingAccountStatus")
            instance.planActivationDate = DateUtils.fromDateString(response.getString("planActivationDate"))
            instance.planExpiryDate = DateUtils.fromDateString(response.getString("planExpiryDate"))
            instance.productId = response.getString("productId")

            // Optional keys: when absent, the field keeps its empty-string default.
            if (response.has("serviceType")) {
                instance.serviceType = response.getString("serviceType")
            }

            if (response.has("lineOfBusiness")) {
                instance.lineOfBusiness = response.getString("lineOfBusiness")
                val preferences = Preferences(context)
                // The preference is written only when the value differs, so across an array the
                // last element that carries lineOfBusiness sets it.
                if (preferences.getString("lineOfBusiness") != response.getString("lineOfBusiness")) {
                    preferences.set("lineOfBusiness", response.getString("lineOfBusiness"))
                }
            }
            // Realm requires an open write transaction here. The method returns the unmanaged
            // object built above, so later changes to it are not saved.
            realm.copyToRealmOrUpdate(instance)
            return instance
        }

        operator fun get(number:String): ServiceInstance? {
            val realm = Realm.getDefaultInstance()
            // Returns null when no row has this number.
            return realm.where(ServiceInstance::class.java).equalTo("number", number).findFirst()
        }

        fun getActive():melvilia.id.android.models.ServiceInstance? {
            val realm = Realm.getDefaultInstance()
            // Matches either status spelling and returns the first match, or null if none matches.
            return realm.where(ServiceInstance::class.java).equalTo("status", "Active").or().equalTo("status", "Activated").findFirst()
        }
    }
}
