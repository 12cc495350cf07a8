/*
 * Shows a relocation order screen with the user's profile from Preferences, the new address from
 * the intent and price lines fetched by RelocationPresenter, then asks for an installation date
 * and a payment method before submitting. onCreate builds both presenters and shows a loading
 * dialog while syncDetail runs; the presenters answer through the callbacks below, and each
 * success or failure path dismisses that dialog. setupUI is re-run whenever relocationDetail or
 * selectedPaymentMethod changes, so it derives all visible state from those fields. Confirm
 * submits the relocation first, and only the returned order number starts payment through
 * PaymentMethodPresenter, whose result sends the user to MainActivity.
 */
package melvilia.id.android.activities.relocations

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.MainActivity
import melvilia.id.android.R
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.activities.payments.PaymentMethodPresenter
import melvilia.id.android.activities.payments.PaymentMethodSelectionActivity
import melvilia.id.android.adapters.PaymentMethodAdapter
import melvilia.id.android.core.API
import melvilia.id.android.core.Alert
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.Utils
import melvilia.id.android.core.Validator
import melvilia.id.android.dialogs.MelviliaDatePickerDialog
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.RelocationDetail
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError
import com.google.android.gms.maps.model.LatLng

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_relocation_detail.*

import org.json.JSONException
import org.json.JSONObject

class RelocationDetailActivity : AppCompatActivity(), PaymentMethodPresenter.PaymentMethodListener, RelocationPresenter.View {

