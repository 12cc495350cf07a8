/*
 * Turns a FAQ step-1 server response into a list of plain objects, each holding one problem's
 * title and its product and problem ids.
 */
package melvilia.id.android.models

import org.json.JSONObject

class TicketStepOne {

    var title: String = ""
    var productID: Int = 0
    var problemID: Int = 0

    companion object {
        /**
         * Reads the "data" array of a FAQ step-1 response, one problem per element, in array order.
         */
        fun fromJSONArray(response: JSONObject): ArrayList<TicketStepOne> {
            val list = ArrayList<TicketStepOne>()
            // getJSONArray throws JSONException when "data" is missing or is not an array; an
            // empty array gives an empty list.
            val data = response.getJSONArray("data")
            for (i in 0 until data.length()) {
                val item = data.getJSONObject(i)
                val ticket = TicketStepOne()
                // A missing key or a value that isn't a number throws JSONException, which aborts
                // the whole list; getInt also accepts a numeric string such as "12".
                ticket.title = item.getString("title")
                ticket.productID = item.getInt("product_id")
                ticket.problemID = item.getInt("problem_id")
                list.add(ticket)
            }
            return list
        }
    }
}
