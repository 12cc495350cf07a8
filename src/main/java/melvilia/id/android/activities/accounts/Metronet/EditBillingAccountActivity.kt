/*
 * Lets the user edit the stored billing account's first name, last name, email and address and
 * send the changes to the server. onCreate fills the four fields from Preferences, and the save
 * button checks the input, shows a loading dialog and posts the values wrapped under a
 * "BillingAccount" object. Only a success flag in the reply writes the same values back into
 * Preferences and closes the screen. Preferences must be set up in onCreate before any save,
 * because the request reads the account number from it.
 */
package melvilia.id.android.activities.accounts.Metronet

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import melvilia.id.android.R
import melvilia.id.android.core.API
import melvilia.id.android.core.Alert
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.Validator
import melvilia.id.android.dialogs.LoadingDialog
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import kotlinx.android.synthetic.main.activity_edit_billing_account.*
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

class EditBillingAccountActivity : AppCompatActivity() {
    /**
     * Set in onCreate; the save path reads the billing account number from it and writes the
     * updated fields back into it.
     */
    lateinit var preferences: Preferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_billing_account)
        preferences = Preferences(this)
        firstNameEditText.setText(preferences.getString("billingAccountFirstName"))
        lastNameEditText.setText(preferences.getString("billingAccountLastName"))
        emailEditText.setText(preferences.getString("billingAccountEmail"))
        addressEditText.setText(preferences.getString("billingAccountAddress"))
    }

    fun backOnClick(view: View) {
        finish()
    }

    @Throws(JSONException::class)
    fun buttonSaveOnClick(view: View) {
        // The checks run in order (email, then first name, then last name), and the first failure
        // shows its message and returns, so no dialog opens and no request is sent.
        if (!Validator.validateEmail(emailEditText)) {
            Alert.dialog(this, "Please enter a valid email address.")
            return
        }
        // The second argument, 2, is the minimum length passed to the validator for both name
        // fields.
        if (!Validator.validateMinLength(firstNameEditText, 2)) {
            Alert.dialog(this, "Please fill in a longer first name.")
            return
        }
        if (!Validator.validateMinLength(lastNameEditText, 2)) {
            Alert.dialog(this, "Please fill in a longer last name.")
            return
        }
        val dialog = LoadingDialog(this)
        dialog.show()
        val params = JSONObject()
        val map: MutableMap<String, Any> = HashMap()
        // The field values are copied into locals before the request, so the callback stores
        // exactly the values that were sent, even if the fields are edited while the request is
        // running.
        val firstName = firstNameEditText.text.toString()
        val lastName = lastNameEditText.getText().toString()
        val email = emailEditText.getText().toString()
        val address = addressEditText.text.toString()
        map["accountNumber"] = Session.getBillingAccountNumber(preferences)
        map["firstname"] = firstName
        map["bacclastname"] = lastName
        map["baccemail1"] = email
        map["bill_address"] = address
        // The request body has the shape {"BillingAccount": {accountNumber, firstname,
        // bacclastname, baccemail1, bill_address}}, using the key names the endpoint receives.
        params.put("BillingAccount", JSONObject(map))
        API.createPostRequest(this, "islrest/rest/CustomerOperationRestService/updateBillingAccount", params).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                // The dialog is closed before the response is inspected, so it goes away on both
                // the success path and the failure path.
                dialog.dismissIfNeeded()
                // The cached account fields are overwritten, and the screen closes, only when the
                // response reports success.
                if (response!!.getBoolean("success")) {
                    preferences["billingAccountFirstName"] = firstName
                    preferences["billingAccountLastName"] = lastName
                    preferences["billingAccountEmail"] = email
                    preferences["billingAccountAddress"] = address
                    Toast.makeText(this@EditBillingAccountActivity, "Billing account data has been updated.", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    // On a failure reply the Preferences values stay as they were, and the screen
                    // stays open so the user can retry.
                    API.handleMelviliaError(this@EditBillingAccountActivity, response)
                }
            }

            override fun onError(anError: ANError?) {
                // A network or HTTP error is passed to the shared handler first, and the loading
                // dialog is closed afterwards.
                API.handleErrorResponse(this@EditBillingAccountActivity, anError!!)
                dialog.dismissIfNeeded()
            }
        })
    }
}
