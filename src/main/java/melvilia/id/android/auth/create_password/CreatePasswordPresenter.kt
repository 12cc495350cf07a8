/*
 * Sends a reset-password request for an account and turns the outcome into one of three View
 * callbacks. The context must also implement View, because the constructor casts it; the activity
 * passes itself. Both old and new passwords are encrypted with AESEncryption before they go into
 * the JSON body. A parsed response is split by API.callIsSuccesful. A failed request maps to
 * onMelviliaError with a custom message only for a 401 body, and otherwise to onFailed.
 */
package melvilia.id.android.auth.create_password

import android.content.Context

import melvilia.id.android.core.AESEncryption
import melvilia.id.android.core.API
import melvilia.id.android.core.Session
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import org.json.JSONObject

class CreatePasswordPresenter(val context: Context) {

    /**
     * The cast throws ClassCastException at construction if the context does not implement View.
     */
    val view: View = context as View

    fun createPassword(username: String, accountNumber: String, newPassword: String) {
        val params = JSONObject().apply {
            put("accountNumber", accountNumber)
            put("userName", username)
            // The old password is always the same fixed string, encrypted the same way as the new
            // one.
            put("oldPassword", AESEncryption.encrypt("<default-password>").toString())
            put("password", AESEncryption.encrypt(newPassword).toString())
            put("reason", "Change Password")
            put("reqType", "resetPassword")
        }

        val url = "islrest/rest/WebOperationsRestService/resetPasswordForCustomerAccount"
        API.createPostRequest(context, url, params)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    if (API.callIsSuccesful(response)) {
                        view.onSuccessfulCreatePassword()
                    } else {
                        // A null response is replaced with an empty JSONObject, so onMelviliaError
                        // never receives null.
                        view.onMelviliaError(response ?: JSONObject())
                    }
                }

                override fun onError(anError: ANError) {
                    // A null or non-JSON error body yields null here, which sends the error to
                    // onFailed below.
                    val response = try {
                        JSONObject(anError.errorBody)
                    } catch (e: Exception) {
                        null
                    }
                    // This branch runs only when the body has success false and code "401". If
                    // success is missing it counts as true. The view closes its loading dialog and
                    // shows the message put in the body.
                    if (response != null && !response.optBoolean("success", true) && response.optString("code") == "401") {
                        // not success
                        if (Session.getUserType(context) == ServiceInstance.lineBusinessType.HOME) {
                            view.onMelviliaError(response.put("message", "Password lama yang Kamu masukan Salah"))
                        } else {
                            view.onMelviliaError(response.put("message", "Password lama yang Anda masukan Salah"))
                        }
                    } else {
                        view.onFailed(anError)
                    }
                }

            })
    }

    /**
     * Each request ends in exactly one of these calls. A success response leads to
     * onSuccessfulCreatePassword, and the other paths lead to one of the two error methods.
     */
    interface View {
        fun onSuccessfulCreatePassword()
        fun onMelviliaError(response: JSONObject)
        fun onFailed(anError: ANError)
    }
}
