package melvilia.id.android.core

import android.content.Context

import com.androidnetworking.common.ANRequest

import org.json.JSONObject

/**
 * Requests to the Stamps server (orders, bills, banners, OTP and FCM keys). It is authorized by
 * the session "token" that callers put in the request body, so no header is added.
 */
object StampsAPI {
    @Suppress("UNUSED_PARAMETER")
    fun createPostRequest(context: Context, path: String, body: JSONObject, timeout: Long = API.DEFAULT_TIMEOUT): ANRequest<*> {
        return API.postRequest(Server.STAMPS_URL + path, body, timeout, null)
    }

    /** params become the query string. */
    @Suppress("UNUSED_PARAMETER")
    fun createGetRequest(context: Context, path: String, params: JSONObject): ANRequest<*> {
        return API.getRequest(Server.STAMPS_URL + path, params, null)
    }
}
