/*
 * Sends the typed address as query_address in a GET request to coverage_area and reports the
 * outcome to the listener. An empty data array becomes noCaverageArea, any other response is
 * parsed into Area items for onSuccess, and request errors go to API.handleErrorResponse before
 * onFailed.
 */
package melvilia.id.android.auth.register.areas

import android.content.Context

import melvilia.id.android.adapters.AreaAdapter.Area
import melvilia.id.android.core.API

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import org.json.JSONArray
import org.json.JSONObject

class AreaSelectionPresenter(val context: Context) {
    /**
     * The context must implement SelectAreaListener; otherwise this cast throws when the presenter
     * is constructed.
     */
    val listener = context as SelectAreaListener

    interface SelectAreaListener {
        fun onSuccess(areas: ArrayList<Area>)
        fun onFailed()
        fun noCaverageArea()
    }

    fun searchCoverageArea(data: String) {
        val jsonObject = JSONObject()
        jsonObject.put("query_address", data)
        val request = API.createGetRequest(context, "coverage_area", jsonObject)
        request.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                val areas = ArrayList<Area>()

                // Only an array holding zero entries counts as no coverage; a non-empty array goes
                // to the parsing branch.
                if (response!!["data"] is JSONArray && response.getJSONArray("data").length() == 0) {
                    listener.noCaverageArea()
                } else {
                    val jsonArray = response.getJSONArray("data")
                    for (i in 0 until jsonArray.length()) {
                        // Each entry's _source supplies the name from SEARCHABLE, the coordinates
                        // from GEOLOCATION LAT and LON, and its full JSON text as extraData.
                        val jsonData = jsonArray.getJSONObject(i).getJSONObject("_source")
                        val geoLocation = jsonData.getJSONObject("GEOLOCATION")
                        areas.add(
                            Area(
                                jsonData.getString("SEARCHABLE"),
                                geoLocation.getDouble("LAT"),
                                geoLocation.getDouble("LON"),
                                jsonData.toString()
                            )
                        )
                    }
                    listener.onSuccess(areas)
                }
            }

            override fun onError(anError: ANError?) {
                API.handleErrorResponse(context, anError!!)
                listener.onFailed()
            }
        })
    }
}
