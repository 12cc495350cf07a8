/*
 * Sends a lead-creation request built from stored customer details plus the address and service
 * arguments. requestLeads reads the saved customer JSON, copies its name and contact fields into a
 * new body, adds the caller's values and posts it to portal/createlead. Both outcomes are logged
 * with the same body before the hosting context is notified through View. The hosting context must
 * implement View.
 */
package melvilia.id.android.activities.leads

import android.content.Context
import melvilia.id.android.core.API
import melvilia.id.android.core.Preferences
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import org.json.JSONObject

class RequestLeadsPresenter(val context: Context) {
    interface View {
        fun onSuccessRequestLeads()
        fun onFailed(error: ANError)
    }
    /**
     * The cast runs when the presenter is constructed, so a context that does not implement View
     * throws ClassCastException there.
     */
    val view = context as View

    fun requestLeads(province: String, city: String, district: String, subdistrict: String, zipcode: String, address: String, internetUser: Boolean, lat: Double, lng: Double, serviceInterest: String) {
        val preferences = Preferences(context)

        // If the stored text is not a JSON object, or any getString key below is missing, a
        // JSONException is thrown before any request is sent.
        val customerData = JSONObject(preferences.getString("customerDataJSON"))

        val json = JSONObject()

        json.put("title", customerData.getString("title"))
        json.put("firstname", customerData.getString("firstname"))
        json.put("lastname", customerData.getString("lastname"))
        json.put("email", customerData.getString("email"))
        json.put("phone", customerData.getString("mobile_number"))
        // toUpperCase() uses the device's default locale, so the casing of region names can vary
        // with locale.
        json.put("province", province.toUpperCase())
        json.put("city", city.toUpperCase())
        json.put("district", district.toUpperCase())
        json.put("subdistrict", subdistrict.toUpperCase())
        json.put("zipcode", zipcode)
        json.put("address", address)
        json.put("internetuser", internetUser)
        json.put("provider", "")
        json.put("service_interest", serviceInterest)
        json.put("lat1", lat)
        json.put("lng1", lng)

        API.createPostRequest(context, "portal/createlead", json).getAsJSONObject(object: JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                // Success logs the sent body together with the response; the error path logs the
                // same body with a null response and the error code as text.
                API.sendToLoggly(context, json, response, "portal/createlead")
                view.onSuccessRequestLeads()
            }

            override fun onError(anError: ANError?) {
                API.sendToLoggly(context, json, null, "portal/createlead", anError!!.errorCode.toString(), anError)
                view.onFailed(anError)
            }
        })
    }
}
