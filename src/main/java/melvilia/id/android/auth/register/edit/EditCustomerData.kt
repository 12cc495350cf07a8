/*
 * Lets the user correct registration details that RegisterConfirmationActivity hands over as a
 * JSON object through the static requestData. onCreate fills the form from that object: name,
 * email, phone, ID number, birthday, title as gender, and identity type as a spinner position. The
 * gender and birthday fields are changed by the click handlers, and setupGenderLayout redraws the
 * tiles from gender. continueOnClick checks the fields in a fixed order and stops at the first
 * failure. When every check passes, it writes the values as extras on the launching intent,
 * returns that intent with RESULT_OK and closes.
 */
package melvilia.id.android.auth.register.edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.auth.register.confirmation.RegisterConfirmationActivity
import melvilia.id.android.core.MelviliaCustomTextLayout
import melvilia.id.android.core.Constants
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Utils
import melvilia.id.android.core.Validator
import melvilia.id.android.dialogs.MelviliaDatePickerDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

class EditCustomerData : AppCompatActivity() {

    /**
     * Set from requestData's title in onCreate and changed only by the two gender click handlers;
     * continueOnClick returns its value as title.
     */
    lateinit var gender: Constants.Gender
    lateinit var localeIdn: Locale
    /**
     * Starts as the current time, but onCreate overwrites it from birth_date; the date picker
     * replaces the whole Calendar, and continueOnClick validates and returns it.
     */
    var birthday: Calendar = Calendar.getInstance()
    /**
     * Order matters: onCreate selects by index 0 to 2 and continueOnClick returns the selected
     * label, so reordering shifts both.
     */
    val idType = arrayOf("KTP", "Kitas", "Passport")

