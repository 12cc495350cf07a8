/*
 * Shows a profile editing screen that fills its fields from stored preferences and sends changes
 * to the customer REST service. On create, the stored values are copied into the views, and the
 * layout is styled and trimmed by user type: METRONET users see the billing account section and
 * other users do not. Saving first validates and posts the customer email through updateProfile.
 * Then, without waiting for that reply, it posts either the billing account or the service account
 * email, depending on user type. Each request is logged, and the follow-up request's success sets
 * RESULT_OK and closes the screen, while the country code chosen in a separate picker is held in
 * selectedCountryCode until a successful customer update stores it.
 */
package melvilia.id.android.activities.accounts.Home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.activities.country_codes.CountryCodeIndexActivity
import melvilia.id.android.core.API
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.Validator
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.textfield.TextInputLayout

import org.json.JSONObject

class EditProfileActivity : AppCompatActivity() {

    /**
     * Set in onCreate before setupUI runs, so reading it earlier throws. Every read and write of
     * stored profile values, and every Session lookup here, goes through this instance.
     */
    lateinit var preferences: Preferences
    /**
     * One dialog is shared by all requests. updateProfile and updateBillingAccount show it, and
     * the callbacks that end a request dismiss it through dismissIfNeeded.
     */
    lateinit var loadingDialog: LoadingDialog

    /**
     * Holds the country code currently displayed. It starts from the stored "countryCode" and is
     * replaced by a picker result. It reaches preferences only through the view text that
     * updateProfile saves after a successful updateCustomer.
     */
    var selectedCountryCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        preferences = Preferences(this)
        loadingDialog = LoadingDialog(this)

        // Read before setupUI, which copies this field into the country code view.
        selectedCountryCode = preferences.getString("countryCode")

