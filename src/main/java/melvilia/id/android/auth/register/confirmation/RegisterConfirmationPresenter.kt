package melvilia.id.android.auth.register.confirmation

import android.content.Context
import melvilia.id.android.core.API
import melvilia.id.android.core.Server
import melvilia.id.android.core.StampsAPI
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import org.json.JSONException
import org.json.JSONObject

class RegisterConfirmationPresenter(val context: Context) {

    /**
     * The presenter must be built with a RegisterConfirmationActivity as its context, or this cast
     * throws ClassCastException at construction.
     */
    val view: RegisterConfirmationActivity = context as RegisterConfirmationActivity

    interface View {
        fun onSuccessAddOrder()
        fun onMelviliaFailed(response: JSONObject)
        fun onSuccessRequestOTP()
        fun onFailed(anError: ANError)

    }

    // Validates the OTP first, then submits the registration data
    @Throws(JSONException::class)
    fun addOrder(data: JSONObject, otp: String){
        val validate = JSONObject()
        // getString throws JSONException when mobile_number is absent, so no request is sent.
        validate.put("mobile_number", data.getString("mobile_number"))
        validate.put("otp", otp)
        StampsAPI.createPostRequest(context, "auth/validate-otp", validate).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                // A response that arrives without a network error can still reject the code, so
                // registration is submitted only when API.callIsSuccesful accepts it.
                if (API.callIsSuccesful(response)) {
                    createOrder(data)
                } else {
                    view.onMelviliaFailed(response)
                }
            }
            override fun onError(anError: ANError?) {
                view.onFailed(anError!!)
            }
        })
    }

    @Throws(JSONException::class)
    fun requestOTP(mobileNumber: String){
        val validate = JSONObject()
        validate.put("mobile_number", mobileNumber)
        StampsAPI.createPostRequest(context, "auth/validate-mobile-number", validate).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                // A reply that arrives without a network error can still refuse to send the OTP.
                if (API.callIsSuccesful(response)) {
                    view.onSuccessRequestOTP()
                } else {
                    view.onMelviliaFailed(response)
                }
            }
            override fun onError(anError: ANError?) {
                view.onFailed(anError!!)
            }
        })
    }


    fun createOrder(data: JSONObject) {
        AndroidNetworking.post(Server.BASE_URL + "registration/save")
                .addHeaders("Accept", "application/vnd.biz.v1+json")
                .addJSONObjectBody(data)
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // A response that arrives without a network error can still be a
                        // rejection, so API.callIsSuccesful decides between success and
                        // onMelviliaFailed.
                        if (API.callIsSuccesful(response)){
                            view.onSuccessAddOrder()
                        } else {
                            view.onMelviliaFailed(response)
                        }
                    }
                    override fun onError(anError: ANError?) {
                        view.onFailed(anError!!)
                    }
                })
    }


}
