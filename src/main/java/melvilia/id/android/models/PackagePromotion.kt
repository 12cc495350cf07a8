/*
 * Turns a JSON array of promotion objects into in-memory PackagePromotion instances, one per
 * element, keeping array order. getPromos walks the array and hands each object to addPromo, which
 * copies named keys into the fields; nothing is stored or cached.
 */
package melvilia.id.android.models

import org.json.JSONArray
import org.json.JSONObject

class PackagePromotion {

    var id = ""
    var title: String? = ""
    var subTitle: String? = ""
    var description: String? = ""
    var imageUrl: String? = ""
    var monthQty: Int? = 0
    var monthQtyFree: Int? = 0
    var totalMonthQty: Int? = 0
    var merchandiseID: Int? = 0
    var merchandiseName: String? = ""
    var merchandiseSapCode: String? = ""

    companion object {
        /**
         * An empty array yields an empty list. An element that is not a JSON object makes
         * getJSONObject throw JSONException.
         */
        fun getPromos(
            responses: JSONArray
        ): ArrayList<PackagePromotion> {
            val list = ArrayList<PackagePromotion>()
            (0 until responses.length()).forEach {
                val response = responses.getJSONObject(it)
                val promotion = addPromo(response)
                list.add(promotion)
            }
            return list
        }

        /**
         * Every key read here is required, because org.json getString and getInt throw
         * JSONException when a key is missing. One incomplete element therefore aborts the whole
         * getPromos call.
         */
        fun addPromo(response: JSONObject): PackagePromotion {
            val promotion = PackagePromotion()
            promotion.id = response.getString("reference_melvilia_id_rent")
            promotion.title = response.getString("title")
            promotion.subTitle = response.getString("subtitle")
            promotion.description = response.getString("description")
            promotion.imageUrl = response.getString("image_url")
            promotion.monthQty = response.getInt("month_qty")
            promotion.monthQtyFree = response.getInt("month_qty_free")
            promotion.totalMonthQty = response.getInt("total_month_qty")
            promotion.merchandiseID = response.getInt("merchandise_id")
            promotion.merchandiseName = response.getString("merchandise_name")
            promotion.merchandiseSapCode = response.getString("merchandise_sap_code")

            return promotion
        }
    }
}
