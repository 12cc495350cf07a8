/*
 * Drives the payment method screen by keeping a Realm cache of payment types and their methods and
 * by starting third-party payments. syncPaymentMethods fetches the list from the server and
 * replaces the cache. It then calls populateData, which flattens the cache into header and item
 * rows for listener.onSuccess. pay posts a payment request: GOPAY continues through the Midtrans
 * SDK, and other methods return a redirect URL. Every outcome is reported through the
 * PaymentMethodListener that the context must implement.
 */
package melvilia.id.android.activities.payments

import android.content.Context

import melvilia.id.android.adapters.PaymentMethodAdapter
import melvilia.id.android.core.Alert
import melvilia.id.android.core.API
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.models.PaymentMethod
import melvilia.id.android.models.PaymentType

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.midtrans.sdk.corekit.callback.TransactionCallback
import com.midtrans.sdk.corekit.core.MidtransSDK
import com.midtrans.sdk.corekit.models.TransactionResponse

import io.realm.Realm

import org.json.JSONObject

class PaymentMethodPresenter(val context: Context) {
    /**
     * The cast runs at construction, so a context that does not implement PaymentMethodListener
     * throws a ClassCastException right away.
     */
    val listener: PaymentMethodListener = context as PaymentMethodListener

    /**
     * For each payment type, one HEADER row is followed by one ITEM row per method. For example,
     * types with 2 and 1 methods give 5 rows: H, I, I, H, I, in Realm's findAll order.
     */
    fun populateData() {
        val items = ArrayList<PaymentMethodAdapter.Item>()
        val paymentTypes = Realm.getDefaultInstance().where(PaymentType::class.java).findAll()

        for (paymentType in paymentTypes) {
            items.add(PaymentMethodAdapter.Item(paymentType, null, PaymentMethodAdapter.Type.HEADER.value))

            // The non-null assertion throws if a stored PaymentType has a null paymentMethods
            // list.
            for (paymentMethod in paymentType.paymentMethods!!) {
                items.add(PaymentMethodAdapter.Item(paymentType, paymentMethod, PaymentMethodAdapter.Type.ITEM.value))
            }
        }

        listener.onSuccess(items)
    }

    /**
     * orderAmount is a nullable Double, so it goes through put(String, Object), and org.json drops
     * the "amount" key when the value is null.
     */
    fun syncPaymentMethods(isDirectDebit: Boolean = false, orderAmount: Double? = 0.0) {
        val json = JSONObject()
        if (isDirectDebit) {
            json.put("direct_debit_only", "Y")
        } else {
            json.put("direct_debit_only", "N")
        }
        json.put("amount", orderAmount)
        // The session user type's value is sent in lower case.
        json.put("service_type", Session.getUserType(context).value.toLowerCase())

        API.createPaymentRequest(context, "payment-method", json)
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // The request and response are logged to Loggly before the result is
                        // checked, so server-side failures are logged as well.
                        API.sendToLoggly(context, json, response, "payment-method")

                        if (API.callIsSuccesful(response)) {
                            val realm = Realm.getDefaultInstance()
                            // Both tables are cleared and rebuilt from "data" in one transaction,
                            // so readers never see a half-replaced cache. Entries the server no
                            // longer returns disappear.
                            realm.executeTransaction {
                                realm.where(PaymentType::class.java).findAll().deleteAllFromRealm()
                                realm.where(PaymentMethod::class.java).findAll().deleteAllFromRealm()
                                PaymentType.fromJSONArray(realm, response.getJSONArray("data"))
                            }

                            // The UI gets the fresh list the same way it would from the cache
                            // alone, through populateData and onSuccess.
                            populateData()
                        } else {
                            // A failure reported by the server goes to onFailed, while network or
                            // transport errors arrive in onError below.
                            listener.onFailed(response)
                        }
                    }

                    override fun onError(anError: ANError) {
                        API.sendToLoggly(context, json, null, "payment-method", anError.errorCode.toString(), anError)
                        listener.onError(anError)
                    }
                })
    }

    fun pay(paymentMethod: String, orderType: String, orderID: String? = "") {
        val json = JSONObject()
        json.put("billing_account", Session.getBillingAccountNumber(Preferences(context)))
        json.put("payment_method", paymentMethod)
        json.put("order_type_request", orderType)

        // Both the default "" and null leave order_id out of the request.
        if (!orderID.isNullOrEmpty()) {
            json.put("order_id", orderID)
        }

        API.createPaymentRequest(context, "payment-method/3rdparty", json)
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        API.sendToLoggly(context, json, response, "payment-method/3rdparty")

                        if (API.callIsSuccesful(response)) {
                            // For GOPAY the server returns a token for Midtrans, and success
                            // reports true with the SDK's deeplink URL.
                            if (paymentMethod == "GOPAY") {
                                MidtransSDK.getInstance().paymentUsingGoPay(response.getString("token"), object : TransactionCallback {
                                    override fun onSuccess(response: TransactionResponse) {
                                        listener.onSuccessPayment(true, response.deeplinkUrl)
                                    }

                                    override fun onFailure(response: TransactionResponse?, reason: String) {
                                        // Both SDK failure paths show a dialog and then call
                                        // onGopayError, which does nothing unless the listener
                                        // overrides it.
                                        Alert.dialog(context, reason)
                                        listener.onGopayError()
                                    }

                                    override fun onError(error: Throwable) {
                                        Alert.dialog(context, error.message!!)
                                        listener.onGopayError()
                                    }

                                })
                            } else {
                                // Other methods report false together with the server's
                                // redirect_url.
                                listener.onSuccessPayment(false, response.getString("redirect_url"))
                            }
                        } else {
                            // A "404" code is reported as a success with no redirect URL rather
                            // than as a failure.
                            if (response.getString("code") == "404") {
                                listener.onSuccessPayment(false, null)
                            } else {
                                val code = response.getString("code")
                                // Prefix match: "-601" goes to onUnhandledPaymentMethod, while
                                // "-50" goes to onFailed.
                                if (code.startsWith("-60")) {
                                    listener.onUnhandledPaymentMethod()
                                } else {
                                    listener.onFailed(response)
                                }
                            }
                        }
                    }

                    override fun onError(anError: ANError) {
                        API.sendToLoggly(context, json, null, "payment-method/3rdparty", anError.errorCode.toString(), anError)
                        listener.onError(anError)
                    }
                })
    }

    interface PaymentMethodListener {
        fun onSuccess(items: ArrayList<PaymentMethodAdapter.Item>)
        /**
         * With the defaults, a caller that passes nothing reports a GOPAY-style result with no
         * URL.
         */
        fun onSuccessPayment(isGojekResponse: Boolean = true, redirectUrl: String? = null)
        /**
         * The empty default body lets implementers skip GOPAY error handling.
         */
        fun onGopayError() {}
        fun onFailed(response: JSONObject)
        fun onError(anError: ANError)
        fun onUnhandledPaymentMethod()
    }

    enum class OrderType(val value: String) {
        MONTHLY("monthly"),
        MULTIPLE("multiple")
    }
}
