/*
 * Fetches the relocation add-on charges and submits a relocation order, each through one
 * asynchronous POST whose result is reported to the hosting screen through the View interface.
 * syncDetail turns the first entry of the charges response into a RelocationDetail, and submit
 * copies that detail's product code, name and grand total into the order as the charge fields, so
 * syncDetail's result is what submit expects to receive. Both calls pass their request and
 * response to API.sendToLoggly first. They then branch on API.callIsSuccesful: server-side
 * failures go to onFailed, and transport errors go to a separate callback for each call.
 */
package melvilia.id.android.activities.relocations

import android.content.Context
import melvilia.id.android.core.API
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.models.RelocationDetail
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject

class RelocationPresenter(val context: Context) {

    /**
     * The context must implement View: the cast runs when the presenter is constructed and throws
     * ClassCastException if it does not.
     */
    val listener: View = context as View

    fun syncDetail() {
        val preferences = Preferences(context)

        val innerParams = JSONObject()
        innerParams.put("serviceinstnum", Session.getServiceInstanceNumber(preferences))
        innerParams.put("lob_details", Session.getUserType(context).value)
        innerParams.put("billingaccount", Session.getBillingAccountNumber(preferences))

        val params = JSONObject()
        params.put("AddonDetails", innerParams)

        // The listener callbacks run after the request completes, so syncDetail returns before any
        // View method is called.
        API.createPostRequest(context, "islrest/rest/CustomerOrderRestService/getAddonCharges", params).getAsJSONObject(object: JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                // Logging runs before the success check, so both successful and failed responses
                // are recorded, with innerParams rather than the AddonDetails wrapper as the
                // request.
                API.sendToLoggly(context, innerParams, response, "islrest/rest/CustomerOrderRestService/getAddonCharges")
                if (API.callIsSuccesful(response)) {
                    val detail = RelocationDetail()
                    // Only the first AddonDetails entry is read; an empty array makes
                    // getJSONObject(0) throw JSONException.
                    val addonDetail = response
                            .getJSONObject("result")
                            .getJSONArray("AddonDetails")
                            .getJSONObject(0)

                    detail.productName = addonDetail.getString("productname")
                    detail.productCode = addonDetail.getString("productcode")
                    // org.json getDouble accepts a number or a numeric string and throws
                    // JSONException if the key is missing or not numeric.
                    detail.totalAmount = addonDetail.getDouble("Addon_total_amount")
                    detail.tax = addonDetail.getDouble("tax")
                    detail.stamp = addonDetail.getDouble("stamp")
                    detail.grandTotal = addonDetail.getDouble("grand_total")

                    listener.onSuccess(detail)
                } else {
                    listener.onFailed(response)
                }
            }

            override fun onError(anError: ANError) {
                // On a transport error, no response body exists, so null is logged together with
                // the error code.
                API.sendToLoggly(context, innerParams, null, "islrest/rest/CustomerOrderRestService/getAddonCharges", anError.errorCode.toString(), anError)
                listener.onResponseError(anError)
            }
        })
        }

    /**
     * extraData must hold every key read with getString below, or JSONException is thrown before
     * the request is sent. PROPERTYNAME and PROPERTYADDRESSDETAIL are read only for the residence
     * or property types, and NETWORKSADDRESSDETAIL only for residence.
     */
    fun submit(relocationDate: String, address: String, latLng: LatLng, relocationDetail: RelocationDetail, extraData: JSONObject) {
        val preferences = Preferences(context)

        val params = JSONObject()
        params.put("service_instance_number", Session.getServiceInstanceNumber(preferences))
        params.put("service_account_number", Session.getServiceAccountNumber(preferences))
        params.put("relocation_date", relocationDate)
        params.put("master_country", "INDONESIA")
        params.put("master_state", extraData.getString("STATENAME"))
        params.put("master_city", extraData.getString("CITYNAME"))
        params.put("master_district", extraData.getString("DISTRICTNAME"))
        params.put("master_subdistrict", extraData.getString("SUBDISTRICTNAME"))
        params.put("master_zipcode", extraData.getString("SUBDISTRICTZIPCODE"))
        params.put("sraccstreet", extraData.getString("STREETNAME"))
        params.put("propertytype", extraData.getString("PROPERTYTYPE_NAME"))

        // The comparison ignores case: "Residence" or "PROPERTY" sends PROPERTYNAME as the
        // complex, while any other type, for example "Shophouse", sends an empty string.
        if (extraData.getString("PROPERTYTYPE_NAME").toLowerCase() != "residence" && extraData.getString("PROPERTYTYPE_NAME").toLowerCase() != "property") {
            params.put("sracccomplex", "")
        } else {
            params.put("sracccomplex", extraData.getString("PROPERTYNAME"))
        }

        // Only residence fills the house field, so "property" gets a complex name but an empty
        // house value.
        if (extraData.getString("PROPERTYTYPE_NAME").toLowerCase() == "residence") {
            params.put("sevacc_house", extraData.getString("NETWORKSADDRESSDETAIL"))
        } else {
            params.put("sevacc_house", "")
        }

        // Uses the same type test as the complex field: residence and property take
        // PROPERTYADDRESSDETAIL, and every other type takes the typed address. Both key spellings
        // receive the same value.
        if (extraData.getString("PROPERTYTYPE_NAME").toLowerCase() != "residence" && extraData.getString("PROPERTYTYPE_NAME").toLowerCase() != "property") {
            params.put("Master_address_1", address)
            params.put("master_address_1", address)
        } else {
            params.put("Master_address_1", extraData.getString("PROPERTYADDRESSDETAIL"))
            params.put("master_address_1", extraData.getString("PROPERTYADDRESSDETAIL"))
        }

        params.put("master_address", address)

        params.put("address_1", address)
        // The coordinates are joined as "lat, lng", for example latitude -6.2 and longitude 106.8
        // give "-6.2, 106.8".
        params.put("address_2", latLng.latitude.toString() + ", " + latLng.longitude.toString())

        params.put("with_change_plan", "No")
        params.put("new_technology", "")
        params.put("lob_details", Session.getUserType(context).value)
        params.put("product_service_type", "")

        // These four lines take their values from the RelocationDetail built by syncDetail's
        // response.
        params.put("addon_package", relocationDetail.productCode)
        params.put("request_installation_date", relocationDate)
        params.put("charge_amount", relocationDetail.grandTotal)
        params.put("charge_name", relocationDetail.productName)

        params.put("old_package", "")
        params.put("new_package", "")

        val outerParams = JSONObject()
        // The server receives the fields wrapped under OrderDetails, but the unwrapped params are
        // what gets logged.
        outerParams.put("OrderDetails", params)

        API.createPostRequest(context, "islrest/rest/CustomerOrderRestService/relocationOrder", outerParams).getAsJSONObject(object: JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                API.sendToLoggly(context, params, response, "islrest/rest/CustomerOrderRestService/relocationOrder")
                if (API.callIsSuccesful(response)) {
                    // The order number is read from result.order_no; a missing key throws
                    // JSONException instead of reaching a callback.
                    listener.onSuccessSubmitRelocation(response.getJSONObject("result").getString("order_no"))
                } else {
                    listener.onFailed(response)
                }
            }

            override fun onError(anError: ANError) {
                API.sendToLoggly(context, params, null, "islrest/rest/CustomerOrderRestService/relocationOrder", anError.errorCode.toString(), anError)
                // Submit transport errors go to onSubmitRelocationError, not the onResponseError
                // used by syncDetail, so the screen can tell the two requests apart.
                listener.onSubmitRelocationError(anError)
            }
        })

    }

    /**
     * Callbacks the hosting context implements. onFailed is shared by both requests for
     * non-successful server responses.
     */
    interface View {
        fun onSuccess(relocationDetail: RelocationDetail)
        fun onSuccessSubmitRelocation(orderNumber: String)
        fun onFailed(response: JSONObject)
        fun onResponseError(anError: ANError)
        fun onSubmitRelocationError(anError: ANError)
    }
}