    companion object {
        // Static handoff set by instantiate() before launch, which onCreate reads. Started any
        // other way (as after the process was killed) it is uninitialized and the screen closes.
        lateinit var requestData: JSONObject
        fun hasData() = ::requestData.isInitialized
        // Request code passed to startActivityForResult, so the caller can tell this screen's
        // result apart.
        var EDIT_DATA = 100

        // requestData is assigned before the start because the new screen's onCreate reads it
        // instead of intent extras.
        fun instantiate(context: RegisterConfirmationActivity, data: JSONObject) {
            requestData = data
            val intent = Intent(context, EditCustomerData::class.java)
            context.startActivityForResult(intent, EDIT_DATA)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A process the system recreated after killing the app has lost what instantiate set.
        if (!hasData()) {
            finish()
            return
        }
        setContentView(R.layout.activity_edit_customer_data)

        localeIdn = Locale("in", "ID")

        // The !! makes a birth_date that DateUtils cannot read with the dd-MMMM-yyyy pattern throw
        // here, ending the screen's startup.
        birthday.time = DateUtils.fromDateString(
            requestData.getJSONObject("payment_information").getString("birth_date"),
            "dd-MMMM-yyyy"
        )!!

        // Only the exact title "Mr" gives MALE; any other string, such as "mr" or "Mrs", falls to
        // FEMALE.
        gender = if(requestData.getString("title") == "Mr") {
            Constants.Gender.MALE
        } else {
            Constants.Gender.FEMALE
        }
        setupGenderLayout()

        findViewById<EditText>(R.id.numberIDEditText).setText(
            requestData.getJSONObject("payment_information").getString("id_number")
        )
        findViewById<EditText>(R.id.fullNameEditText).setText(
            "${requestData.getString("firstname")} ${requestData.getString("lastname")}"
        )
        findViewById<EditText>(R.id.emailEditText).setText(
            requestData.getString("email")
        )
        findViewById<EditText>(R.id.mobileNumberEditText).setText(
            requestData.getString("mobile_number")
        )
        // Parses birth_date again rather than reading birthday, and shows it as a short date in
        // the Indonesian locale; only the displayed text changes format.
        findViewById<EditText>(R.id.birthdayEditText).setText(
            SimpleDateFormat("dd MMM yyyy", localeIdn).format(
                DateUtils.fromDateString(
                    requestData.getJSONObject("payment_information").getString("birth_date"),
                    "dd-MMMM-yyyy"
                )
            )
        )

        val spinnerAdapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, idType
        )
        findViewById<Spinner>(R.id.spinner).adapter = spinnerAdapter
        // The stored value "KTP ID" differs from the spinner label "KTP", so it is mapped by hand;
        // any other value leaves the spinner on its default first item, KTP.
        when(requestData.getJSONObject("payment_information").getString("identity_type")) {
            "KTP ID" -> findViewById<Spinner>(R.id.spinner).setSelection(0)
            "Kitas" -> findViewById<Spinner>(R.id.spinner).setSelection(1)
            "Passport" -> findViewById<Spinner>(R.id.spinner).setSelection(2)
        }
        findViewById<Spinner>(R.id.spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(adapterView: AdapterView<*>) {}
            override
            fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {

            }
        }

        // Hides the keyboard on any touch of the background; returning false leaves the event
        // unconsumed, so normal touch handling still runs.
        findViewById<LinearLayout>(R.id.rootLayout).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                Utils.dismissKeyboard(view)
                return false
            }
        })
    }

    /**
     * Redraws both gender tiles from the gender field: the chosen one gets rounded_yellow and the
     * other plain rounded, so it must run after every change to gender.
     */
    fun setupGenderLayout() {
        if (gender == Constants.Gender.MALE) {
            // Set Male Layout selected
            findViewById<RelativeLayout>(R.id.maleLayout).setBackgroundResource(R.drawable.rounded_yellow)
            findViewById<TextView>(R.id.maleTitle).setTextColor(resources.getColor(R.color.white))
            findViewById<ImageView>(R.id.iconMale).setColorFilter(resources.getColor(R.color.white))

            // Set Female Layout unselected
            findViewById<RelativeLayout>(R.id.femaleLayout).setBackgroundResource(R.drawable.rounded)
            findViewById<TextView>(R.id.femaleTitle).setTextColor(resources.getColor(R.color.white))
            findViewById<ImageView>(R.id.iconFemale).setColorFilter(resources.getColor(R.color.white))
        } else {
            // Set Male Layout unselected
            findViewById<RelativeLayout>(R.id.maleLayout).setBackgroundResource(R.drawable.rounded)
            findViewById<TextView>(R.id.maleTitle).setTextColor(resources.getColor(R.color.white))
            findViewById<ImageView>(R.id.iconMale).setColorFilter(resources.getColor(R.color.white))

            // Set Female Layout selected
            findViewById<RelativeLayout>(R.id.femaleLayout).setBackgroundResource(R.drawable.rounded_yellow)
            findViewById<TextView>(R.id.femaleTitle).setTextColor(resources.getColor(R.color.white))
            findViewById<ImageView>(R.id.iconFemale).setColorFilter(resources.getColor(R.color.white))
        }
    }

    fun birthdayOnClick(view: View) {
        val datePickerDialog = MelviliaDatePickerDialog(this@EditCustomerData, birthday, object: MelviliaDatePickerDialog.DateListener {
            override fun onDateSet(selectedDate: Calendar) {
                // Replaces the field with the dialog's Calendar and reformats the text from it, so
                // the field and the shown date stay in step.
                birthday = selectedDate
                findViewById<EditText>(R.id.birthdayEditText)
                    .setText(SimpleDateFormat("dd MMM yyyy", localeIdn).format(birthday.time))
            }
        })
    }

    fun maleLayoutOnClick(view: View) {
        gender = Constants.Gender.MALE
        setupGenderLayout()
    }

    /**
     * Closes without setResult, so the caller gets RESULT_CANCELED and no extras.
     */
    fun backOnClick(view: View) {
        finish()
    }

    fun femaleLayoutOnClick(view: View) {
        gender = Constants.Gender.FEMALE
        setupGenderLayout()
    }

    fun continueOnClick(view: View) {
        // Clears every wrapper's error first, so only the one message from the first failing check
        // in the else-if chain below is shown.
        findViewById<MelviliaCustomTextLayout>(R.id.numberIDWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.fullNameWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.emailWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.mobileNumberWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.birthdayWrapper).isErrorEnabled = false

        if(!Validator.validateNotEmpty(findViewById(R.id.numberIDEditText))) {
            findViewById<MelviliaCustomTextLayout>(R.id.numberIDWrapper)
                .error = "No. ID harus diisi"
        } else if(!Validator.validateNotEmpty(findViewById(R.id.fullNameEditText))) {
            findViewById<MelviliaCustomTextLayout>(R.id.fullNameWrapper)
                .error = "Nama harus diisi"
        } else if(!Validator.validateNotEmpty(findViewById(R.id.emailEditText))) {
            findViewById<MelviliaCustomTextLayout>(R.id.emailWrapper)
                .error = "Email harus diisi"
        } else if(!Validator.validateEmail(findViewById(R.id.emailEditText))) {
            findViewById<MelviliaCustomTextLayout>(R.id.emailWrapper)
                .error = "Format email belum sesuai"
        } else if(!Validator.validateNotEmpty(findViewById(R.id.mobileNumberEditText))) {
            // After this not-empty check passes, the number must start with 8 and have at least 9
            // characters: "812345678" passes, "81234567" fails on length and "0812345678" fails on
            // the first character.
            findViewById<MelviliaCustomTextLayout>(R.id.mobileNumberWrapper)
                .error = "Nomor HP harus diisi"
        } else if(findViewById<EditText>(R.id.mobileNumberEditText).text
                .toString().substring(0,1) != "8") {
            findViewById<MelviliaCustomTextLayout>(R.id.mobileNumberWrapper)
                .error = "Nomor HP dimulai dengan '8XX'"
        } else if(findViewById<EditText>(R.id.mobileNumberEditText).text
                .toString().length < 9) {
            findViewById<MelviliaCustomTextLayout>(R.id.mobileNumberWrapper)
                .error = "Nomor HP minimal 9 karakter"
        } else if(!Validator.validateNotEmpty(findViewById(R.id.birthdayEditText))) {
            findViewById<MelviliaCustomTextLayout>(R.id.birthdayWrapper)
                .error = "Tanggal lahir harus diisi"
        } else if(!Validator.validateBirthdayYear(birthday)) {
            findViewById<MelviliaCustomTextLayout>(R.id.birthdayWrapper)
                .error = "Umur kamu belum mencukupi untuk mendaftar"
        } else {
            // Pass the data to intent:
            intent.putExtra("title", gender.value)
            // The extras go on the intent that launched this screen, which is then returned as the
            // result.
            intent.putExtra("numberID", findViewById<EditText>(R.id.numberIDEditText).text.toString())
            intent.putExtra("firstName", Utils.getFirstName(findViewById<EditText>(R.id.fullNameEditText).text.toString()))
            intent.putExtra("lastName", Utils.getLastName(findViewById<EditText>(R.id.fullNameEditText).text.toString().trim()))
            intent.putExtra("email", findViewById<EditText>(R.id.emailEditText).text.toString())
            intent.putExtra("mobileNumber", findViewById<EditText>(R.id.mobileNumberEditText).text.toString())
            // Written with the same dd-MMMM-yyyy pattern that onCreate parsed, so the returned
            // birthday keeps the incoming format.
            intent.putExtra("birthday", DateUtils.toDefaultDisplayString(birthday.time, "dd-MMMM-yyyy")!!)
            // Reverses the mapping in onCreate: the label "KTP" goes back as "KTP ID", while Kitas
            // and Passport pass through unchanged.
            intent.putExtra("idType", if(findViewById<Spinner>(R.id.spinner).selectedItem.toString() == "KTP") "KTP ID" else findViewById<Spinner>(R.id.spinner).selectedItem.toString())

            // Hands the same JSON object back through the caller's static field; it is not updated
            // here, and the edited values travel only as extras.
            RegisterConfirmationActivity.requestData = requestData
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
