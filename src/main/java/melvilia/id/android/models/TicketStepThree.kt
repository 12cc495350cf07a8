package melvilia.id.android.models

import org.json.JSONObject

class TicketStepThree {

    var ticketDescription: String = ""
    var showStepText: String = ""

    companion object {
        /**
         * Reads the "data" array of a FAQ step-3 response, one step text per element, in array
         * order.
         */
        fun fromJSONArray(response: JSONObject): ArrayList<TicketStepThree> {
            val list = ArrayList<TicketStepThree>()
            val data = response.getJSONArray("data")
            for (i in 0 until data.length()) {
                val item = data.getJSONObject(i)
                val ticket = TicketStepThree()
                ticket.ticketDescription = item.getString("ticket_description")
                ticket.showStepText = item.getString("show_step_text")
                list.add(ticket)
            }
            return list
        }
    }
}
