/*
 * Displays the signed-in user's profile from stored preferences and Session helpers, and re-syncs
 * it through Session.syncProfile on demand. setupUI copies the stored values into the views and
 * picks the layout for the user type. It runs in onCreate, on every onResume and after each
 * successful sync. A sync is started either by pull-to-refresh or by the edit screen returning
 * RESULT_OK. Session.syncProfile reports back through a handler that stops the refresh spinner
 * whichever way the sync ends.
 */
package melvilia.id.android.activities.accounts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.activities.accounts.Home.EditProfileActivity
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.models.ServiceInstance

import kotlinx.android.synthetic.main.activity_my_profile.*

class MyProfileActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_profile)

        setupUI()

        // Pull-to-refresh starts a sync; the spinner is cleared in the sync callbacks, not here.
        swipeRefreshLayout.setOnRefreshListener {
            syncProfile()
        }
    }

    // Only the success path redraws the views; on failure the spinner stops and the values already
    // stored stay on screen. Both callbacks must reset isRefreshing, or the spinner keeps turning.
    fun syncProfile() {
        Session.syncProfile(this, object: Session.syncHandler {
            override fun onSuccess() {
                swipeRefreshLayout.isRefreshing = false
                setupUI()
            }

            override fun onFailure() {
                swipeRefreshLayout.isRefreshing = false
            }
        })
    }

    fun setupUI() {
        val preferences = Preferences(this)

        fullNameTextView.text = preferences.getString("firstName") + " " + preferences.getString("lastName")
        accountNumberTextView.text = Session.getAccountNumber(preferences)
        emailTextView.text = preferences.getString("email")
        phoneNumberTextView.text = preferences.getString("mobileNumber")
        addressTextView.text = Session.getCustomerAddress(preferences)
        idNumberTextView.text = preferences.getString("idNumber")
        billingAccountPhoneTextView.text = preferences.getString("billingAccountPhone")
        countryCodeTextView.text = preferences.getString("countryCode")
        // A null birthday shows "-"; otherwise it is formatted as day, short month name and
        // four-digit year.
        val birthday = Session.getBirthday(preferences)
        if(birthday == null){
            birthdayTextView.text = "-"
        }else{
            birthdayTextView.text = DateUtils.toDisplayString(birthday,"dd MMM yyyy")
        }
        // Optional fields show "-" when the stored value is null, blank or the literal text
        // "null", so a stored "null" string never appears on screen. Fax and npwp below follow the
        // same rule.
        if(preferences.getString("billingAccountFax").isNullOrBlank() || preferences.getString("billingAccountFax") == "null"){
            billingAccountFaxTextView.text = "-"
        }else{
            billingAccountFaxTextView.text = preferences.getString("billingAccountFax")
        }
        if(preferences.getString("fax").isNullOrBlank() || preferences.getString("fax") == "null"){
            faxTextView.text = "-"
        }else{
            faxTextView.text = preferences.getString("fax")
        }
        if(preferences.getString("npwp").isNullOrBlank() || preferences.getString("npwp") == "null"){
            npwpTextView.text = "-"
        }else{
            npwpTextView.text = preferences.getString("npwp")
        }

        // HOME users get the orange theme and the ID number, with the billing, service, npwp and
        // fax sections hidden, and the birthday row left as it is. Every other type gets the
        // primary-color theme with those sections shown, and the birthday and ID number hidden.
        // Both branches set the visibilities they depend on because setupUI reruns on each resume
        // and after each sync.
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.HOME) {
            icBack.setBackgroundResource(R.drawable.ic_back_orange)
            personalInfoText.setTextColor(resources.getColor(R.color.orange))
            billingAccountLayout.setVisibility(View.GONE)
            serviceAccountLayout.setVisibility(View.GONE)
            idNumberTextView.text = preferences.getString("idNumber")
            idNumberLayout.setVisibility(View.VISIBLE)
            npwpLayout.setVisibility(View.GONE)
            faxLayout.setVisibility(View.GONE)
        } else {
            billingAccountLayout.setVisibility(View.VISIBLE)
            serviceAccountLayout.setVisibility(View.VISIBLE)
            icBack.setBackgroundResource(R.drawable.ic_back_blue)
            personalInfoText.setTextColor(resources.getColor(R.color.colorPrimary))
            birthdayLayout.setVisibility(View.GONE)
            idNumberLayout.setVisibility(View.GONE)
            npwpLayout.setVisibility(View.VISIBLE)
            faxLayout.setVisibility(View.VISIBLE)
            // Billing account values come through Session getters rather than raw preference keys.
            billingAccountNumberTextView.text = Session.getBillingAccountNumber(preferences)
            billingAccountFullNameTextView.text = Session.getBillingAccountFirstName(preferences) + " " + Session.getBillingAccountLastName(preferences)
            billingAccountLastNameTextView.text = Session.getBillingAccountLastName(preferences)
            billingAccountEmailTextView.text = Session.getBillingAccountEmail(preferences)
            billingAccountAddressTextView.text = Session.getBillingAccountAddress(preferences)
            serviceAccountNumberTextView.text = preferences.getString("serviceAccountNumber")
            // With a blank or "null" last name only the first name is shown. Otherwise the result
            // is the first name, two spaces, then the last name.
            if(preferences.getString("serviceAccountLastName").isNullOrBlank() || preferences.getString("serviceAccountLastName") == "null"){
                serviceAccountFullNameTextView.text = "${preferences.getString("serviceAccountFirstName")}"
            }else{
                serviceAccountFullNameTextView.text = preferences.getString("serviceAccountFirstName") + "  " + preferences.getString("serviceAccountLastName")
            }

            serviceAccountLastNameTextView.text = preferences.getString("serviceAccountLastName")
            serviceAccountEmailTextView.text = preferences.getString("serviceAccountEmail")
            serviceAccountPhoneTextView.text = preferences.getString("serviceAccountPhone")
            serviceAccountAddressTextView.text = Session.getServiceAccountAddress(preferences)
        }
    }

    fun backOnClick(view: View) {
        finish()
    }

    fun editProfileOnClick(view: View) {
        // Request code 10 is passed, but onActivityResult checks only the result code.
        startActivityForResult(Intent(this, EditProfileActivity::class.java), 10)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK result triggers a sync, which redraws the views on success. A cancelled
        // edit changes nothing beyond the redraw in onResume.
        if (resultCode == Activity.RESULT_OK)
            syncProfile()
    }

    override fun onResume() {
        super.onResume()
        // Redraws from preferences each time the screen returns, so stored values that changed
        // while it was hidden appear without a sync.
        setupUI()
    }
}
