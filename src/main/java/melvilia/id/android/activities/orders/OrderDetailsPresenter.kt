/*
 * Runs the network calls behind an order screen: cancelling an order, cancelling its renewal,
 * pulling the order list and fetching an engineer's details. Each call logs its request and
 * outcome through API.sendToLoggly, then reports to the View that the hosting Context must
 * implement. The two cancel calls report onSuccess, while the two sync calls first write the reply
 * into Realm and then report onSuccessSync. A reply the server marks unsuccessful gives onFailed,
 * and a transport error gives onNetworkError.
 */
package melvilia.id.android.activities.orders

import android.content.Context

import melvilia.id.android.core.API
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.StampsAPI
import melvilia.id.android.models.Engineer
import melvilia.id.android.models.Order

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener

import io.realm.Realm

import org.json.JSONArray
import org.json.JSONObject

class OrderDetailsPresenter(val context: Context) {

    interface View {

        fun onNetworkError(error: ANError)
        fun onSuccessSync()
        fun onFailed()
        fun onSuccess()
    }

    /**
     * The context is cast to View once, at construction, so a Context that does not implement View
     * fails here with a ClassCastException.
     */
    val view: View = context as View

    /**
     * Posts the order number, sent both as order_no and as invoice_no, together with the type code
     * taken from DetailType.
     */
    fun cancel(order: Order) {
        val params = JSONObject()

        val orderDetails = JSONObject()
        orderDetails.put("order_no", order.number)
        orderDetails.put("invoice_no", order.number)
        // detailType is used as a position in DetailType.values(), so 0 sends the first constant's
        // value, and a value outside the enum's range throws before any request is made.
        orderDetails.put("order_type", Order.DetailType.values()[order.detailType].value)

        params.put("OrderDetails", orderDetails)

        API.createPostRequest(context, "islrest/rest/CustomerOrderRestService/cancelOrder", params)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {

                    API.sendToLoggly(context, params, response, "islrest/rest/CustomerOrderRestService/cancelOrder", null, null, null)

                    if (API.callIsSuccesful(response)) {

                        view.onSuccess()

                    } else {

                        // Server-side error handling runs before the view hears of the failure.
                        API.handleMelviliaError(context, response)
                        view .onFailed()

                    }
                }

                override fun onError(anError: ANError) {

                    API.sendToLoggly(context, params, null, "islrest/rest/CustomerOrderRestService/cancelOrder", anError.errorCode.toString(), anError, null)
                    view.onNetworkError(anError)
                }
            })

    }

    /**
     * Posts the session token and billing account number, reads an array of orders and stores it
     * in Realm before telling the view.
     */
    fun sync() {

        val params = JSONObject()
        val preferences = Preferences(context)
        params.put("token", Session.getToken(preferences))
        params.put("billing_account_number", Session.getBillingAccountNumber(preferences))

        // the session token is kept out of the logs
        val loggedParams = JSONObject(params.toString())
        // Removing the token from the parsed copy leaves params, which the request sends, still
        // holding it.
        loggedParams.remove("token")

        StampsAPI.createPostRequest(context, "orders/", params, 60L).getAsJSONArray(object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray) {

                API.sendToLoggly(context, loggedParams, null, "orders/", null, null, response)

                val realm = Realm.getDefaultInstance()
                // All orders in the reply are written in one transaction, so if parsing throws,
                // Realm cancels the whole write and the view is not told of success.
                realm.executeTransaction {
                    Order.fromJSONArray(realm, response)
                }
                view.onSuccessSync()

            }

            override fun onError(anError: ANError) {

                API.sendToLoggly(context, loggedParams, null, "orders/", anError.errorCode.toString(), anError, null)
                view.onNetworkError(anError)
            }

        })

    }

    /**
     * Asks for the engineer on an order, keyed by the order number sent as order_id.
     */
    fun syncEngineerDetail(order: Order) {
        val parameters = JSONObject()
        parameters.put("order_id", order.number)

        API.createPostRequest(context, "engineer_detail", parameters).getAsJSONObject(object : JSONObjectRequestListener {

            override fun onResponse(response: JSONObject) {

                API.sendToLoggly(context, parameters, response, "engineer_detail", null, null, null)

                // A successful reply stores the engineer and redraws the view, which may have drawn
                // the order before the engineer arrived.
                if (API.callIsSuccesful(response)) {
                    val realm = Realm.getDefaultInstance()
                    realm.executeTransaction {
                        // The engineer is read from the reply's "data" object; getJSONObject
                        // throws if that key is missing.
                        Engineer.fromJSON(realm, response.getJSONObject("data"))
                    }
                    view.onSuccessSync()
                } else {
                    view.onFailed()
                }
            }

            override fun onError(anError: ANError) {

                API.sendToLoggly(context, parameters, null, "engineer_detail", anError.errorCode.toString(), anError, null)
                view.onNetworkError(anError)
            }
        })
    }

    /**
     * Unlike cancel, this call goes through createMelviliaPostRequest and sends only order_id.
     */
    fun cancelMultipleRenewal(order: Order) {
        val parameters = JSONObject()
        parameters.put("order_id", order.number)

        API.createMelviliaPostRequest(context, "cancelOrderRenewal", parameters)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    API.sendToLoggly(context, parameters, response, "cancelOrderRenewal", null, null, null)
                    if (API.callIsSuccesful(response)) {
                        view.onSuccess()
                    }else {
                        // Here the view hears of the failure before the server-side error handling
                        // runs.
                        view.onFailed()
                        API.handleMelviliaError(context, response)
                    }

                }

                override fun onError(anError: ANError) {
                    API.sendToLoggly(context, parameters, null, "cancelOrderRenewal", anError.errorCode.toString(), anError, null)
                    view.onNetworkError(anError)

                }

            })
    }
}