    lateinit var paymentPresenter: PaymentMethodPresenter
    lateinit var presenter: RelocationPresenter
    lateinit var preferences: Preferences
    lateinit var loadingDialog: LoadingDialog
    /**
     * Set only from the payment selection result; while it is null setupUI hides and disables the
     * confirm button, which onSuccessSubmitRelocation relies on when it unwraps this with !!.
     */
    var selectedPaymentMethod: String? = null
    /**
     * Starts as an empty RelocationDetail so the first setupUI call can render price lines before
     * syncDetail answers; replaced in onSuccess.
     */
    lateinit var relocationDetail: RelocationDetail
    /**
     * Null until a date is picked; confirm asks for one first.
     */
    var installationDate: Calendar? = null
    /**
     * Parsed from the "extraData" intent string and passed unchanged to presenter.submit.
     */
    lateinit var extraData: JSONObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_relocation_detail)

        preferences = Preferences(this)
        paymentPresenter = PaymentMethodPresenter(this)
        presenter = RelocationPresenter(this)
        relocationDetail = RelocationDetail()
        extraData = JSONObject(intent.getStringExtra("extraData"))
        loadingDialog = LoadingDialog(this)

        setupUI()

        // The dialog stays up until one of the presenter callbacks dismisses it.
        loadingDialog.show()
        presenter.syncDetail()
    }

    fun installationDateOnClick(view: View) {
        // The earliest selectable date is seven days from today; Calendar normalizes an
        // overflowing day on the next read, so in a 30-day month day 28 plus 7 becomes day 5 of
        // the next month.
        val minimumInstallationDate = Calendar.getInstance()
        minimumInstallationDate[Calendar.DAY_OF_MONTH] = minimumInstallationDate[Calendar.DAY_OF_MONTH] + 7
        minimumInstallationDate[Calendar.MONTH] = minimumInstallationDate[Calendar.MONTH]
        minimumInstallationDate[Calendar.YEAR] = minimumInstallationDate[Calendar.YEAR]

        MelviliaDatePickerDialog(this,
                minimumInstallationDate,
                object : MelviliaDatePickerDialog.DateListener {
                    // Swaps the pick button for the filled field, and stores the date that
                    // confirmButtonOnClick later requires.
                    override fun onDateSet(selectedDate: Calendar) {
                        installationDateButton.visibility = LinearLayout.GONE
                        installationDateLayout.visibility = LinearLayout.VISIBLE

                        installationDate = selectedDate

                        // Display only: day, abbreviated Indonesian month and year; the API format
                        // is built separately in confirmButtonOnClick.
                        installationDateEditText.text = SimpleDateFormat("dd MMM yyyy", Locale("in", "ID")).format(selectedDate.time)
                    }
                })
    }

    fun setupUI() {
        // METRONET users get the primary color header, every other user type gets orange.
        if (Session.getUserType(this@RelocationDetailActivity) == ServiceInstance.lineBusinessType.METRONET) {
            headerBackground.background = getDrawable(R.color.colorPrimary)
        }
        else {
            headerBackground.background = getDrawable(R.color.orange)
        }

        fullNameTextView.text = "${preferences.getString("firstName")} ${preferences.getString("lastName")}"
        phoneTextView.text = preferences.getString("mobileNumber")
        emailTextView.text = preferences.getString("email")
        noIdTextView.text = Session.getAccountNumber(preferences)

        // Get data from extras
        detailAddressTextView.text = intent.getStringExtra("address")

        // Get relocation data
        priceTextView.text = "Rp ${Utils.addThousandSeparator(relocationDetail.totalAmount)}"
        taxTextView.text = "Rp ${Utils.addThousandSeparator(relocationDetail.tax)}"
        stampDutyTextView.text = "Rp ${Utils.addThousandSeparator(relocationDetail.stamp)}"
        grandTotalTextView.text = "Rp ${Utils.addThousandSeparator(relocationDetail.grandTotal)}"

        // Keeps the pick button visible only while no date text has been filled in, so later
        // setupUI calls do not bring it back after a date is chosen.
        if (Validator.validateNotEmpty(installationDateEditText).not()) {
            installationDateButton.visibility = LinearLayout.VISIBLE
        }
        else {
            installationDateButton.visibility = LinearLayout.GONE
        }

        // Confirm is only reachable once a payment method is chosen; otherwise the selection
        // prompt is shown instead.
        if (selectedPaymentMethod != null) {
            paymentMethodTextView.text = selectedPaymentMethod
            selectPaymentDialog.visibility = LinearLayout.GONE
            selectedPaymentMethodLayout.visibility = LinearLayout.VISIBLE
            confirmButton.isEnabled = true
            confirmButton.visibility = LinearLayout.VISIBLE
        }
        else {
            selectPaymentDialog.visibility = LinearLayout.VISIBLE
            selectedPaymentMethodLayout.visibility = LinearLayout.GONE
            confirmButton.isEnabled = false
            confirmButton.visibility = LinearLayout.GONE
        }
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    @Throws(JSONException::class)
    fun confirmButtonOnClick(view: View) {
        // Blocks submission until a date has been picked through the date picker.
        if (installationDate == null) {
            Alert.dialog(this, "Silakan pilih tanggal instalasi terlebih dahulu.")
            return
        }
        // The submitted date uses yyyy-MM-dd, unlike the dd MMM yyyy text shown on screen.
        val formattedDate = SimpleDateFormat("yyyy-MM-dd", Locale("in", "ID")).format(installationDate!!.time)
        val address = intent.getStringExtra("address")
        // Coordinates missing from the intent fall back to 0.0.
        val latLng = LatLng(intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0))

        // The dialog is dismissed on submit failure, or later by the payment callbacks after
        // onSuccessSubmitRelocation starts payment.
        loadingDialog.show()
        presenter.submit(formattedDate, address, latLng, relocationDetail, extraData)
    }

    fun selectPaymentOnClick(view: View) {
        val intent = Intent(this, PaymentMethodSelectionActivity::class.java)
        intent.putExtra("fromCustomerData", true)

        // Request code 100; onActivityResult does not compare it and reacts to any RESULT_OK.
        startActivityForResult(intent, 100)
    }

    override fun onSuccess(items: ArrayList<PaymentMethodAdapter.Item>) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // A null data intent or missing extra yields null, which puts setupUI back into the
            // unselected state.
            selectedPaymentMethod = data?.getStringExtra("paymentMethod")
            setupUI()
        }
    }

    /**
     * Each failure callback closes the loading dialog before handing the error to API's shared
     * handlers.
     */
    override fun onFailed(response: JSONObject) {
        loadingDialog.dismissIfNeeded()

        API.handleMelviliaError(this, response)
    }

    override fun onResponseError(anError: ANError) {
        loadingDialog.dismissIfNeeded()

        API.handleErrorResponse(this, anError)
    }

    override fun onError(anError: ANError) {
        loadingDialog.dismissIfNeeded()

        API.handleErrorResponse(this, anError)
    }

    /**
     * A Gojek response opens the redirect URL through ACTION_VIEW, any other opens it in
     * WebviewActivity; a blank URL opens nothing, and in every case the confirmation toast and
     * navigation below still run.
     */
    override fun onSuccessPayment(isGojekResponse: Boolean, redirectUrl: String?) {
        loadingDialog.dismissIfNeeded()

        if (isGojekResponse) {
            if (redirectUrl.isNullOrBlank().not()) {
                val uri = Uri.parse(redirectUrl)
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
        else {
            if (redirectUrl.isNullOrBlank().not()) {
                val intent = Intent(this, WebviewActivity::class.java)
                intent.putExtra("url", redirectUrl)
                startActivity(intent)
            }
        }

        // Uses "Anda" for METRONET users and "Kamu" otherwise, matching the wording in
        // onSubmitRelocationError.
        Toast.makeText(this, "Pesanan ${if (Session.getUserType(this@RelocationDetailActivity) == ServiceInstance.lineBusinessType.METRONET) "Anda" else "Kamu"} sudah Kami terima. Silahkan langsung melakukan pembayaran", Toast.LENGTH_LONG).show()
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("goTo", R.id.tab_packages)
        // Clearing the task drops this screen from the back stack, so the user cannot go back and
        // resubmit the same order.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivity(intent)
    }

    override fun onUnhandledPaymentMethod() {
        loadingDialog.dismissIfNeeded()

        // The user is sent to the packages tab only after tapping the button; the dialog has no
        // other action.
        AlertDialog.Builder(this)
                .setMessage(resources.getString(R.string.unhandled_error_message))
                .setPositiveButton("Oke") { _, _ ->
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("goTo", R.id.tab_packages)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                    startActivity(intent)
                }
                .show()
    }

    /**
     * Result of syncDetail from onCreate; storing it then rerunning setupUI fills in the real
     * price lines.
     */
    override fun onSuccess(relocationDetail: RelocationDetail) {
        loadingDialog.dismissIfNeeded()

        this.relocationDetail = relocationDetail

        setupUI()
    }

    override fun onSuccessSubmitRelocation(orderNumber: String) {
        // Payment is started with type "order" and the new order number; the loading dialog shown
        // by confirm stays up until a payment callback dismisses it.
        paymentPresenter.pay(selectedPaymentMethod!!, "order", orderNumber)
    }

    /**
     * Shows the same location-mismatch message for any submit error, without reading anError.
     */
    override fun onSubmitRelocationError(anError: ANError) {
        loadingDialog.dismissIfNeeded()

        val customerType = if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) "Anda" else "Kamu"
        val error = "Mohon maaf, Kami tidak dapat memproses permohonan relokasi $customerType dikarenakan lokasi baru yang $customerType pilih tidak sesuai dengan paket yang $customerType gunakan saat ini.\nSilakan hubungi Customer Care/Home Care kami untuk info lebih lanjut."

        Alert.dialog(this, error)
    }

}
