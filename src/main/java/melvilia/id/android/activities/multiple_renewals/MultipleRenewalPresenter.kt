/*
 * Talks to the backend for one renewal bill in two calls. sync posts an inquiry with the billing
 * account and period, then stores the response's transaction_details on the bill. submit posts an
 * order built from the bill's amount fields and reports the returned order id. The Context passed
 * in must also implement the nested View interface, which receives every outcome. Each request,
 * with its response or error, is logged through API.sendToLoggly before the view is notified.
 */
package melvilia.id.android.activities.multiple_renewals

import android.content.Context
import melvilia.id.android.core.API
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.models.MultipleRenewalBill
import melvilia.id.android.models.ServiceInstance
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import io.realm.Realm
import org.json.JSONException
import org.json.JSONObject

class MultipleRenewalPresenter(
    val context: Context
) {
    /**
     * This cast throws ClassCastException at construction if the context does not implement View.
     */
    val view = context as View
    /**
     * onFailed receives responses that API.callIsSuccesful rejects. onSyncFailure receives network
     * errors from either call. onSuccessfulSync fires after the details are stored, and
     * onSuccessfulSubmitOrder carries the order_id.
     */
    interface View {
        fun onFailed(response: JSONObject)
        fun onSuccessfulSync()
        fun onSyncFailure(error: ANError)
        fun onSuccessfulSubmitOrder(orderNumber: String)
    }
    
    /**
     * For a bill with period 6, the body holds quantity 6 and the session's billing account
     * number.
     */
    fun sync(multipleRenewalBill: MultipleRenewalBill) {
        val path = "islrest/rest/CustomerOperationRestService/doInquiry"
        val body = JSONObject().apply {
            put("billingaccount_id", Session.getBillingAccountNumber(Preferences(context)))
            put("quantity", multipleRenewalBill.period)
        }

        API.createPostRequest(context, path, body)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    API.sendToLoggly(context, body, response, path)
                    // The cost details are written to the bill inside a Realm transaction before
                    // onSuccessfulSync fires, so the view can read them. getJSONObject throws
                    // JSONException if transaction_details is absent.
                    if (API.callIsSuccesful(response)) {
                        val realm = Realm.getDefaultInstance()
                        realm.executeTransaction(object : Realm.Transaction {
                            override fun execute(internalRealm: Realm) {
                                val jsonObject = response.getJSONObject("transaction_details")
                                MultipleRenewalBill.updateDetailCost(realm, multipleRenewalBill, jsonObject)
                            }
                        })
                        view.onSuccessfulSync()
                    } else {
                        view.onFailed(response)
                    }
                }

                override fun onError(anError: ANError) {
                    API.sendToLoggly(context, body, null, path, anError.errorCode.toString(), anError)
                    view.onSyncFailure(anError)
                }
            })
    }

    /**
     * JSONObject.put can throw JSONException, and the annotation exposes that to Java callers.
     */
    @Throws(JSONException::class)
    fun submit(multipleRenewalBill: MultipleRenewalBill) {
        val path = "orderRenewal"
        val body = JSONObject().apply {
            val preferences = Preferences(context)
            // These amounts are whatever the bill holds when submit runs, so they reflect
            // updateDetailCost only if sync completed first.
            put("amount_total", multipleRenewalBill.grandTotal)
            put("wht_flag", "No")
            put("email", preferences.getString("email"))
            put("subtotal", multipleRenewalBill.subtotal)
            put("qty", multipleRenewalBill.period)
            put("billing_account", Session.getBillingAccountNumber(preferences))
            put("vat_amout", multipleRenewalBill.vatAmount)
            put("tax_group", multipleRenewalBill.taxGroup)
            put("customer_name", Session.getFirstName(preferences))
            put("taxes", multipleRenewalBill.tax)
            // Uses the same user-type check as the back icon colour: METRONET users are sent as
            // "MELVILIA METRONET", everyone else as "MELVILIA HOME".
            if (Session.getUserType(context) == ServiceInstance.lineBusinessType.METRONET) {
                put("customer_type", "MELVILIA METRONET")
            } else {
                put("customer_type", "MELVILIA HOME")
            }
        }

        // Unlike sync, this call goes through createMelviliaPostRequest.
        API.createMelviliaPostRequest(context, path, body)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    API.sendToLoggly(context, body, response, path)
                    if (API.callIsSuccesful(response)) {
                        // getString throws JSONException when a successful response lacks
                        // order_id.
                        val orderID = response.getString("order_id")
                        view.onSuccessfulSubmitOrder(orderID)
                    } else {
                        view.onFailed(response)
                    }
                }

                // Network failures land in onSyncFailure, just as in sync, so that callback alone
                // does not tell the view which call failed.
                override fun onError(anError: ANError) {
                    API.sendToLoggly(context, body, null, path, anError.errorCode.toString(), anError)
                    view.onSyncFailure(anError)
                }

            })
    }
}
