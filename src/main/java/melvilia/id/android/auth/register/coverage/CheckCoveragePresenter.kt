/*
 * Sends the chosen coordinates to the registration package endpoint and reports the outcome
 * through one of three Listener callbacks. A successful body goes to onSuccess. A body reporting
 * failure is passed to the server-error handler and then to onFailed. A request error with
 * status_code 404001 calls onNotCoverageArea, and any other error calls onFailed and then the
 * error-response handler.
 */
package melvilia.id.android.auth.register.coverage

import android.content.Context

import melvilia.id.android.core.API

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import org.json.JSONObject

class CheckCoveragePresenter(val context: Context) {

    interface Listener {
        fun onSuccess(response : JSONObject)
        fun onNotCoverageArea()
        fun onFailed()
    }

    /**
     * The cast runs at construction and throws unless the context implements Listener.
     */
    val listener = context as Listener

    fun getPackages(latitude : Double, longitude : Double) {
        val params = JSONObject()
        params.put("lang", "id")
        params.put("lat", latitude)
        params.put("lon", longitude)
        API.createGetPackages(context, "registration", params).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                if (API.callIsSuccesful(response)) {
                    listener.onSuccess(response)
                } else {
                    API.handleMelviliaError(context, response)
                    listener.onFailed()
                }
            }

            override fun onError(anError: ANError?) {
                // A body that is not JSON or has no status code (e.g. no connection) gives "".
                val statusCode = try {
                    JSONObject(anError!!.errorBody).optString("status_code")
                } catch (e: Exception) {
                    ""
                }
                // Only this code counts as outside coverage; any other code, or an empty one, is
                // handled as a plain failure.
                if (statusCode == "404001") {
                    listener.onNotCoverageArea()
                } else {
                    listener.onFailed()
                    API.handleErrorResponse(context, anError!!)
                }
            }
        })
    }
}
