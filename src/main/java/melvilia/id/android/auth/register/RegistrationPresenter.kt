/*
 * Packs the given customer details into a new JSONObject under fixed keys and always adds source
 * set to android; the context argument is neither kept nor used.
 */
package melvilia.id.android.auth.register

import android.content.Context

import org.json.JSONObject

class RegistrationPresenter(context: Context){
    fun attachCustomerData(
        title: String,
        firstName: String,
        lastName: String,
        email: String,
        mobileNumber: String
    ): JSONObject {
        val customerData = JSONObject()
        customerData.put("title", title)
        customerData.put("firstname", firstName)
        customerData.put("lastname", lastName)
        customerData.put("email", email)
        customerData.put("mobile_number", mobileNumber)
        customerData.put("source", "android")
        return customerData
    }
}
