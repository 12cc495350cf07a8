/*
 * Shows one add-on's cost breakdown, asks for an installation date when the add-on needs a visit
 * and for a payment method, then submits the order and starts its payment. onCreate loads the
 * AddOn and asks the presenter to sync its costs, and setupUI redraws every view from the shared
 * state (addon, installationDate, selectedPaymentMethod) each time a callback changes it.
 * Confirming runs presenter.confirmAddOn, then onSuccessSubmitOrder passes the order number to
 * paymentPresenter.pay, and onSuccessPayment opens any redirect and closes the screen. The loading
 * dialog shown on confirm stays up across both calls until a payment or failure callback dismisses
 * it.
 */
package melvilia.id.android.activities.addons

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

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
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.dialogs.MelviliaDatePickerDialog
import melvilia.id.android.models.AddOn
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError

import kotlinx.android.synthetic.main.activity_add_on_details.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Gets cost-sync and order-submit results as AddOnPresenter.View, and payment results as
 * PaymentMethodPresenter.PaymentMethodListener; both presenters are given this activity in
 * onCreate.
 */
class AddOnDetailsActivity : AppCompatActivity(), AddOnPresenter.View,
    PaymentMethodPresenter.PaymentMethodListener {
    lateinit var presenter: AddOnPresenter
    lateinit var paymentPresenter: PaymentMethodPresenter
    lateinit var loadingDialog: LoadingDialog
    lateinit var preferences: Preferences
    lateinit var addon: AddOn
    /**
     * Filled from the selection screen's "paymentMethod" extra; while null, the Confirm button is
     * hidden.
     */
    var selectedPaymentMethod: String? = null
    /**
     * Asked for only when the add-on needs a site visit; null otherwise, so no start_date is sent.
     */
    var installationDate: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_on_details)

        preferences = Preferences(this)
        paymentPresenter = PaymentMethodPresenter(this)
        presenter = AddOnPresenter(this)
        loadingDialog = LoadingDialog(this)

        // Throws if the "id" extra is missing or no stored AddOn matches it.
        addon = AddOn.byId(intent.getStringExtra("id")!!)!!
        setupUI()

        // The cost fields are filled again once the cost sync calls back.
        loadingDialog.show()
        presenter.syncCostDetails(addon)
    }

    /**
     * Builds every view from the current fields and keeps no state of its own, so each callback
     * can call it again after changing a field.
     */
    fun setupUI() {
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
            headerBackground.background = getDrawable(R.color.colorPrimary)
        } else {
            headerBackground.background = getDrawable(R.color.orange)
        }

        nameTextView.text = addon.productName
        priceTextView.text = "Rp ${Utils.addThousandSeparator(addon.subTotal)}"
        taxTextView.text = "Rp ${Utils.addThousandSeparator(addon.tax)}"
        stampDutyTextView.text = "Rp ${Utils.addThousandSeparator(addon.stampDuty)}"
        grandTotalTextView.text = "Rp ${Utils.addThousandSeparator(addon.grandTotal)}"

        // Only add-ons that need a technician's visit ask for an installation date.
        if (addon.isRequireVisit()) {
            installationDateLayout.visibility = View.VISIBLE
            installationDateTextView.text = if (installationDate != null) {
                // Two-digit day, short month name in the Indonesian locale and four-digit year.
                SimpleDateFormat("dd MMM yyyy", Locale("in", "ID")).format(installationDate!!)
            } else {
                "-"
            }
        } else {
            installationDateLayout.visibility = View.GONE
        }

        // Confirm is shown and enabled only once a payment method is chosen, which guards the !!
        // in onSuccessSubmitOrder.
        if (selectedPaymentMethod != null) {
            paymentMethodTextView.text = selectedPaymentMethod
            selectPaymentDialog.visibility = View.GONE
            selectedPaymentMethodLayout.visibility = View.VISIBLE

            confirmButton.isEnabled = true
            confirmButton.visibility = View.VISIBLE
        } else {
            selectPaymentDialog.visibility = View.VISIBLE
            selectedPaymentMethodLayout.visibility = View.GONE

            confirmButton.isEnabled = false
            confirmButton.visibility = View.GONE
        }
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun installationDateOnClick(view: View) {
        // The picker opens seven days from today, as on the relocation screen.
        val minimumInstallationDate = Calendar.getInstance()
        // Calendar.add rolls over month ends, so the 28th of a 30-day month gives the 5th of the
        // next month.
        minimumInstallationDate.add(Calendar.DAY_OF_MONTH, 7)

        MelviliaDatePickerDialog(this,
            minimumInstallationDate,
            object : MelviliaDatePickerDialog.DateListener {
                override fun onDateSet(selectedDate: Calendar) {
                    // Keeps the chosen day, then redraws so the date line shows it.
                    installationDate = selectedDate.time
                    setupUI()
                }
            })
    }

    fun selectPaymentOnClick(view: View) {
        val intent = Intent(this, PaymentMethodSelectionActivity::class.java)
        intent.putExtra("fromCustomerData", true)

        // This is the only screen this activity starts for a result, so onActivityResult checks
        // only the result code.
        startActivityForResult(intent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick keeps the earlier choice; an OK result without the extra sets the
        // method back to null and hides Confirm again.
        if (resultCode == Activity.RESULT_OK) {
            selectedPaymentMethod = data?.getStringExtra("paymentMethod")

            setupUI()
        }
    }

    fun confirmButtonOnClick(view: View) {
        // The date is required only for visit add-ons; for the others installationDate stays null.
        if (addon.isRequireVisit() && installationDate == null) {
            Alert.dialog(this, "Silakan pilih tanggal instalasi terlebih dahulu.")
            return
        }

        loadingDialog.show()
        // On success the presenter calls onSuccessSubmitOrder with the new order number; the
        // loading dialog is left up for the payment that follows.
        presenter.confirmAddOn(addon.id, installationDate)
    }

    /**
     * The synced costs are read from addon again, so the price, tax, stamp duty and total lines
     * are redrawn.
     */
    override fun onSunccessGetDetailCost() {
        loadingDialog.dismissIfNeeded()
        setupUI()
    }

    override fun onSuccessfulSync() {
        loadingDialog.dismissIfNeeded()
    }

    override fun onSyncFailure(error: ANError) {
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(this, error)
    }

    override fun onSuccessSubmitOrder(orderNumber: String) {
        // Payment starts only after the order is submitted, charged against the returned order
        // number.
        paymentPresenter.pay(selectedPaymentMethod!!, "order", orderNumber)
    }

    /**
     * The presenter has already shown the server's message.
     */
    override fun onFailed() {
        loadingDialog.dismissIfNeeded()
    }

    /**
     * Left empty: this screen only calls pay, and the method is chosen on
     * PaymentMethodSelectionActivity.
     */
    override fun onSuccess(items: ArrayList<PaymentMethodAdapter.Item>) {

    }

    override fun onSuccessPayment(isGojekResponse: Boolean, redirectUrl: String?) {
        loadingDialog.dismissIfNeeded()
        // A blank or missing URL opens nothing; a Gojek answer goes to whichever app handles the
        // link, and any other goes to WebviewActivity.
        if (redirectUrl.isNullOrBlank().not()) {
            if (isGojekResponse) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)))
            } else {
                val intent = Intent(this, WebviewActivity::class.java)
                intent.putExtra("url", redirectUrl)
                startActivity(intent)
            }
        }

        // Same user-type test as the header colour: METRONET users get "Anda", all others "Kamu".
        val userType = if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
            "Anda"
        } else {
            "Kamu"
        }
        Toast.makeText(this, "Pesanan $userType sudah Kami terima. Silahkan langsung melakukan pembayaran", Toast.LENGTH_LONG).show()
        // Runs even after a redirect starts, so going back from the payment page does not return
        // here.
        finish()
    }

    /**
     * The screen stays open with its date and method, so the user can press Confirm again.
     */
    override fun onFailed(response: JSONObject) {
        loadingDialog.dismissIfNeeded()
        API.handleMelviliaError(this, response)
    }

    override fun onError(anError: ANError) {
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(this, anError)
    }

    override fun onUnhandledPaymentMethod() {
        loadingDialog.dismissIfNeeded()
        Alert.dialog(this, resources.getString(R.string.unhandled_error_message))
    }
}
