/*
 * Collects identity, birthday, installation date, referral source, address details and payment
 * method for a registration in progress, then adds them to a shared JSON request and opens the
 * confirmation screen. A caller stores that request through instantiate in the companion object.
 * onCreate closes the screen when the request is missing; otherwise setupUI refills the fields
 * from an earlier "payment_information" entry if there is one. The date pickers and the
 * payment-method screen fill birthday, installationDate and the payment field. continueOnClick
 * checks the fields in a fixed order, stops at the first failure, and only then writes into the
 * same request object.
 */
package melvilia.id.android.auth.register.customerData

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.activities.payments.PaymentMethodSelectionActivity
import melvilia.id.android.auth.register.confirmation.RegisterConfirmationActivity
import melvilia.id.android.core.MelviliaCustomTextLayout
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Utils
import melvilia.id.android.core.Validator
import melvilia.id.android.dialogs.MelviliaDatePickerDialog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CustomerDataActivity : AppCompatActivity() {

    /**
     * Built in onCreate after the data check; continueOnClick uses it to build the
     * "payment_information" value.
     */
    lateinit var presenter: CustomerDataPresenter
    /**
     * Array order sets the spinner positions that setupUI selects by index. Position 0 is shown as
     * "KTP" but stored as "KTP ID" in both directions.
     */
    val idType = arrayOf("KTP", "Kitas", "Passport")
    /**
     * Position 0 is a prompt, not an answer. setupUI selects indexes 1 to 11 by this exact order,
     * so reordering or inserting entries means changing that mapping too.
     */
    val infoList = arrayOf("Dari mana Kamu tahu tentang Melvilia Home?", "Melvilia Inspire Magazine", "Facebook/Instagram/Twitter", "Website", "Melvilia Store & Melvilia Home Care", "Others Printed Material", "Billboard", "Radio", "Television", "Exhibition", "Friends or Family", "Lainnya")
    /**
     * Starts as the current moment and is replaced by the birthday picker or by setupUI.
     * continueOnClick validates this Calendar, not the birthday text.
     */
    var birthday: Calendar = Calendar.getInstance()
    /**
     * continueOnClick reads this only after the installation text check passes. In this code, that
     * text is set only together with this field, by setupUI or the picker.
     */
    lateinit var installationDate: Date
    /**
     * Used only to format picked dates as "dd MMM yyyy" for display. Stored values use
     * "dd-MMMM-yyyy" through DateUtils instead.
     */
    lateinit var localeIdn: Locale
    lateinit var preferences: Preferences
    /**
     * Request code for the payment-method screen; onActivityResult accepts a result only when its
     * code matches this one.
     */
    val GO_TO_PAYMENT_METHOD = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A process the system recreated after killing the app has lost what instantiate set.
        if (!hasData()) {
            // Returning before setContentView means no view lookups, presenter or listeners are
            // created for a screen that is closing.
            finish()
            return
        }
        setContentView(R.layout.activity_customer_data)
        presenter = CustomerDataPresenter(this)
        preferences = Preferences(this)
        localeIdn = Locale("in", "ID")
        //Set up spinner
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, idType)
        val spinner = findViewById<Spinner>(R.id.spinner)
        spinner.adapter = spinnerAdapter
        // The empty listener keeps no selection state; continueOnClick reads spinner.selectedItem
        // directly.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            }

        }

        //Set up second spinner
        val spinnerInfoAdapter = object : ArrayAdapter<String>(this, R.layout.spinner_item, infoList) {
            // Dropdown rows are recycled through convertView, so both branches must set a colour.
            // Without the else, a reused row could keep the hint's gray.
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {

                val view: View = super.getDropDownView(position, convertView, parent)
                val tv: TextView = view as TextView
                if (position == 0) {
                    // Set the hint text color gray
                    tv.setTextColor(resources.getColor(R.color.lightGray))
                } else {
                    tv.setTextColor(resources.getColor(R.color.black))
                }
                return view
            }

            // Disabling position 0 stops the prompt being picked from the dropdown. It is still
            // the spinner's initial selection, which is why continueOnClick rejects position 0.
            override fun isEnabled(position: Int): Boolean {
                if (position == 0) {
                    return false
                } else {
                    return true
                }
            }
        }
        val infoSpinner = findViewById<Spinner>(R.id.spinnerInfo)
        infoSpinner.adapter = spinnerInfoAdapter
        infoSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            }

        }

        val rootLayout = findViewById<LinearLayout>(R.id.rootLayout)
        // Touching the background hides the keyboard. Returning false leaves the touch unconsumed,
        // so it continues to other handling.
        rootLayout.setOnTouchListener { view, motionEvent ->
            Utils.dismissKeyboard(view)
            false
        }
        setupUI()
    }

    private fun setupUI() {
        val customerData = requestData
        // The key exists when the request given to instantiate already holds payment information,
        // for example one that continueOnClick filled earlier. Without it, the fields stay empty.
        if (customerData.has("payment_information")) {

            val paymentInformation = customerData.getJSONObject("payment_information")
            // Both dates are parsed with the same "dd-MMMM-yyyy" pattern that continueOnClick
            // writes. The !! throws if DateUtils returns null for an unparsable string.
            birthday.time = DateUtils.fromDateString(paymentInformation.getString("birth_date"), "dd-MMMM-yyyy")!!
            installationDate = DateUtils.fromDateString(paymentInformation.getString("installation_date"), "dd-MMMM-yyyy")!!
            findViewById<EditText>(R.id.numberIDEditText).setText(paymentInformation.getString("id_number"))
            // An identity type not listed here leaves the spinner at its default position 0, which
            // is "KTP".
            when (paymentInformation.getString("identity_type")) {
                "KTP ID" -> {
                    findViewById<Spinner>(R.id.spinner).setSelection(0)
                }

                "Kitas" -> {
                    findViewById<Spinner>(R.id.spinner).setSelection(1)
                }

                "Passport" -> {
                    findViewById<Spinner>(R.id.spinner).setSelection(2)
                }
            }

            // Position 0 of the info spinner is the hint entry
            when (paymentInformation.getString("reference_id")) {
                "Melvilia Inspire Magazine" -> {
                    // Indexes follow infoList. A reference_id not listed here leaves the spinner
                    // on the prompt, so continueOnClick will ask for a choice again.
                    findViewById<Spinner>(R.id.spinnerInfo).setSelection(1)
                }

                "Facebook/Instagram/Twitter" -> {
                    findViewById<Spinner>(R.id.spinnerInfo).setSelection(2)
                }

                "Website" -> {
                    findViewById<Spinner>(R.id.spinnerInfo).setSelection(3)
                }

                "Melvilia Store & Melvilia Home Care" -> {
                    findViewById<Spinner>(R.id.spinnerInfo).setSelection(4)
                }

                "Others Printed Material" -> {
                    findViewById<Spinner>(R.id.spinnerInfo).setSelection(5)
                }

                "Billboard" -> {
                    findViewById<Spinner>(R.id.spinnerInfo).setSelection(6)
                }

                "Radio" -> {
                    findViewById<Spinner>(R.id.spinnerInfo).setSelection(7)
                }

                "Television" -> {
                    findViewById<Spinner>(R.id.spinnerInfo).setSelection(8)
                }

                "Exhibition" -> {
                    findViewById<Spinner>(R.id.spinnerInfo).setSelection(9)
                }

                "Friends or Family" -> {
                    findViewById<Spinner>(R.id.spinnerInfo).setSelection(10)
                }

                "Lainnya" -> {
                    findViewById<Spinner>(R.id.spinnerInfo).setSelection(11)
                }
            }

            findViewById<EditText>(R.id.paymentMethodEditText).setText(paymentInformation.getString("payment_method"))
            // The field shows the stored "dd-MMMM-yyyy" string, while the picker writes "dd MMM
            // yyyy". Validation and output use the birthday and installationDate values, not this
            // text.
            findViewById<EditText>(R.id.birthdayEditText).setText(paymentInformation.getString("birth_date"))
            findViewById<EditText>(R.id.installationEditText).setText(paymentInformation.getString("installation_date"))
            // These two keys are read from the top level of the request, not from
            // payment_information. getString throws a JSONException if either is absent.
            findViewById<EditText>(R.id.streetNumberEditText).setText(customerData.getString("street_number"))
            findViewById<EditText>(R.id.propertyDetail).setText(customerData.getString("property_detail"))
        }
    }

    fun backOnClick(view: View) {
        finish()
    }

    fun continueOnClick(view: View) {
        // Every wrapper error is cleared first, so after this call only the first failing check
        // below shows an error.
        findViewById<MelviliaCustomTextLayout>(R.id.numberIDWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.birthdayWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.installationWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.paymentMethodWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.detailaddressWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.streetNumberWrapper).isErrorEnabled = false
        findViewById<MelviliaCustomTextLayout>(R.id.spinnerWrapper).isErrorEnabled = false
        val numberIdEditText = findViewById<EditText>(R.id.numberIDEditText)
        if (!Validator.validateNotEmpty(numberIdEditText)) {
            findViewById<MelviliaCustomTextLayout>(R.id.numberIDWrapper).error =
                "No. ID harus diisi"
            return
        }

        val birthdayEditText = findViewById<EditText>(R.id.birthdayEditText)
        if (!Validator.validateNotEmpty(birthdayEditText)) {
            findViewById<MelviliaCustomTextLayout>(R.id.birthdayWrapper).error =
                "Tanggal lahir harus dipilih"
            return
        }

        val infoSpinner = findViewById<Spinner>(R.id.spinnerInfo)
        if (infoSpinner.selectedItemPosition == 0) {
            findViewById<MelviliaCustomTextLayout>(R.id.spinnerWrapper).error =
                "Dari mana Kamu tahu tentang Melvilia Home?"
            return
        }

        val streetNumberEditText = findViewById<EditText>(R.id.streetNumberEditText)
        if (!Validator.validateNotEmpty(streetNumberEditText)) {
            findViewById<MelviliaCustomTextLayout>(R.id.streetNumberWrapper).error =
                "Nomor rumah harus diisi"
            return
        }

        val propertyDetailEditText = findViewById<EditText>(R.id.propertyDetail)
        if (!Validator.validateNotEmpty(propertyDetailEditText)) {
            findViewById<MelviliaCustomTextLayout>(R.id.detailaddressWrapper).error =
                "Detail alamat harus diisi"
            return
        }

        val installationEditText = findViewById<EditText>(R.id.installationEditText)
        if (!Validator.validateNotEmpty(installationEditText)) {
            findViewById<MelviliaCustomTextLayout>(R.id.installationWrapper).error =
                "Tanggal instalasi harus dipilih"
            return
        }

        // The age check runs only after all the emptiness checks pass. birthday always holds a
        // value, but before a pick it is the current moment.
        if (!Validator.validateBirthdayYear(birthday)) {
            findViewById<MelviliaCustomTextLayout>(R.id.birthdayWrapper).error =
                "Umur kamu belum mencukupi untuk mendaftar"
            return
        }

        if (!Validator.validateInstallationDate(installationDate)) {
            findViewById<MelviliaCustomTextLayout>(R.id.installationWrapper).error =
                "Tanggal instalasi minimal 7 hari dari hari ini."
            return
        }

        val paymentEditText = findViewById<EditText>(R.id.paymentMethodEditText)
        if (!Validator.validateNotEmpty(paymentEditText)) {
            findViewById<MelviliaCustomTextLayout>(R.id.paymentMethodWrapper).error =
                "Pilih salah satu metode pembayaran"
            return
        }

        // Writes begin only after every check has passed, so a failed attempt leaves requestData
        // unchanged.
        val streetNumber = streetNumberEditText.text.toString()
        val propertyDetail = propertyDetailEditText.text.toString()
        // This is the companion's object itself, modified in place, so the caller's reference sees
        // the new keys as well.
        val customerData = requestData
        customerData.put("street_number", streetNumber)
        customerData.put("property_detail", propertyDetail)

        val idNumber =  numberIdEditText.text.toString()
        val spinner = findViewById<Spinner>(R.id.spinner)
        // The "KTP" label becomes "KTP ID", the form setupUI maps back to position 0. "Kitas" and
        // "Passport" are stored as shown.
        val identityType = if (spinner.selectedItem.toString() == "KTP") "KTP ID" else spinner.selectedItem.toString()
        val paymentMethod = paymentEditText.text.toString()
        // The stored value is the label text itself, which setupUI matches string by string to
        // restore the selection.
        val referenceId = infoSpinner.selectedItem.toString()
        val birthDate = DateUtils.toDefaultDisplayString(birthday.time, "dd-MMMM-yyyy")!!
        // This local shadows the field, so the field must be read through this.installationDate.
        // The pattern matches the one setupUI parses.
        val installationDate = DateUtils.toDefaultDisplayString(this.installationDate, "dd-MMMM-yyyy")!!
        customerData.put(
            "payment_information",
            presenter.attachPaymentInformation(
                paymentMethod,
                referenceId,
                identityType,
                idNumber,
                birthDate,
                installationDate,
            )
        )

        //go to confirmation page
        RegisterConfirmationActivity.instantiate(this, customerData)
    }

    /**
     * The result comes back through onActivityResult, which copies the "paymentMethod" extra into
     * the payment field.
     */
    fun paymentMethodOnClick(view: View) {
        val intent = Intent(this, PaymentMethodSelectionActivity::class.java)
        intent.putExtra("fromCustomerData", true)
        startActivityForResult(intent, GO_TO_PAYMENT_METHOD)
    }

    fun installationOnClick(view: View) {
        val calendar = Calendar.getInstance()
        // The picker opens seven days ahead. For example, day 28 plus 7 gives day 35, which a
        // lenient Calendar rolls into the next month. The later set calls put back the month and
        // year it already holds. The seven-day minimum itself is enforced by
        // Validator.validateInstallationDate.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 7)
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH))
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR))
        val dateListener = object: MelviliaDatePickerDialog.DateListener{
            override fun onDateSet(selectedDate: Calendar) {
                // The picked date is stored for validation, and the field gets an Indonesian "dd
                // MMM yyyy" display string.
                installationDate = selectedDate.time
                findViewById<EditText>(R.id.installationEditText).setText(
                    SimpleDateFormat(
                    "dd MMM yyyy", localeIdn).format(installationDate)
                )
            }
        }
        MelviliaDatePickerDialog(this@CustomerDataActivity, calendar, dateListener)
    }

    fun birthdayOnClick(view: View) {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE))
        calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH))
        // The picker opens exactly 17 years before today. The age rule itself is left to
        // Validator.validateBirthdayYear.
        calendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR) - 17)
        val dateListener = object: MelviliaDatePickerDialog.DateListener{
            override fun onDateSet(selectedDate: Calendar) {
                // Keeps the picker's Calendar object itself as birthday, instead of copying its
                // fields into the existing one.
                birthday = selectedDate
                findViewById<EditText>(R.id.birthdayEditText).setText(
                    SimpleDateFormat(
                        "dd MMM yyyy", localeIdn).format(birthday.time)
                )
            }
        }
        MelviliaDatePickerDialog(this@CustomerDataActivity, calendar, dateListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and other request codes are ignored. On RESULT_OK, the !! assumes the
        // payment screen returned an Intent.
        if (resultCode == Activity.RESULT_OK && requestCode == GO_TO_PAYMENT_METHOD) {
            findViewById<EditText>(R.id.paymentMethodEditText).setText(data!!.getStringExtra("paymentMethod"))
        }
    }

    companion object {
        /**
         * Static, so the screen reads the object the caller passed instead of an Intent extra.
         * Opened any other way (as after the process was killed) the screen closes itself.
         * continueOnClick adds its keys to this same object.
         */
        lateinit var requestData: org.json.JSONObject
        /**
         * Checks whether requestData has been assigned, without reading it, because reading an
         * unset lateinit would throw.
         */
        fun hasData() = ::requestData.isInitialized
        fun instantiate(
            context: Context,
            data: org.json.JSONObject
        ) {
            // Assigned before the screen starts, so onCreate finds it. A later call replaces the
            // object for any screen that reads it afterwards.
            requestData = data
            val intent = Intent(context, CustomerDataActivity::class.java)
            context.startActivity(intent)
        }
    }
}