        setupUI()
    }

    /**
     * Copies stored values into every field, then picks colours and visible sections by user type.
     * It reads only preferences and Session, so calling it again would overwrite any unsaved
     * edits.
     */
    fun setupUI() {
        findViewById<EditText>(R.id.emailEditText).setText(preferences.getString("email"))
        findViewById<EditText>(R.id.phoneEditText).setText(preferences.getString("mobileNumber"))
        findViewById<EditText>(R.id.addressEditText).setText(preferences.getString("address"))
        findViewById<EditText>(R.id.complexEditText).setText(preferences.getString("complexBuilding"))
        findViewById<EditText>(R.id.streetEditText).setText(preferences.getString("street"))
        findViewById<EditText>(R.id.subdistrictEditText).setText(preferences.getString("subDistrict"))
        findViewById<EditText>(R.id.districtEditText).setText(preferences.getString("district"))
        findViewById<EditText>(R.id.cityEditText).setText(preferences.getString("city"))
        findViewById<EditText>(R.id.stateEditText).setText(preferences.getString("state"))
        findViewById<EditText>(R.id.countryEditText).setText(preferences.getString("country"))
        findViewById<EditText>(R.id.zipCodeEditText).setText(preferences.getString("zipCode"))
        // Shows selectedCountryCode rather than the stored preference, which is saved only after
        // updateCustomer succeeds.
        findViewById<TextView>(R.id.countryCodeEditText).text = selectedCountryCode

        // A stored literal "null" string counts the same as a missing or empty fax, and in that
        // case the field gets only a hint. Either way, the fax layout is hidden below for both
        // user types.
        if (preferences.getString("fax") != "null" && !preferences.getString("fax").isNullOrEmpty()) {
            findViewById<EditText>(R.id.faxEditText).setText(preferences.getString("fax"))
        } else {
            findViewById<EditText>(R.id.faxEditText).hint = "Fax"
        }

        // Billing Account related
        findViewById<EditText>(R.id.firstNameEditText).setText(Session.getBillingAccountFirstName(preferences))
        findViewById<EditText>(R.id.lastNameEditText).setText(Session.getBillingAccountLastName(preferences))
        findViewById<EditText>(R.id.billingAccountEmailEditText).setText(Session.getBillingAccountEmail(preferences))
        // Fax and the remaining billing values are read straight from preferences keys. After a
        // successful billing update, only the first name, last name, email and address keys are
        // rewritten.
        findViewById<EditText>(R.id.billingAccountFaxEditText).setText(preferences.getString("billingAccountFax"))
        findViewById<EditText>(R.id.billingAccountPhoneEditText).setText(preferences.getString("billingAccountPhone"))
        findViewById<EditText>(R.id.billingAccountAddressEditText).setText(preferences.getString("billingAccountAddress"))
        findViewById<EditText>(R.id.billingAccountComplexEditText).setText(preferences.getString("billingAccountComplexBuilding"))
        findViewById<EditText>(R.id.billingAccountStreetEditText).setText(preferences.getString("billingAccountStreet"))
        findViewById<EditText>(R.id.billingAccountSubdistrictEditText).setText(preferences.getString("billingAccountSubDistrict"))
        findViewById<EditText>(R.id.billingAccountDistrictEditText).setText(preferences.getString("billingAccountDistrict"))
        findViewById<EditText>(R.id.billingAccountCityEditText).setText(preferences.getString("billingAccountCity"))
        findViewById<EditText>(R.id.billingAccountStateEditText).setText(preferences.getString("billingAccountState"))
        findViewById<EditText>(R.id.billingAccountCountryEditText).setText(preferences.getString("billingAccountCountry"))
        findViewById<EditText>(R.id.billingAccountZipCodeEditText).setText(preferences.getString("billingAccountZipCode"))

        // METRONET users get blue styling and the billing account section. Every other user type
        // takes the else branch, which hides the personal address and billing fields. The same
        // user type test decides which request buttonSaveOnClick sends after updateProfile.
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
            findViewById<TextView>(R.id.personalInfoText).setTextColor(resources.getColor(R.color.lightBlue))
            findViewById<ImageView>(R.id.backIcon).setBackgroundResource(R.drawable.ic_back_blue)
            findViewById<LinearLayout>(R.id.faxLayout).visibility = View.GONE
            findViewById<EditText>(R.id.addressEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.complexEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.streetEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.subdistrictEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.districtEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.cityEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.stateEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.countryEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.zipCodeEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.firstNameEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.lastNameEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.billingAccountEmailEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.billingAccountPhoneEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.billingAccountAddressEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.billingAccountComplexEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.billingAccountStreetEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.billingAccountSubdistrictEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.billingAccountDistrictEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.billingAccountCityEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.billingAccountStateEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.billingAccountCountryEditText).visibility = View.VISIBLE
            findViewById<EditText>(R.id.billingAccountZipCodeEditText).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.billingAccountLayout).visibility = View.VISIBLE

            if (preferences.getString("npwp").isNullOrEmpty()) {
                findViewById<LinearLayout>(R.id.addressLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.billingAccountAddressLayout).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.addressLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.billingAccountAddressLayout).visibility = View.GONE
            }
        } else {
            // Orange styling for non-METRONET users. The fax layout is hidden here too, as in the
            // METRONET branch.
            findViewById<ImageView>(R.id.backIcon).setBackgroundResource(R.drawable.ic_back_orange)
            findViewById<TextView>(R.id.personalInfoText).setTextColor(resources.getColor(R.color.orange))
            findViewById<LinearLayout>(R.id.faxLayout).visibility = View.GONE

            findViewById<EditText>(R.id.addressEditText).visibility = View.GONE
            findViewById<EditText>(R.id.complexEditText).visibility = View.GONE
            findViewById<EditText>(R.id.streetEditText).visibility = View.GONE
            findViewById<EditText>(R.id.subdistrictEditText).visibility = View.GONE
            findViewById<EditText>(R.id.districtEditText).visibility = View.GONE
            findViewById<EditText>(R.id.cityEditText).visibility = View.GONE
            findViewById<EditText>(R.id.stateEditText).visibility = View.GONE
            findViewById<EditText>(R.id.countryEditText).visibility = View.GONE
            findViewById<EditText>(R.id.zipCodeEditText).visibility = View.GONE

            // Billing Account related
            findViewById<EditText>(R.id.firstNameEditText).visibility = View.GONE
            findViewById<EditText>(R.id.lastNameEditText).visibility = View.GONE
            findViewById<EditText>(R.id.billingAccountEmailEditText).visibility = View.GONE
            findViewById<EditText>(R.id.billingAccountFaxEditText).visibility = View.GONE
            findViewById<EditText>(R.id.billingAccountPhoneEditText).visibility = View.GONE
            findViewById<EditText>(R.id.billingAccountAddressEditText).visibility = View.GONE
            findViewById<EditText>(R.id.billingAccountComplexEditText).visibility = View.GONE
            findViewById<EditText>(R.id.billingAccountStreetEditText).visibility = View.GONE
            findViewById<EditText>(R.id.billingAccountSubdistrictEditText).visibility = View.GONE
            findViewById<EditText>(R.id.billingAccountDistrictEditText).visibility = View.GONE
            findViewById<EditText>(R.id.billingAccountCityEditText).visibility = View.GONE
            findViewById<EditText>(R.id.billingAccountStateEditText).visibility = View.GONE
            findViewById<EditText>(R.id.billingAccountCountryEditText).visibility = View.GONE
            findViewById<EditText>(R.id.billingAccountZipCodeEditText).visibility = View.GONE
            findViewById<LinearLayout>(R.id.addressLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.billingAccountLayout).visibility = View.GONE
        }
        // Runs after either branch, so the country field ends up VISIBLE for every user type,
        // overriding the GONE set on it in the else branch.
        findViewById<EditText>(R.id.countryEditText).visibility = View.VISIBLE
    }

    /**
     * Bound from the layout as a click handler. The second request runs only when updateProfile
     * returns true, which means its email checks passed and updateCustomer was sent, not that it
     * succeeded. So the second request starts while the first is still pending, and either may
     * finish first.
     */
    fun buttonSaveOnClick(view: View){
        if (updateProfile()){
            if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
                updateBillingAccount()
            } else {
                updateServiceAccountEmail()
            }
        }
    }

    /**
     * Returns false, with an error on the email wrapper, when the email is empty or malformed, and
     * nothing is sent. Otherwise it shows the loading dialog, posts the request asynchronously and
     * returns true at once.
     */
    fun updateProfile(): Boolean {

        // pre-submit validation

        findViewById<TextInputLayout>(R.id.emailWrapper).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.faxWrapper).isErrorEnabled = false


        // check if the the email edit text is empty
        val emailEditText = findViewById<EditText>(R.id.emailEditText)
        // The empty check runs first, so an empty field reports the required-field message rather
        // than the format message. Each failure returns before the dialog or the request is
        // touched.
        if(!Validator.validateNotEmpty(emailEditText)){
            findViewById<TextInputLayout>(R.id.emailWrapper).error = "Email harus diisi"
            return false
        }

        // check if the inputted email correspond to the valid format
        if(!Validator.validateEmail(findViewById<EditText>(R.id.emailEditText))){
            findViewById<TextInputLayout>(R.id.emailWrapper).error = "Format email belum sesuai"
            return false
        }

        if(Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET){
            if(!preferences.getString("npwp").isNullOrEmpty()){
            }
        }

        this.loadingDialog.show()

        // The body has the shape {"CustomerAccount": {"accountNumber": ..., "customeremail1":
        // email}}. Phone and country code are read below but are only written to preferences on
        // success, not put in the request.
        val jsonObjectInput = JSONObject()
        val customerAccountObj = JSONObject()

        val newEmail = emailEditText.text.toString()
        val newPhone = findViewById<EditText>(R.id.phoneEditText).text.toString()
        // Read from the view, which mirrors selectedCountryCode; it is turned into a string only
        // when the success handler stores it.
        val newCountryCode = findViewById<TextView>(R.id.countryCodeEditText).text

        // The customer account number is used here, whereas the follow-up requests use the service
        // or billing account number.
        customerAccountObj.put("accountNumber", Session.getAccountNumber(preferences))
        customerAccountObj.put("customeremail1", newEmail)

        jsonObjectInput.put("CustomerAccount", customerAccountObj)


        // reset field error

        findViewById<TextInputLayout>(R.id.emailWrapper).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.faxWrapper).isErrorEnabled = false

        // consume input for updating profile

        val context = this

        // The listener runs later, after this method has already returned true. It uses the locals
        // captured above, not whatever the fields hold when the reply arrives.
        API.createPostRequest(this, "islrest/rest/CustomerOperationRestService/updateCustomer", jsonObjectInput).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                API.sendToLoggly(context, jsonObjectInput, response, "islrest/rest/CustomerOperationRestService/updateCustomer")
                // The reply must carry a boolean "success". True writes the new phone, email and
                // country code to preferences, where setupUI reads them on the next visit. False
                // hands the whole response to handleMelviliaError.
                if(response!!.getBoolean("success")){
                    preferences.set("mobileNumber", newPhone)
                    preferences.set("email", newEmail)
                    preferences.set("countryCode", newCountryCode.toString())
                    // Only dismisses the dialog and leaves the screen open. Closing is left to the
                    // follow-up request's success handler.
                    loadingDialog.dismissIfNeeded()
                } else {
                    loadingDialog.dismissIfNeeded()
                    API.handleMelviliaError(context, response)
                }
            }

            // Network or HTTP failures land here. The dialog is dismissed before logging, and
            // nothing is stored, so preferences keep their old values.
            override fun onError(anError: ANError?) {
                loadingDialog.dismissIfNeeded()

                // The error code is passed as text alongside the error object, so the log entry
                // gets both.
                API.sendToLoggly(context, jsonObjectInput, null, "islrest/rest/CustomerOperationRestService/updateCustomer", anError!!.errorCode.toString(), anError)
                API.handleErrorResponse(context, anError)

            }
        })

        return true
    }

    /**
     * Reuses the customer email field, already validated by updateProfile, as the service email,
     * along with the stored service account complex building. On success, sets RESULT_OK and
     * closes the screen; a failure response goes to handleMelviliaError.
     */
    fun updateServiceAccountEmail() {
        // The body has the shape {"ServiceAccount": {"sracccomplex", "service_email",
        // "accountNumber"}}. The complex value is taken unchanged from stored preferences, not
        // from any field on this screen.
        val jsonObjectInput = JSONObject()
        jsonObjectInput.put("sracccomplex", preferences.getString("serviceAccountComplexBuilding"))
        jsonObjectInput.put("service_email", findViewById<EditText>(R.id.emailEditText).text.toString())
        // Uses the service account number, not the customer account number that updateProfile
        // sent.
        jsonObjectInput.put("accountNumber", Session.getServiceAccountNumber(preferences))

        val jsonObjectFinal = JSONObject()
        jsonObjectFinal.put("ServiceAccount", jsonObjectInput)

        // No loading dialog is shown here. It relies on the one updateProfile showed, which this
        // method's failure paths dismiss.
        API.createPostRequest(this, "islrest/rest/CustomerOperationRestService/updateServiceAccount", jsonObjectFinal).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                API.sendToLoggly(this@EditProfileActivity, jsonObjectFinal, response, "islrest/rest/CustomerOperationRestService/updateServiceAccount")
                // Unlike updateProfile, success stores nothing locally. It returns the launching
                // intent with RESULT_OK and closes the screen without first dismissing the dialog.
                if (response!!.getBoolean("success")) {
                    setResult(Activity.RESULT_OK, intent)

                    Toast.makeText(this@EditProfileActivity, "Data profil berhasil diperbarui", Toast.LENGTH_LONG).show()

                    finish()
                } else {
                    loadingDialog.dismissIfNeeded()
                    API.handleMelviliaError(this@EditProfileActivity, response)
                }
            }

            // The screen stays open after a failure, independent of whether the parallel
            // updateCustomer request succeeded.
            override fun onError(anError: ANError?) {
                loadingDialog.dismissIfNeeded()
                API.sendToLoggly(this@EditProfileActivity, jsonObjectFinal, null, "islrest/rest/CustomerOperationRestService/updateServiceAccount", anError!!.errorCode.toString(), anError)
                API.handleErrorResponse(this@EditProfileActivity, anError)
            }
        })
    }

    /**
     * Runs for METRONET users after updateProfile has already sent updateCustomer. Its own
     * validation failures therefore stop only the billing request, while the customer email update
     * still goes ahead.
     */
    fun updateBillingAccount() {
        // Clears errors left by an earlier attempt before the checks run again.
        findViewById<TextInputLayout>(R.id.lastNameEditWrapper).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.firstNameWrapper).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.billingAccountEmailWrapper).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.billingAccountFaxWrapper).isErrorEnabled = false

        // check if the FIRST NAME edit text is empty
        val firstNameEditText = findViewById<EditText>(R.id.firstNameEditText)
        // Checks run in a fixed order: first name, last name, billing email present, then billing
        // email format. The first failure sets its wrapper's error and returns, leaving later
        // fields unchecked.
        if(!Validator.validateNotEmpty(firstNameEditText)){
            findViewById<TextInputLayout>(R.id.firstNameWrapper).error = "First Name harus diisi"
            return
        }

        // check if the LAST NAME edit text is empty
        val lastNameEditText = findViewById<EditText>(R.id.lastNameEditText)
        if(!Validator.validateNotEmpty(lastNameEditText)){
            findViewById<TextInputLayout>(R.id.lastNameEditWrapper).error = "Last Name harus diisi"
            return
        }

        // check if the EMAIL edit text is empty
        val billingEmailEditText = findViewById<EditText>(R.id.billingAccountEmailEditText)
        if(!Validator.validateNotEmpty(billingEmailEditText)){
            findViewById<TextInputLayout>(R.id.billingAccountEmailWrapper).error = "Email harus diisi"
            return
        }

        // check if the inputted email correspond to the valid format
        if(!Validator.validateEmail(findViewById<EditText>(R.id.billingAccountEmailEditText))){
            findViewById<TextInputLayout>(R.id.billingAccountEmailWrapper).error = "Format email belum sesuai"
            return
        }

        // Reached only when all four checks pass.
        this.loadingDialog.show()

        val requestParam = JSONObject()
        // Built as a map and wrapped with JSONObject(map), giving {"BillingAccount":
        // {"accountNumber", "firstname", "bacclastname", "baccemail1"}}.
        val updateBillingInput = HashMap<String, Any>()

        var newFirstName = findViewById<EditText>(R.id.firstNameEditText).text.toString()
        var newLastName = findViewById<EditText>(R.id.lastNameEditText).text.toString()
        var newEmail = findViewById<EditText>(R.id.billingAccountEmailEditText).text.toString()
        // The address is read here but not sent. It is only written to preferences on success.
        var newAddress = findViewById<EditText>(R.id.billingAccountAddressEditText).text.toString()

        // The billing account number comes from Session and is distinct from the customer and
        // service account numbers.
        updateBillingInput.put("accountNumber", Session.getBillingAccountNumber(preferences))
        updateBillingInput.put("firstname", newFirstName)
        updateBillingInput.put("bacclastname", newLastName)
        updateBillingInput.put("baccemail1", newEmail)

        findViewById<TextInputLayout>(R.id.billingAccountFaxWrapper).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.lastNameEditWrapper).isErrorEnabled = false
        findViewById<TextInputLayout>(R.id.firstNameWrapper).isErrorEnabled = false

        requestParam.put("BillingAccount", JSONObject(updateBillingInput))

        val context = this

        API.createPostRequest(this, "islrest/rest/CustomerOperationRestService/updateBillingAccount", requestParam).getAsJSONObject(object :
            JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                API.sendToLoggly(context, requestParam, response, "islrest/rest/CustomerOperationRestService/updateBillingAccount")
                // On success, the four local values go to preferences. Then the dialog is
                // dismissed and the screen closes with RESULT_OK and the launching intent.
                if(response!!.getBoolean("success")){
                    preferences.set("billingAccountFirstName", newFirstName)
                    preferences.set("billingAccountLastName", newLastName)
                    preferences.set("billingAccountEmail", newEmail)
                    preferences.set("billingAccountAddress", newAddress)
                    loadingDialog.dismissIfNeeded()
                    setResult(Activity.RESULT_OK, intent)
                    Toast.makeText(context, "Data profil berhasil diperbarui", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    loadingDialog.dismissIfNeeded()
                    API.handleMelviliaError(context, response)
                }
            }

            // Leaves preferences and the screen unchanged, so the user can edit and save again.
            override fun onError(anError: ANError?) {
                API.sendToLoggly(context, requestParam, null, "islrest/rest/CustomerOperationRestService/updateBillingAccount", anError!!.errorCode.toString(), anError)
                loadingDialog.dismissIfNeeded()
                API.handleErrorResponse(context, anError)
            }
        })

    }

    /**
     * Opens the country picker. Its reply comes back through onActivityResult, which reads the
     * code from the "selectedCountry" extra.
     */
    fun countryCodeOnClick(view: View){
        startActivityForResult(Intent(this, CountryCodeIndexActivity::class.java), 300)
    }

    /**
     * Runs for every result, cancelled or not. Only the country code view is refreshed, so edits
     * in the other fields stay; the new pick is saved only after a successful updateCustomer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK){
            // On RESULT_OK, data must be non-null and carry the "selectedCountry" extra. Any other
            // result code keeps the previous code.
            selectedCountryCode = data!!.getStringExtra("selectedCountry")
        }
        findViewById<TextView>(R.id.countryCodeEditText).text = selectedCountryCode
    }

    /**
     * Closes without saving or calling setResult, so the caller gets the default RESULT_CANCELED
     * even if updateCustomer already succeeded.
     */
    fun backOnClick(view: View){
        finish()
    }

}
