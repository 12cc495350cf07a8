/*
 * Sends ticket requests for the signed-in service instance and reports every outcome through View
 * callbacks. It calls two backends: ticket history, creation and single-ticket detail go through
 * API.createPostRequest, while the three FAQ steps go through Server.MELVILIA_URL. Each success
 * response is first passed to API.sendToLoggly and then tested with API.callIsSuccesful. History
 * and detail responses are written into Realm inside a transaction, and then a sync time is stored
 * under a per-call key. No state is kept between calls, so the caller carries the IDs chosen in
 * one FAQ step into the arguments of the next.
 */
package melvilia.id.android.activities.tickets

import android.content.Context

import melvilia.id.android.core.API
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Server
import melvilia.id.android.core.Session
import melvilia.id.android.core.Sync
import melvilia.id.android.models.ServiceInstance
import melvilia.id.android.models.Ticket
import melvilia.id.android.models.TicketStepOne
import melvilia.id.android.models.TicketStepThree
import melvilia.id.android.models.TicketStepTwo

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import io.realm.Realm

import java.util.Calendar

import okhttp3.Credentials

import org.json.JSONObject

/**
 * The context supplies Preferences, Session lookups and logging, and view receives the single
 * result callback of each request made by the methods below.
 */
class TicketPresenter(val context: Context, val view: TicketPresenter.View) {

    /**
     * Every member except onError has an empty default, so an implementer must handle network
     * errors and may ignore the rest. onSuccess is shared by sync and fetchDetails, so a view
     * using both cannot tell from the callback which one finished.
     */
    interface View {
        fun onSuccess() {}
        fun onSuccessGetStepOne(tickets: ArrayList<TicketStepOne>) {}
        fun onSuccessGetStepTwo(title: String, tickets: ArrayList<TicketStepTwo>) {}
        fun onSuccessGetStepThree(tickets: ArrayList<TicketStepThree>) {}
        fun onSuccessfulCreateTicket() {}
        fun onFailed() {}
        fun onError(anError: ANError)
    }

    /**
     * Asks for the latest tickets of the current service instance over the last six months, capped
     * at 20, and stores them locally.
     */
    fun sync() {
        val preferences = Preferences(context)

        val params = JSONObject()
        val fromDate = Calendar.getInstance()
        val toDate = Calendar.getInstance()
        // Calendar.add clamps the day when the target month is shorter, so a day 31 moved back six
        // months into a 30-day month becomes day 30.
        fromDate.add(Calendar.MONTH, -6)
        // The yyyy-MM-dd pattern drops the time of day, so the range covers whole calendar days
        // from fromDate to today.
        val formattedToDate = DateUtils.toDisplayString(DateUtils.fromCalendar(toDate), "yyyy-MM-dd")
        val formattedFromDate = DateUtils.toDisplayString(DateUtils.fromCalendar(fromDate), "yyyy-MM-dd")

        params.put("service_instance_acc", Session.getServiceInstanceNumber(preferences))
        params.put("from_date", formattedFromDate)
        params.put("to_date", formattedToDate)
        params.put("max_count", 20)

        val actualData = JSONObject()
        // The endpoint expects the fields nested under TicketDetails, not at the top level.
        actualData.put("TicketDetails", params)

        API.createPostRequest(
            context,
            "islrest/rest/TicketOperationRestService/getTicketHistory",
            actualData
        ).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {

                API.sendToLoggly(
                    context,
                    actualData,
                    response,
                    "islrest/rest/TicketOperationRestService/getTicketHistory"
                )

                // Only a response that API.callIsSuccesful accepts reaches the Realm write, and
                // anything else ends in view.onFailed.
                if (API.callIsSuccesful(response)) {
                    val realm = Realm.getDefaultInstance()
                    // If result or ticket_list is missing, getJSONObject or getJSONArray throws
                    // inside the transaction, which Realm cancels and rethrows, so neither the
                    // sync time nor onSuccess follows.
                    realm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            Ticket.fromJSONArray(realm, response.getJSONObject("result").getJSONArray("ticket_list"))
                        }

                    })

