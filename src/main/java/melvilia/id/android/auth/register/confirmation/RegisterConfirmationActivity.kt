/*
 * Shows a registration summary drawn from one shared JSON request, and submits the order only once
 * the terms are ticked and an OTP is entered. instantiate stores the JSON in the companion and
 * starts the screen. onCreate closes the screen if that JSON is absent, then setupUI fills every
 * view from it. OTP requests start a 60-second countdown that locks the resend control. The
 * presenter answers through the four View callbacks, each of which dismisses the loading dialog.
 * Customer-data edits return through onActivityResult, are written into the same JSON, and setupUI
 * redraws the summary.
 */
package melvilia.id.android.auth.register.confirmation

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.auth.LoginActivity
import melvilia.id.android.auth.register.coverage.CheckCoverageActivity
import melvilia.id.android.auth.register.edit.EditCustomerData
import melvilia.id.android.core.API
import melvilia.id.android.core.Alert
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Utils
import melvilia.id.android.core.Validator
import melvilia.id.android.dialogs.LoadingDialog

import com.androidnetworking.error.ANError

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

class RegisterConfirmationActivity : AppCompatActivity(), RegisterConfirmationPresenter.View {

    companion object {
        /**
         * Held in the companion so instantiate() can hand the data over before the activity
         * exists. It must be set before onCreate runs, or the screen closes itself (as after the
         * process was killed). The edit results below change this same object in place.
         */
        lateinit var requestData : JSONObject

        /**
         * Checks the property reference rather than reading requestData, so asking never throws
         * the uninitialized-lateinit exception.
         */
        fun hasData() = ::requestData.isInitialized

        fun instantiate(context: Context, data: JSONObject) {
            // Must be assigned before startActivity so that onCreate of the new instance finds it;
            // a later call replaces the object for any instance still open as well.
            requestData = data
            context.startActivity(Intent(context, RegisterConfirmationActivity::class.java))
        }
    }

    lateinit var presenter          : RegisterConfirmationPresenter
    lateinit var loadingDialog      : LoadingDialog
    /**
     * Supplies the month names for the displayed dates; setupUI needs it, so it has to be set
     * before setupUI is first called.
     */
    lateinit var localeIdn          : Locale
    /**
     * Set only by checkListOnClick and read by addOrderOnClick; it starts false on every creation,
     * so the order stays blocked until the user ticks the box.
     */
    var isCheckListAgreement = false
    /**
     * Seconds left on the resend countdown, written by the timer callbacks and 0 once the timer
     * finishes.
     */
    var countDownTimer      = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A process the system recreated after killing the app has lost what instantiate set.
        if (!hasData()) {
            finish()
            return
        }
        setContentView(R.layout.activity_register_confirmation)
        loadingDialog = LoadingDialog(this)
        localeIdn = Locale("in", "ID")
        presenter = RegisterConfirmationPresenter(this)
        // Comes after localeIdn is assigned, because setupUI builds its date format from it.
        setupUI()

