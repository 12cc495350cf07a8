/*
 * Turns a FAQ step-2 server response into a list of plain objects, one per choice, each holding
 * its title and the product, problem, choice and text ids read from one element.
 */
package melvilia.id.android.models

import org.json.JSONObject

class TicketStepTwo {

    var title: String = ""
    var productID: Int = 0
    var problemID: Int = 0
    var problemChooseID: Int = 0
    var problemTextID: Int = 0

    companion object {
        /**
         * Reads the "data" array of a FAQ step-2 response, one choice per element, in array order.
         */
        fun fromJSONArray(response: JSONObject): ArrayList<TicketStepTwo> {
            val list = ArrayList<TicketStepTwo>()
            // getJSONArray throws JSONException when "data" is missing or is not an array, so the
            // caller gets no partial list; an empty array gives an empty list.
            val data = response.getJSONArray("data")
            for (i in 0 until data.length()) {
                val item = data.getJSONObject(i)
                val ticket = TicketStepTwo()
                // All five keys are required; getInt also accepts a numeric string such as "7".
                ticket.title = item.getString("title")
                ticket.productID = item.getInt("product_id")
                ticket.problemID = item.getInt("problem_id")
                ticket.problemChooseID = item.getInt("problem_choose_id")
                ticket.problemTextID = item.getInt("problem_text_id")
                list.add(ticket)
            }
            return list
        }
    }
}