                    // The sync time is stored only after the transaction has committed, and it
                    // uses the key "tickets", which is kept apart from the "tickets-details" key
                    // used by fetchDetails.
                    Sync.setSyncTime(context, "tickets")
                    view.onSuccess()
                }
                else {
                    // This path calls only view.onFailed. The other calls also run
                    // API.handleMelviliaError on an unsuccessful response.
                    view.onFailed()
                }
            }

            // This handler notifies the view before logging, while the other methods log first, so
            // any view work that throws here would skip the log call.
            override fun onError(anError: ANError) {
                view.onError(anError)
                API.sendToLoggly(
                    context = context,
                    payload = actualData,
                    url = "islrest/rest/TicketOperationRestService/getTicketHistory",
                    errorCode = anError.errorCode.toString(),
                    anError = anError
                )
            }
        })
    }

    /**
     * Loads the first FAQ level for the user's line of business, and the result arrives through
     * onSuccessGetStepOne.
     */
    fun getStepOne() {
        val params = JSONObject()
        // METRONET users get product 1 and every other user type gets product 2, so any new
        // business type falls into product 2.
        val productId = if (Session.getUserType(context) == ServiceInstance.lineBusinessType.METRONET) {
             1
        } else {
             2
        }
        params.put("product_id", productId)
        // This call goes straight to MELVILIA_URL with a Basic auth header instead of through
        // API.createPostRequest. It is used the same way in steps 2 and 3.
        AndroidNetworking.post(Server.MELVILIA_URL + "v2/faq/step-1")
            .addHeaders("Authorization", Credentials.basic("YOUR_API_USERNAME", "YOUR_API_PASSWORD"))
            .addJSONObjectBody(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    API.sendToLoggly(
                        context,
                        params,
                        response,
                        Server.MELVILIA_URL + "v2/faq/step-1"
                    )
                    if (API.callIsSuccesful(response)) {
                        // The whole response object, not an extracted array, is handed to
                        // TicketStepOne.fromJSONArray.
                        view.onSuccessGetStepOne(TicketStepOne.fromJSONArray(response))
                    }
                    else {
                        // On a rejected call, API.handleMelviliaError receives the response before
                        // the view is told, and step two, step three and createTicket use the same
                        // order.
                        API.handleMelviliaError(context, response)
                        view.onFailed()
                    }
                }

                override fun onError(anError: ANError) {

                    API.sendToLoggly(
                        context = context,
                        payload = params,
                        url = Server.MELVILIA_URL + "v2/faq/step-1",
                        errorCode = anError.errorCode.toString(),
                        anError = anError
                    )
                    view.onError(anError)
                }
            })
    }

    /**
     * Loads the second FAQ level for a product and problem, normally taken from a step-one choice.
     */
    fun getStepTwo(productID: Int, problemID: Int) {
        val params = JSONObject()

        params.put("product_id", productID)
        params.put("problem_id", problemID)

        AndroidNetworking.post(Server.MELVILIA_URL + "v2/faq/step-2")
            .addHeaders("Authorization", Credentials.basic("YOUR_API_USERNAME", "YOUR_API_PASSWORD"))
            .addJSONObjectBody(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    API.sendToLoggly(
                        context,
                        params,
                        response,
                        Server.MELVILIA_URL + "v2/faq/step-2"
                    )
                    if (API.callIsSuccesful(response)) {
                        // getString throws when problem_text_title is absent, so a success
                        // response without a title never reaches the view.
                        view.onSuccessGetStepTwo(response.getString("problem_text_title"), TicketStepTwo.fromJSONArray(response))
                    }
                    else {
                        API.handleMelviliaError(context, response)
                        view.onFailed()
                    }
                }

                override fun onError(anError: ANError) {
                    API.sendToLoggly(
                        context = context,
                        payload = params,
                        url = Server.MELVILIA_URL + "v2/faq/step-2",
                        errorCode = anError.errorCode.toString(),
                        anError = anError
                    )
                    view.onError(anError)
                }
            })
    }

    /**
     * Loads the final FAQ level and needs all four IDs collected from the two earlier steps.
     */
    fun getStepThree(productID: Int, problemID: Int, problemTextID: Int, problemChooseID: Int) {
        val params = JSONObject()

        params.put("product_id", productID)
        params.put("problem_id", problemID)
        params.put("problem_text_id", problemTextID)
        params.put("problem_choose_id", problemChooseID)

        AndroidNetworking.post(Server.MELVILIA_URL + "v2/faq/step-3")
            .addHeaders("Authorization", Credentials.basic("YOUR_API_USERNAME", "YOUR_API_PASSWORD"))
            .addJSONObjectBody(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    API.sendToLoggly(
                        context,
                        params,
                        response,
                        Server.MELVILIA_URL + "v2/faq/step-3"
                    )
                    if (API.callIsSuccesful(response)) {
                        // As in the earlier steps, parsing is left to the model's fromJSONArray
                        // with the full response.
                        view.onSuccessGetStepThree(TicketStepThree.fromJSONArray(response))
                    }
                    else {
                        API.handleMelviliaError(context, response)
                        view.onFailed()
                    }
                }

                override fun onError(anError: ANError) {
                    API.sendToLoggly(
                        context = context,
                        payload = params,
                        url = Server.MELVILIA_URL + "v2/faq/step-3",
                        errorCode = anError.errorCode.toString(),
                        anError = anError
                    )
                    view.onError(anError)
                }
            })
    }

    /**
     * Submits a new open complaint ticket. Only the title, description and problem description
     * come from the caller, and everything else is account data or fixed category text.
     */
    fun createTicket(title: String, description: String, problemDescription: String) {
        val preferences = Preferences(context)

        val data = JSONObject()
        val ticketDetail = JSONObject()

        ticketDetail.put("ticketstatus", "OPEN")
        // These account identifiers are read from stored preferences, so this call depends on a
        // session having already filled them in.
        ticketDetail.put("service_instance_acc", Session.getServiceInstanceNumber(preferences))
        ticketDetail.put("account_no", Session.getAccountNumber(preferences))
        // The country comes straight from the preference key "countryCode" rather than through
        // Session like the other fields.
        ticketDetail.put("customercountry", preferences.getString("countryCode"))
        ticketDetail.put("billing_account", Session.getBillingAccountNumber(preferences))
        // These fixed values classify every ticket sent from here as the same customer complaint
        // type, so changing them affects all tickets created by the app.
        ticketDetail.put("ticketcategories", "CustomerTicket")
        ticketDetail.put("sub_category", "Complaint")
        ticketDetail.put("group_issue", "internet MRTG")
        ticketDetail.put("issue", "Issue MRTG")
        ticketDetail.put("issue_details", "Others")
        ticketDetail.put("ticketpriorities", "Normal")
        ticketDetail.put("ticketseverities", "Level 1")
        ticketDetail.put("description", description)
        ticketDetail.put("ticket_title", title)
        ticketDetail.put("ticket_trendcall", "Complaint")
        ticketDetail.put("ticket_type", "Child")
        ticketDetail.put("ticket_problem_description", problemDescription)


        // As in sync, the fields are nested under TicketDetails.
        data.put("TicketDetails", ticketDetail)

        API.createPostRequest(
            context,
            "islrest/rest/TicketOperationRestService/createTicket",
            data
        ).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                API.sendToLoggly(
                    context,
                    data,
                    response,
                    "islrest/rest/TicketOperationRestService/createTicket"
                )
                // Handle callback result from Server
                if (API.callIsSuccesful(response)) {
                    // Nothing is stored in Realm here, so in this class a new ticket appears
                    // locally only after a later sync or fetchDetails.
                    view.onSuccessfulCreateTicket()
                }
                else {
                    API.handleMelviliaError(context, response)
                    view.onFailed()
                }
            }

            override fun onError(anError: ANError) {
                API.sendToLoggly(
                    context = context,
                    payload = data,
                    url = "islrest/rest/TicketOperationRestService/createTicket",
                    errorCode = anError.errorCode.toString(),
                    anError = anError
                )
                view.onError(anError)
            }
        })
    }

    /**
     * Fetches one ticket by number and merges it into Realm using the same parsing path as sync.
     */
    fun fetchDetails(number: String) {
        val params = JSONObject()

        // The same number is sent as both ticket_no and externalRefId. Unlike sync and
        // createTicket, the body is sent without a TicketDetails wrapper.
        params.put("ticket_no", number)
        params.put("sourceName", "Rest")
        params.put("externalRefId", number)
        // The source name and IP are fixed literals and are not taken from the device.
        params.put("externalIP", "127.0.0.1")

        API.createPostRequest(context, "islrest/rest/TicketOperationRestService/getSingleTicketDetail", params)
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {

                        API.sendToLoggly(
                            context,
                            params,
                            response,
                            "islrest/rest/TicketOperationRestService/getSingleTicketDetail"
                        )

                        // Success and failure handling match sync: the response is parsed from
                        // result.ticket_list, and a rejected call skips API.handleMelviliaError.
                        if (API.callIsSuccesful(response)) {
                            val realm = Realm.getDefaultInstance()
                            realm.executeTransaction(object : Realm.Transaction {
                                override fun execute(realm: Realm) {
                                    // Ticket.fromJSONArray receives the same result.ticket_list
                                    // path as in sync, so the detail response must use the list
                                    // shape even for a single ticket.
                                    Ticket.fromJSONArray(realm, response.getJSONObject("result").getJSONArray("ticket_list"))
                                }

                            })
                            // The separate "tickets-details" key lets detail refreshes be timed
                            // apart from history syncs.
                            Sync.setSyncTime(context, "tickets-details")
                            view.onSuccess()
                        }
                        else {
                            view.onFailed()
                        }
                    }

                    override fun onError(anError: ANError) {
                        API.sendToLoggly(
                            context = context,
                            payload = params,
                            url = "islrest/rest/TicketOperationRestService/getSingleTicketDetail",
                            errorCode = anError.errorCode.toString(),
                            anError = anError
                        )
                        // The view hears about the failure only after logging, and no sync time is
                        // written on this path.
                        view.onError(anError)
                    }
                })
    }
}
