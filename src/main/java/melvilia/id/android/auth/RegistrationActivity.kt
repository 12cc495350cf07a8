/*
 * Collects a registration form (full name, email, mobile number and a gender choice) and validates
 * it on continue. On success it splits the name, has the presenter build customer JSON, stores
 * that JSON in preferences and opens the coverage-check screen with it. The selected gender is
 * kept in a field that the two gender handlers set before restyling both options.
 */
package melvilia.id.android.auth

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.auth.register.RegistrationPresenter
import melvilia.id.android.auth.register.coverage.CheckCoverageActivity
import melvilia.id.android.core.Constants
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Utils
import melvilia.id.android.core.Validator

import java.util.Locale

import kotlinx.android.synthetic.main.activity_registration.*

class RegistrationActivity : AppCompatActivity() {
    lateinit var presenter: RegistrationPresenter
    lateinit var preferences: Preferences
    lateinit var localeIdn: Locale
    // Starts as MALE, so continueOnClick sends MALE's value if neither gender option is tapped.
    var gender: Constants.Gender = Constants.Gender.MALE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        preferences = Preferences(this)
        presenter = RegistrationPresenter(this)
        localeIdn = Locale("in", "ID")

        // Hides the soft keyboard when the background is touched; returning false leaves the touch
        // unconsumed.
        rootLayout.setOnTouchListener { view, _ ->
            Utils.dismissKeyboard(view)
            false
        }
    }

    fun backOnClick(view: View) {
        finish()
    }

    fun maleLayoutOnClick(view: View) {
        gender = Constants.Gender.MALE
        setupGenderLayout()
    }

    fun femaleLayoutOnClick(view: View) {
        gender = Constants.Gender.FEMALE
        setupGenderLayout()
    }

    fun continueOnClick(view: View) {
        // Clears earlier errors first, so only the current first failing check shows a message.
        fullNameWrapper.isErrorEnabled = false
        emailWrapper.isErrorEnabled = false
        phoneWrapper.isErrorEnabled = false

        // Checks return at the first failure, so missing name, email or phone is reported before
        // email format or phone prefix and length.
        if (!Validator.validateNotEmpty(fullNameEditText)){
            fullNameWrapper.error = "Nama harus diisi"
            return
        }

        if (!Validator.validateNotEmpty(emailEditText)){
            emailWrapper.error = "Email harus diisi"
            return
        }

        if (!Validator.validateNotEmpty(mobileNumberEditText)){
            phoneWrapper.error = "Nomor HP harus diisi"
            return
        }

        if (!Validator.validateEmail(emailEditText)){
            emailWrapper.error = "Format email belum sesuai"
            return
        }

        // The first digit must be 8, and the length check follows: "81234567" passes here but
        // fails below with 8 characters, while "812345678" passes both.
        if (mobileNumberEditText.text.toString().substring(0, 1) != "8"){
            phoneWrapper.error = "Nomor HP dimulai dengan '8XX'"
            return
        }

        if (mobileNumberEditText.text.toString().length < 9){
            phoneWrapper.error = "Nomor HP minimal 9 karakter"
            return
        }

        val firstName = Utils.getFirstName(fullNameEditText.text.toString())
        val lastName = Utils.getLastName(fullNameEditText.text.toString())
        val email = emailEditText.text.toString()
        val mobileNumber = mobileNumberEditText.text.toString()

        // The same JSON object is saved under "customerDataJSON" as a string and passed to
        // CheckCoverageActivity.
        val jsonCustomer = presenter.attachCustomerData(gender.value, firstName!!, lastName!!, email, mobileNumber)

        preferences.set("customerDataJSON", jsonCustomer.toString())

        CheckCoverageActivity.instantiate(this, jsonCustomer)
    }

    // The selected option gets the yellow rounded background with a white title and icon, and the
    // other gets the plain rounded background with light gray.
    fun setupGenderLayout() {
        if(gender == Constants.Gender.MALE) {
            maleLayout.setBackgroundResource(R.drawable.rounded_yellow)
            maleTitle.setTextColor(resources.getColor(R.color.white))
            iconMale.setColorFilter(resources.getColor(R.color.white))

            femaleLayout.setBackgroundResource(R.drawable.rounded)
            femaleTitle.setTextColor(resources.getColor(R.color.lightGray))
            iconFemale.setColorFilter(resources.getColor(R.color.lightGray))
        } else {
            maleLayout.setBackgroundResource(R.drawable.rounded)
            maleTitle.setTextColor(resources.getColor(R.color.lightGray))
            iconMale.setColorFilter(resources.getColor(R.color.lightGray))

            femaleLayout.setBackgroundResource(R.drawable.rounded_yellow)
            femaleTitle.setTextColor(resources.getColor(R.color.white))
            iconFemale.setColorFilter(resources.getColor(R.color.white))
        }
    }
}
