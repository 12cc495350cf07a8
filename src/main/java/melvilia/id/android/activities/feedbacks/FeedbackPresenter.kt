/*
 * Fetches pending feedback requests for the signed-in customer into Realm, and submits ratings for
 * one of them, reporting each outcome through the View callbacks. Both calls build a JSON body
 * from Session values read through Preferences, send a POST, log the request and response with
 * API.sendToLoggly, and then branch on API.callIsSuccesful. A successful fetch records the
 * "feedback" sync time and stores the returned items. A successful submit deletes the submitted
 * Feedback from Realm. Network errors from either call end in view.onFailed.
 */
package melvilia.id.android.activities.feedbacks

import android.content.Context
import melvilia.id.android.core.API
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.Sync
import melvilia.id.android.models.Feedback
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import io.realm.Realm
import org.json.JSONObject

class FeedbackPresenter(
    val context: Context,
    val view: View
){

    /**
     * Every callback has an empty default body, so an implementer overrides only the outcomes it
     * handles.
     */
    public interface View{
        fun onSuccessFetchFeedback(){}
        fun onFailedFetchFeedback(){}
        fun onSuccessSubmitFeedback(){}
        fun onFailedSubmitFeedback(){}
        fun onEmptyFeedback(){}
        fun onFailed(anError: ANError){}

    }

    fun fetch(){
        val preferences = Preferences(context)

        val jsonObjectRequest = JSONObject()
        jsonObjectRequest.put("customer_number", Session.getAccountNumber(preferences))
        jsonObjectRequest.put("age_order", 50)

        API.createPostRequest(context, "feedback/check_feedback", jsonObjectRequest)
          .getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                API.sendToLoggly(context,jsonObjectRequest,response,"feedback/check_feedback")
                if (API.callIsSuccesful(response)) {

                    // The sync time is recorded only after a successful call, so failed or empty
                    // fetches leave the previous time in place.
                    Sync.setSyncTime(context, "feedback")

                    val db = Realm.getDefaultInstance()
                    db.executeTransaction {
                        Feedback.fromJSONArray(it, response.getJSONArray("data"))
                    }

                    view.onSuccessFetchFeedback()
                } else {

                    // A failure whose message is "empty" goes to onEmptyFeedback without error
                    // handling. Any other failure goes through handleMelviliaError first.
                    if(response.has("message") && response.getString("message") == "empty") {
                        view.onEmptyFeedback()
                    } else {
                        API.handleMelviliaError(context, response)
                        view.onFailedFetchFeedback()
                    }

                }
            }

            override fun onError(anError: ANError?) {
                // Network failures are logged with no response body and with the error code as
                // text before the view is told.
                API.sendToLoggly(context,jsonObjectRequest,null,"feedback/check_feedback",anError!!.errorCode.toString(),anError)
                view.onFailed(anError)
            }
        })
    }


    fun submit(feedback:Feedback, ceRating: Int, engineerRating: Int){
        val preferences = Preferences(context)

        val jsonObjectRequest = JSONObject()
        jsonObjectRequest.put("ticket_no", feedback.externalReferenceID)
        jsonObjectRequest.put("customer_number", Session.getAccountNumber(preferences))
        jsonObjectRequest.put("billing_account", Session.getBillingAccountNumber(preferences))
        jsonObjectRequest.put("ticket_category", feedback.category)
        jsonObjectRequest.put("ticket_subcategory", feedback.subCategory)

        // Experience fields are sent only for a nonzero experience ID, and engineer fields only
        // when an engineer visited. For example, ID 0 with engineerVisit true sends engineer_id
        // and engineer_rating but no ce_ keys, so ceRating is ignored.
        if (feedback.customerExperinceID != 0){
            jsonObjectRequest.put("ce_id", feedback.customerExperinceID)
            jsonObjectRequest.put("ce_rating", ceRating)
            // Comments are always sent as empty strings.
            jsonObjectRequest.put("ce_comment", "")
        }

        if (feedback.engineerVisit){
            jsonObjectRequest.put("engineer_id", feedback.engineerID)
            jsonObjectRequest.put("engineer_rating", engineerRating)
            jsonObjectRequest.put("engineer_comment", "")
        }

        API.createPostRequest(context, "feedback/submit_feedback", jsonObjectRequest)
          .getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                API.sendToLoggly(context,jsonObjectRequest,response,"feedback/submit_feedback")
                if (API.callIsSuccesful(response)) {
                    Realm.getDefaultInstance().executeTransaction {
                        // The local record is removed only after the server accepts the
                        // submission. feedback must be a managed Realm object, because
                        // deleteFromRealm fails on an unmanaged one.
                        feedback.deleteFromRealm()
                    }
                    view.onSuccessSubmitFeedback()
                } else {
                    API.handleMelviliaError(context, response)
                    view.onFailedSubmitFeedback()
                }
            }

            override fun onError(anError: ANError?) {
                API.sendToLoggly(context,jsonObjectRequest,null,"feedback/submit_feedback",anError!!.errorCode.toString(),anError)
                view.onFailed(anError)
            }
        })
    }

}
