/*
 * Packs six payment and identity strings into a new JSON object under fixed snake_case keys; each
 * call builds its own object and keeps no state.
 */
package melvilia.id.android.auth.register.customerData

import android.content.Context

import org.json.JSONObject

class CustomerDataPresenter(context: Context) {
    fun attachPaymentInformation(
        paymentMethod: String,
        referenceID: String,
        identityType: String,
        idNumber: String,
        birthDate: String,
        installationDate: String
    ): JSONObject {
        // The six keys differ, so none overwrites another. Every parameter is a non-null String,
        // so all six keys always appear.
        val paymentInformation = JSONObject()
        paymentInformation.put("payment_method", paymentMethod)
        paymentInformation.put("reference_id", referenceID)
        paymentInformation.put("identity_type", identityType)
        paymentInformation.put("id_number", idNumber)
        paymentInformation.put("birth_date", birthDate)
        paymentInformation.put("installation_date", installationDate)
        return paymentInformation
    }

}
