/*
 * Runs the three network calls behind changing a service package and reports each result to a
 * View. Every request body carries the service instance number read from the session. sync fetches
 * the list of plans and stores them through PackageForChange.fromJSONArray, syncCostDetails
 * fetches the cost of one chosen package and writes it onto that package, and confirmChangePackage
 * submits the change and returns an order number. Each callback passes the request body and the
 * response or error to API.sendToLoggly before notifying the view, and every network error goes to
 * onSyncFailure.
 */
package melvilia.id.android.activities.change_packages

import android.content.Context

import melvilia.id.android.core.API
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.Sync
import melvilia.id.android.models.PackageForChange

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import io.realm.Realm

import org.json.JSONObject

class ChangePackagePresenter(val context: Context) {

    interface View {
        fun onSuccessfulSync()
        fun onFailedForChangePackage(response: JSONObject? = null)
        fun onSyncFailure(error: ANError)
        fun onSunccessGetDetailCost()
        fun onSuccessSubmitOrder(orderNumber: String)
    }

    /**
     * The cast runs at construction and throws if the context does not implement View, so the
     * presenter has to be built with the hosting screen itself.
     */
    val view: ChangePackagePresenter.View = context as ChangePackagePresenter.View

    fun sync() {
        val preferences = Preferences(context)
        val body = JSONObject()
        body.put("serviceInstanceNumber", Session.getServiceInstanceNumber(preferences) )
        body.put("isLOBFilter", "Y" )
        body.put("isZoneFilter", "Y" )

        API.createPostRequest(context, "islrest/rest/CustomerPackageOperationRestService/getBasicPlan", body)
            .getAsJSONObject(object: JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    // The sync time is recorded as soon as any response arrives, before its
                    // content is checked, so a response without plans still updates the
                    // "change-packages" timestamp.
                    Sync.setSyncTime(context, "change-packages")
                    val realm    = Realm.getDefaultInstance()
                    val endpoint = "islrest/rest/CustomerPackageOperationRestService/getBasicPlan"
                    API.sendToLoggly(context, body, response, endpoint)

                    // Both checks are needed: a missing key or a JSON null would make getJSONArray
                    // throw instead of reaching the failure branch.
                    if (response.has("responseObject") && !response.isNull("responseObject")) {
                        // The write is committed before the view is notified, so onSuccessfulSync
                        // can rely on the stored plans being there.
                        realm.executeTransaction {
                            PackageForChange.fromJSONArray(realm, response.getJSONArray("responseObject"))
                        }

                        view.onSuccessfulSync()
                    } else {
                        // Passes the whole response so the view can read whatever the server sent
                        // back in place of the plan list.
                        view.onFailedForChangePackage(response)
                    }
                }

                override fun onError(error: ANError) {
                    val endpoint = "islrest/rest/CustomerPackageOperationRestService/getBasicPlan"
                    API.sendToLoggly(context, body, null, endpoint, "${error.errorCode}", error)

                    view.onSyncFailure(error)
                }
            })
    }

    fun syncCostDetails(packageForChange: PackageForChange) {
        val preferences = Preferences(context)
        val body = JSONObject()
        val endpoint = "islrest/rest/CustomerOrderRestService/getSiPackageCost"

        // The package fields are nested under "elementDetails", and the currency is always sent as
        // IDR.
        body.put("elementDetails", JSONObject().also {
            it.put("packageid", packageForChange.id)
            it.put("packageName", packageForChange.name)
            it.put("sianum", Session.getServiceInstanceNumber(preferences))
            it.put("type", "ChangePlan")
            it.put("currencyName", "IDR")
        })

        API.createPostRequest(context, endpoint, body).getAsJSONObject(object: JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                API.sendToLoggly(context, body, response, endpoint)

                // The "result" object is read only after API.callIsSuccesful accepts the response.
                if (API.callIsSuccesful(response)) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        // The cost is written onto the same object the caller passed in, inside a
                        // transaction, so after onSunccessGetDetailCost the caller reads the cost
                        // from that object.
                        packageForChange.saveCostDetails(response.getJSONObject("result"))
                    }

                    view.onSunccessGetDetailCost()
                } else {
                    API.handleMelviliaError(context, response)
                    // Unlike sync(), no response is passed here, since handleMelviliaError has
                    // already been given it.
                    view.onFailedForChangePackage()
                }
            }

            override fun onError(error: ANError) {
                API.sendToLoggly(context, body, null, endpoint, "${error.errorCode}", error)

                view.onSyncFailure(error)
            }
        })
    }

    /**
     * Submits the change for the given product id and stores nothing locally; the view only
     * receives the order number.
     */
    fun confirmChangePackage(productId: String) {
        val endpoint = "islrest/rest/CustomerPackageOperationRestService/changeServicePlanFromcwsc"
        val preferences = Preferences(context)
        val payload = JSONObject()

        payload.put("elementDetails", JSONObject().also {
            it.put("ServiceInstanceAccountNumber", Session.getServiceInstanceNumber(preferences))
            it.put("type", "ChangePlan")
            it.put("package", productId)
            it.put("remarks", "ChargeServicePlan - Via APIS")
        })

        API.createPostRequest(context, endpoint, payload).getAsJSONObject(object: JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                API.sendToLoggly(context, payload, response, endpoint)

                if (API.callIsSuccesful(response)) {
                    // A successful response is expected to hold result.order_no, and the org.json
                    // getters throw if either key is absent.
                    view.onSuccessSubmitOrder(response.getJSONObject("result").getString("order_no"))

                } else {
                    API.handleMelviliaError(context, response)
                    view.onFailedForChangePackage()
                }
            }

            override fun onError(error: ANError) {
                API.sendToLoggly(context, payload, null, endpoint, "${error.errorCode}", error)

                view.onSyncFailure(error)
            }
        })
    }
}
