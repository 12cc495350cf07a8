package melvilia.id.android.core

import android.content.Context

import com.androidnetworking.common.ANRequest

import org.json.JSONObject

/** Requests to the loyalty server (rewards, redemptions, memberships). */
object CRMAPI {
    @Suppress("UNUSED_PARAMETER")
    fun createPostRequest(context: Context, path: String, body: JSONObject): ANRequest<*> {
        return API.postRequest(Server.CRM_URL + path, body, API.DEFAULT_TIMEOUT, null)
    }

    /**
     * params become the query string. activeOnly adds "active=true", asking only for entries that
     * are currently on offer (the rewards list uses it).
     */
    @Suppress("UNUSED_PARAMETER")
    fun createGetRequest(context: Context, path: String, params: JSONObject, activeOnly: Boolean = false): ANRequest<*> {
        val query = JSONObject(params.toString())
        if (activeOnly) {
            query.put("active", true)
        }
        return API.getRequest(Server.CRM_URL + path, query, null)
    }
}