        val textView = this.findViewById<TextView>(R.id.termsNConditionTextView)
        // The phrase must appear verbatim in the layout text of this view, or no link can be
        // placed on it.
        textView.makeLinks(
            Pair("syarat dan ketentuan", View.OnClickListener {
                val intent = Intent(this, WebviewActivity::class.java)
                intent.putExtra("url", "https://www.provider.example/home/terms-and-conditions")
                this.startActivity(intent)
            })
        )
    }

    // Turns each given phrase of the text into a clickable link
    fun TextView.makeLinks(vararg links: Pair<String, View.OnClickListener>) {
        val spannableString = SpannableString(this.text)
        for (link in links) {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(view: View) {
                    // Collapses the selection that LinkMovementMethod leaves on the tapped span.
                    // The cast holds because makeLinks stores the text as SPANNABLE.
                    Selection.setSelection((view as TextView).text as Spannable, 0)
                    view.invalidate()
                    link.second.onClick(view)
                }
            }
            // Only the first occurrence is linked; with text "a b a" and phrase "a", the span
            // covers 0 to 1. A phrase that is not in the text gives -1, and setSpan does not
            // accept that.
            val startIndexOfLink = this.text.toString().indexOf(link.first)
            spannableString.setSpan(
                clickableSpan, startIndexOfLink, startIndexOfLink + link.first.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Without this movement method, taps are not routed to the ClickableSpan.
        this.movementMethod = LinkMovementMethod.getInstance()
        // SPANNABLE keeps the stored text Spannable, which the cast in onClick depends on.
        this.setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    /**
     * Rewrites every summary view from requestData, so it can run both at creation and after an
     * edit. Each getString, getInt or getJSONObject throws JSONException when its key is missing.
     */
    fun setupUI() {
        val name = this.findViewById<TextView>(R.id.firstNameTextView)
        name.text = requestData.getString("firstname")+" "+requestData.getString("lastname")
        val mobileNumber = this.findViewById<TextView>(R.id.mobileNumberTextView)
        mobileNumber.text = requestData.getString("mobile_number")
        val email = this.findViewById<TextView>(R.id.emailTextView)
        email.text = requestData.getString("email")
        val birthday = this.findViewById<TextView>(R.id.birthdayTextView)
        val displayFormat = SimpleDateFormat("dd MMM yyyy", localeIdn)
        val birthDate = requestData.getJSONObject("payment_information").getString("birth_date")
        // The stored date string is parsed with the full-month pattern and shown with the
        // abbreviated month of localeIdn.
        birthday.text = displayFormat.format(DateUtils.fromDateString(birthDate, "dd-MMMM-yyyy"))
        val idNumber = this.findViewById<TextView>(R.id.numberIDTextView)
        idNumber.text = requestData.getJSONObject("payment_information").getString("id_number")
        val title = this.findViewById<TextView>(R.id.genderTextView)
        // Only the exact string "Mr" gives "Tn."; any other title, including a differently cased
        // one, shows "Nn./Ny.".
        title.text = if(requestData.getString("title") == "Mr") "Tn." else "Nn./Ny."

        val packageSelection = requestData.getJSONObject("package_selection")

        val packageName = this.findViewById<TextView>(R.id.packageNameTextView)
        packageName.text = packageSelection.getString("product_name")
        val address = this.findViewById<TextView>(R.id.addressTextView)
        address.text = requestData.getString("address_detail")
        val detailAddress = this.findViewById<TextView>(R.id.detailAddressTextView)
        detailAddress.text = requestData.getString("property_detail")+" "+requestData.getString("street_number")
        val installationDate = this.findViewById<TextView>(R.id.installationDateTextView)
        val installDate = requestData.getJSONObject("payment_information").getString("installation_date")
        installationDate.text = displayFormat.format(DateUtils.fromDateString(installDate, "dd-MMMM-yyyy"))
        val packagePrice = this.findViewById<TextView>(R.id.packagePriceTextView)
        // Price and installation cost are read as Int, while the hardware, tax, stamp duty and
        // total amounts below are read as Double; each is prefixed with "Rp ".
        packagePrice.text = "Rp "+Utils.addThousandSeparator(packageSelection.getInt("package_price"))
        val packageInstallationCost = this.findViewById<TextView>(R.id.installationPriceTextView)
        packageInstallationCost.text = "Rp "+Utils.addThousandSeparator(packageSelection.getInt("installation_cost"))
        val packageHardwareChargeName = this.findViewById<TextView>(R.id.hardwareNameTextView)
        packageHardwareChargeName.text = packageSelection.getString("hardware_charge_name")
        val packageHardwarePrice = this.findViewById<TextView>(R.id.hardwarePriceTextView)
        packageHardwarePrice.text = "Rp "+Utils.addThousandSeparator(packageSelection.getDouble("hardware_fee"))
        val packageTax = this.findViewById<TextView>(R.id.taxTextView)
        packageTax.text = "Rp "+Utils.addThousandSeparator(packageSelection.getDouble("tax"))
        val packageStampDuty = this.findViewById<TextView>(R.id.stampDutyTextView)
        packageStampDuty.text = "Rp "+Utils.addThousandSeparator(packageSelection.getDouble("stamp_duty"))
        val packageGrandTotal = this.findViewById<TextView>(R.id.grandTotalTextView)
        packageGrandTotal.text = "Rp "+Utils.addThousandSeparator(packageSelection.getDouble("grand_total"))
    }

    fun startCountDown() {
        // Runs 60000 ms with a tick each 1000 ms. Every call creates and starts a new timer.
        object: CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                countDownTimer = 60
                // Integer division drops the fraction: 45300 ms left shows 45.
                countDownTimer  = millisUntilFinished.toInt() / 1000
                // Keeps the resend control disabled and grey for every tick, so it cannot be
                // pressed during the countdown.
                this@RegisterConfirmationActivity.findViewById<TextView>(R.id.resendOtpButton).isEnabled = false
                this@RegisterConfirmationActivity.findViewById<TextView>(R.id.resendOtpButton).text = "Kirim ulang\ndalam: $countDownTimer"
                this@RegisterConfirmationActivity.findViewById<TextView>(R.id.resendOtpButton).setTextColor(this@RegisterConfirmationActivity.resources.getColor(R.color.gray))
            }

            override fun onFinish() {
                // Restores the resend control to enabled and orange with its idle label.
                countDownTimer = 0
                this@RegisterConfirmationActivity.findViewById<TextView>(R.id.resendOtpButton).isEnabled = true
                this@RegisterConfirmationActivity.findViewById<TextView>(R.id.resendOtpButton).text = "Kirim ulang\nOTP"
                this@RegisterConfirmationActivity.findViewById<TextView>(R.id.resendOtpButton).setTextColor(this@RegisterConfirmationActivity.resources.getColor(R.color.orange))
            }
        }.start()
    }

    /**
     * Checks the agreement first and the OTP second, so an unticked box is reported even when the
     * OTP is empty.
     */
    fun addOrderOnClick(view: View) {
        if(!isCheckListAgreement) {
            Alert.dialog(this, "Mohon setujui syarat dan ketentuan.")
            return
        }

        val otpEditText : EditText = this.findViewById(R.id.otpEditText)
        if(!Validator.validateNotEmpty(otpEditText)) {
            Alert.dialog(this, "OTP harus diisi")
            return
        }
        // Dismissed by onSuccessAddOrder, onMelviliaFailed or onFailed, whichever the presenter
        // calls.
        loadingDialog.show()
        // Sends the whole shared request, including any edits already written into it by
        // onActivityResult.
        presenter.addOrder(requestData, otpEditText.text.toString())
    }

    fun backOnClick(view: View) {
        finish()
    }

    fun resendOtpOnClick(view: View) {
        // Read again on every press, so a number changed through the edit screen is used.
        val mobileNumber = requestData.getString("mobile_number")
        presenter.requestOTP(mobileNumber)
        startCountDown()
        // Appears as soon as the request is handed to the presenter, before any success or failure
        // comes back.
        Toast.makeText(this, "OTP telah dikirimkan ke nomor ponsel Anda",
            Toast.LENGTH_LONG).show()
    }

    fun editCustomerDataOnClick(view: View) {
        // Passes the same shared object; the edited values come back through onActivityResult
        // under EDIT_DATA.
        EditCustomerData.instantiate(this, requestData)
    }

    fun editPackageDataOnClick(view: View) {
        // onActivityResult has no branch for this screen, so nothing here redraws the summary
        // after it.
        CheckCoverageActivity.instantiate(this, requestData, true)
    }

    fun checkListOnClick(view: View) {
        if(isCheckListAgreement) {
            // The icon and the flag are switched together, so the drawable always matches the
            // flag.
            this.findViewById<View>(R.id.checklistIcon).setBackgroundResource(R.drawable.unchecked_circle)
            isCheckListAgreement = false
        } else {
            this.findViewById<View>(R.id.checklistIcon).setBackgroundResource(R.drawable.ic_paid)
            isCheckListAgreement = true
        }
    }

    /**
     * Used for the first request: it starts the countdown, hides the request button and reveals
     * the OTP input. The loading dialog is closed by onSuccessRequestOTP or a failure callback.
     */
    fun requestOTPOnClick(view: View) {
        loadingDialog.show()
        val mobileNumber = requestData.getString("mobile_number")
        presenter.requestOTP(mobileNumber)
        startCountDown()
        this.findViewById<RelativeLayout>(R.id.requestOtpButton).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.otpLayout).visibility = View.VISIBLE
    }

    override fun onSuccessAddOrder() {
        loadingDialog.dismissIfNeeded()
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.success_register_dialog)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        // The dialog's OK control is the only path in this code that leads on to login.
        dialog.findViewById<MelviliaButtonLayout>(R.id.okButtonOnClick).setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to the
            // registration screens.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            this.startActivity(intent)
            finish()
        }
    }

    override fun onMelviliaFailed(response: JSONObject) {
        loadingDialog.dismissIfNeeded()
        // The server-reported error response is passed unchanged to API.handleMelviliaError.
        API.handleMelviliaError(this, response)
    }

    override fun onFailed(anError: ANError) {
        loadingDialog.dismissIfNeeded()
        // Network or transport errors go to API.handleErrorResponse instead.
        API.handleErrorResponse(this, anError)
    }

    override fun onSuccessRequestOTP() {
        loadingDialog.dismissIfNeeded()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or other non-OK results are ignored, and requestData keeps its earlier values.
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                EditCustomerData.EDIT_DATA -> {
                    if(data == null) {
                        // An OK result that carries no intent is not tolerated; the exception ends
                        // the handling right here.
                        throw NullPointerException()
                    }
                    // The intent keys differ from the JSON keys, for example firstName to
                    // firstname. A missing extra yields null, and JSONObject.put with null removes
                    // the key, so setupUI would then fail on it.
                    requestData.put("title", data.getStringExtra("title"))
                    requestData.put("firstname", data.getStringExtra("firstName"))
                    requestData.put("lastname", data.getStringExtra("lastName"))
                    requestData.put("email", data.getStringExtra("email"))
                    requestData.put("mobile_number", data.getStringExtra("mobileNumber"))
                    // Identity fields live in the nested payment_information object, not at the
                    // top level.
                    val payment = requestData.getJSONObject("payment_information")
                    payment.put("id_number", data.getStringExtra("numberID"))
                    payment.put("birth_date", data.getStringExtra("birthday"))
                    payment.put("identity_type", data.getStringExtra("idType"))

                    // Redraws the summary so the screen shows the values just written.
                    setupUI()
                }
            }
        }
    }
}
