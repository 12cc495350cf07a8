package melvilia.id.android.auth.register.customerData

import android.content.Context

import org.json.JSONObject

class CustomerDataPresenter(context: Context) {
    /**
     * Builds a new object on every call; dates and ID number are stored exactly as passed, without
     * format checks.
     */
    fun attachPaymentInformation(
        paymentMethod: String,
        referenceID: String,
        identityType: String,
        idNumber: String,
        birthDate: String,
        installationDate: String
    ): JSONObject {
        val itemInfo = JSONObject()
        // Consumers must read these exact snake_case keys.
        itemInfo.put("payment_method", paymentMethod)
        itemInfo.put("reference_id", referenceID)
        itemInfo.put("identity_type", identityType)
        itemInfo.put("id_number", idNumber)
        itemInfo.put("birth_date", birthDate)
        itemInfo.put("installation_date", installationDate)
        return itemInfo
    }

}
