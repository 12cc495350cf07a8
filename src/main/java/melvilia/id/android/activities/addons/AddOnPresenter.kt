/*
 * Sends three POST requests for add-on data and reports every outcome to the hosting screen
 * through the View callbacks. sync fetches the add-ons the current service instance can subscribe
 * to and stores them in Realm. confirmAddOn submits an order for one product, and syncCostDetails
 * fetches and stores the cost breakdown for one add-on. Each call builds a JSONObject from Session
 * values and passes the request and response to API.sendToLoggly. A response that
 * API.callIsSuccesful accepts leads to a success callback, a rejected one to
 * API.handleMelviliaError plus onFailed, and a transport error to onSyncFailure.
 */
package melvilia.id.android.activities.addons

import android.content.Context

import melvilia.id.android.core.API
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.Sync
import melvilia.id.android.models.AddOn

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import io.realm.Realm

import java.util.Date

import org.json.JSONObject

class AddOnPresenter(val context: Context) {

    /**
     * The context must also implement View, or the as cast throws ClassCastException when the
     * presenter is constructed, so the presenter has to be built from the screen that receives its
     * callbacks.
     */
    val view: View = context as View

    /**
     * All three requests share onFailed and onSyncFailure, so an implementation can't tell from
     * those callbacks alone which call failed.
     */
    interface View {
        fun onSuccessfulSync()
        fun onSyncFailure(error: ANError)
        fun onSuccessSubmitOrder(orderNumber: String)
        fun onFailed()
        fun onSunccessGetDetailCost()
    }

    fun sync() {
        val json = JSONObject()
        json.put("serviceInstanceNumber", Session.getServiceInstanceNumber(Preferences(context)))
        json.put("tenantId", 1)
        json.put("isLOBFilter",  "Y")
        json.put("isZoneFilter", "Y")

        API.createPostRequest(context, "islrest/rest/CustomerPackageOperationRestService/getAddontobeSubscribed", json)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    API.sendToLoggly(context, json, response, "islrest/rest/CustomerPackageOperationRestService/getAddontobeSubscribed")

                    if (API.callIsSuccesful(response)) {
                        // The sync time for the addons key is recorded before the response array
                        // is parsed into Realm.
                        Sync.setSyncTime(context, "addons")

                        val realm = Realm.getDefaultInstance()
                        // executeTransaction commits the AddOn rows written by fromJSONArray in
                        // one write and returns only after that, so onSuccessfulSync fires once
                        // the stored list is readable.
                        realm.executeTransaction {
                            val result = response.getJSONArray("responseObject")
                            AddOn.fromJSONArray(realm, result)
                        }
                        view.onSuccessfulSync()
                    } else {
                        API.handleMelviliaError(context, response)
                        view.onFailed()
                    }
                }

                override fun onError(anError: ANError) {
                    API.sendToLoggly(context, json, null, "islrest/rest/CustomerPackageOperationRestService/getAddontobeSubscribed", anError.errorCode.toString(), anError)
                    view.onSyncFailure(anError)
                }
            })
    }

    /**
     * When installationDate is left null, no start_date key is sent; otherwise the date is
     * formatted with the pattern yyyy-MM-dd.
     */
    fun confirmAddOn(productId: String, installationDate: Date? = null) {

        val json = JSONObject()
        val params = JSONObject()
        val preferences = Preferences(context)

        val user = Session.getAccountNumber(preferences)
        params.put("customeraccnumber", user)
        params.put("addon_order_type", "add")
        params.put("addon_order_subtype", "add")
        params.put("addon_service_type", "Prepaid")
        params.put("serviceinstanceaddon", Session.getServiceInstanceNumber(preferences))
        params.put("lob_details", Session.getUserType(context).value)
        params.put("productName1", productId)
        json.put("AddonDetails", params)

        // params is already nested under AddonDetails, but org.json keeps the object itself rather
        // than a copy, so this later start_date still reaches the request body.
        installationDate?.let { date ->
            params.put("start_date", DateUtils.toDisplayString(date, "yyyy-MM-dd"))
        }

        API.createPostRequest(context, "islrest/rest/CustomerPackageOperationRestService/createAddon",json).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                API.sendToLoggly(context, json, response, "islrest/rest/CustomerPackageOperationRestService/createAddon")

                if (API.callIsSuccesful(response)) {
                    // A successful reply must carry result.order_no; getJSONObject and getString
                    // throw JSONException if either key is absent.
                    val orderNumber = response.getJSONObject("result").getString("order_no")
                    view.onSuccessSubmitOrder(orderNumber)
                } else {
                    API.handleMelviliaError(context, response)
                    view.onFailed()
                }
            }

            override fun onError(anError: ANError) {
                API.sendToLoggly(context, json, null, "islrest/rest/CustomerPackageOperationRestService/createAddon",  anError.errorCode.toString(), anError)
                view.onSyncFailure(anError)
            }
        })
    }

    /**
     * Only the id and productName of addon are sent, and the currency is fixed to IDR; the
     * returned result object is saved back onto the same addon inside a Realm transaction.
     */
    fun syncCostDetails(addon: AddOn) {
        val json = JSONObject()
        val element = JSONObject()

        element.put("packageid", addon.id)
        element.put("packageName", addon.productName)
        element.put("sianum", Session.getServiceInstanceNumber(Preferences(context)))
        element.put("type", "addon")
        element.put("currencyName", "IDR")

        json.put("elementDetails", element)

        API.createPostRequest(
            context,
            "islrest/rest/CustomerOrderRestService/getSiPackageCost",
            json
        ).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                API.sendToLoggly(context, json, response, "islrest/rest/CustomerOrderRestService/getSiPackageCost")

                if (API.callIsSuccesful(response)) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        addon.saveCostDetails(response.getJSONObject("result"))
                    }
                    view.onSunccessGetDetailCost()
                } else {
                    API.handleMelviliaError(context, response)
                    view.onFailed()
                }
            }

            override fun onError(anError: ANError) {
                API.sendToLoggly(context, json, null, "islrest/rest/CustomerOrderRestService/getSiPackageCost", anError.errorCode.toString(), anError)
                view.onSyncFailure(anError)
            }
        })
    }
}
