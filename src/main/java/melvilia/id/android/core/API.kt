package melvilia.id.android.core

import android.content.Context
import android.widget.Toast

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import java.util.Date
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Requests to the API gateway and the package, Melvilia and payment servers, and the handling
 * every caller shares: the success check, error messages and the remote call log. Each request
 * carries "Authorization: Bearer <token>" once a session token is stored.
 */
object API {
    /** Seconds a request may take to connect, send or answer, unless the caller gives its own. */
    internal const val DEFAULT_TIMEOUT = 30L

    private const val UNHANDLED_ERROR_MESSAGE = "Terjadi kesalahan. Silakan coba lagi."

    fun createPostRequest(context: Context, path: String, body: JSONObject, timeout: Long = DEFAULT_TIMEOUT): ANRequest<*> {
        return postRequest(Server.API_URL + path, body, timeout, bearer(context))
    }

    /** params become the query string; null sends none. */
    fun createGetRequest(context: Context, path: String, params: JSONObject?): ANRequest<*> {
        return getRequest(Server.API_URL + path, params, bearer(context))
    }

    fun createGetPackages(context: Context, path: String, params: JSONObject): ANRequest<*> {
        return getRequest(Server.PACKAGES_URL + path, params, bearer(context))
    }

    fun createMelviliaPostRequest(context: Context, path: String, body: JSONObject): ANRequest<*> {
        return postRequest(Server.MELVILIA_URL + path, body, DEFAULT_TIMEOUT, bearer(context))
    }

    fun createPaymentRequest(context: Context, path: String, body: JSONObject): ANRequest<*> {
        return postRequest(Server.PAYMENT_URL + path, body, DEFAULT_TIMEOUT, bearer(context))
    }

    /**
     * The servers answer {"success": true, ...} when a call worked and {"success": false, ...}
     * (often with "code" and "message") when it did not. A missing answer or a missing "success"
     * counts as a failure.
     */
    fun callIsSuccesful(response: JSONObject?): Boolean {
        return response != null && response.optBoolean("success", false)
    }

    /**
     * Tells the user why a request got no usable answer: no connection (code 0), or the
     * server's own message from the error body, or the HTTP status.
     */
    fun handleErrorResponse(context: Context, error: ANError) {
        val message = if (error.errorCode == 0) {
            "Tidak dapat terhubung ke server. Periksa koneksi internet " + Session.getPersonification(context) + " lalu coba lagi."
        } else {
            messageOf(error.errorBody) ?: ("Terjadi kesalahan pada server (" + error.errorCode + "). Silakan coba lagi.")
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /** Shows the "message" of a failed answer in a dialog, or a general message when it has none. */
    fun handleMelviliaError(context: Context, response: JSONObject?) {
        val message = response?.let { messageOf(it) } ?: UNHANDLED_ERROR_MESSAGE
        Alert.dialog(context, message)
    }

    /**
     * Posts a record of one call to the logging server: the path or URL called, the request
     * body, the answer (object or array) or the error, with the account and environment. The
     * logging server's answer and failures are ignored.
     */
    fun sendToLoggly(
        context: Context,
        payload: JSONObject,
        response: JSONObject? = null,
        url: String,
        errorCode: String? = null,
        anError: ANError? = null,
        responseArray: JSONArray? = null
    ) {
        val record = JSONObject()
        record.put("url", url)
        record.put("payload", payload)
        record.put("response", response ?: responseArray ?: JSONObject.NULL)
        record.put("errorCode", errorCode ?: JSONObject.NULL)
        record.put("errorBody", anError?.errorBody ?: JSONObject.NULL)
        record.put("errorMessage", anError?.message ?: JSONObject.NULL)
        record.put("accountNumber", Preferences(context).getString("accountNumber"))
        record.put("environment", Server.serverType.name)
        record.put("platform", "android")
        record.put("time", DateUtils.toDefaultDisplayString(Date(), "yyyy-MM-dd HH:mm:ss"))

        postRequest(Server.LOGGLY_URL, record, DEFAULT_TIMEOUT, null)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(answer: JSONObject?) {
                }

                override fun onError(error: ANError?) {
                }
            })
    }

    /** A JSON POST to url, with a Bearer header when authorization is given. */
    internal fun postRequest(url: String, body: JSONObject, timeout: Long, authorization: String?): ANRequest<*> {
        val builder = AndroidNetworking.post(url)
            .addJSONObjectBody(body)
            .setTimeout(timeout, TimeUnit.SECONDS)
        if (authorization != null) {
            builder.addHeaders("Authorization", authorization)
        }
        return builder.build()
    }

    /** A GET to url with each param as a query parameter (JSON nulls are left out). */
    internal fun getRequest(url: String, params: JSONObject?, authorization: String?): ANRequest<*> {
        val builder = AndroidNetworking.get(url)
            .setTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
        if (params != null) {
            for (key in params.keys()) {
                if (!params.isNull(key)) {
                    builder.addQueryParameter(key, params.get(key).toString())
                }
            }
        }
        if (authorization != null) {
            builder.addHeaders("Authorization", authorization)
        }
        return builder.build()
    }

    private fun bearer(context: Context): String? {
        val token = Preferences(context).getString("token")
        return if (token.isNotEmpty()) "Bearer $token" else null
    }

    private fun messageOf(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) {
            return null
        }
        return try {
            messageOf(JSONObject(errorBody))
        } catch (e: Exception) {
            null
        }
    }

    private fun messageOf(response: JSONObject): String? {
        val message = response.optString("message")
        return if (message.isBlank() || message == "null") null else message
    }
}
