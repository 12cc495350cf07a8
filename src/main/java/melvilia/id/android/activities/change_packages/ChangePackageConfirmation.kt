/*
 * Confirms a switch to another package. It loads the cost of the chosen package, shows the
 * customer's details and prices, lets the user pick a payment method, and then submits the change.
 * onCreate shows a loading dialog and asks ChangePackagePresenter to sync the cost. Its success
 * callback renders the screen. The chosen payment method comes back through onActivityResult,
 * which re-renders the screen and shows the confirm button. Confirming submits the change.
 * onSuccessSubmitOrder then passes the order number to PaymentMethodPresenter.pay, and
 * onSuccessPayment opens any redirect and closes the screen.
 */
package melvilia.id.android.activities.change_packages

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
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
import melvilia.id.android.models.Inquiry
import melvilia.id.android.models.PackageForChange
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_change_package_confirmation.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

class ChangePackageConfirmation : AppCompatActivity(), ChangePackagePresenter.View,
    PaymentMethodPresenter.PaymentMethodListener {
    lateinit var presenter: ChangePackagePresenter
    lateinit var loadingDialog: LoadingDialog
    lateinit var packageForChange: PackageForChange
    lateinit var preferences: Preferences
    lateinit var currentPackage: ServiceInstance
    lateinit var currentPackageBilling: Inquiry
    lateinit var paymentPresenter: PaymentMethodPresenter
    /**
     * Null until a payment selection returns. While it is null, setupUI keeps the confirm button
     * hidden and disabled, so the payment step in onSuccessSubmitOrder is reached only after a
     * method was chosen.
     */
    var selectedPaymentMethod: String? = null

    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_package_confirmation)
        
        paymentPresenter = PaymentMethodPresenter(this)
        loadingDialog = LoadingDialog(this)
        loadingDialog.show()

        presenter = ChangePackagePresenter(this)

        // The "id" extra must name a stored PackageForChange, or the !! throws. setupUI reads this
        // package, preferences and currentPackage, and it runs only from the sync success
        // callback, not here.
        packageForChange = PackageForChange.byId(intent.getStringExtra("id"))!!
        presenter.syncCostDetails(packageForChange)

        preferences = Preferences(this)
        // Both the active service instance and a stored Inquiry must exist. The Inquiry's
        // totalAmount is the current bill that confirmButtonOnClick compares against the new grand
        // total.
        currentPackage = ServiceInstance.getActive()!!
        currentPackageBilling = Realm.getDefaultInstance().where(Inquiry::class.java).findFirst()!!
    }

    @SuppressLint("SetTextI18n")
    fun setupUI() {
        // The header colour follows the user type: colorPrimary for METRONET users and orange for
        // everyone else.
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
            headerBackground.background = getDrawable(R.color.colorPrimary)
        } else {
            headerBackground.background = getDrawable(R.color.orange)
        }

        fullNameTextView.text = "${preferences.getString("firstName")} ${preferences.getString("lastName")}"
        phoneTextView.text = preferences.getString("mobileNumber")
        emailTextView.text = preferences.getString("email")
        noIdTextView.text = Session.getAccountNumber(preferences)
        currentPackageTextView.text = currentPackage.planName
        nameTextView.text = packageForChange.name
        priceTextView.text = "Rp ${Utils.addThousandSeparator(packageForChange.subTotal)}"
        taxTextView.text = "Rp ${Utils.addThousandSeparator(packageForChange.tax)}"
        stampDutyTextView.text = "Rp ${Utils.addThousandSeparator(packageForChange.stampDuty)}"
        grandTotalTextView.text = "Rp ${Utils.addThousandSeparator(packageForChange.grandTotal)}"
        // Today's date, shown as day, abbreviated month and four-digit year in the Indonesian
        // locale.
        currentDateTextView.text = SimpleDateFormat("dd MMM yyyy", Locale("in", "ID")).format(Date())

        // This branch switches between the "choose a payment" prompt and the chosen method. The
        // confirm button is enabled and visible only once a method exists.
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

    fun confirmButtonOnClick(view: View) {
        // Picks the formal "Anda" for METRONET users and "Kamu" for everyone else.
        // onSuccessPayment makes the same choice.
        val userType = if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
            "Anda"
        } else {
            "Kamu"
        }

        // A new grand total below the current bill counts as a downgrade. For example, 300000
        // against 350000 shows a warning that the remaining active days will be lost, and the
        // change proceeds only on "yes". An equal or higher total submits straight away.
        if (packageForChange.grandTotal < currentPackageBilling.totalAmount) {
            AlertDialog.Builder(this)
                .setMessage("$userType menurunkan layanan $userType. Tanggal aktif $userType yang tersisa akan hangus")
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    loadingDialog.show()
                    presenter.confirmChangePackage(packageForChange.id)
                }
                .setNegativeButton(android.R.string.no, null).show()
        } else {
            loadingDialog.show()
            presenter.confirmChangePackage(packageForChange.id)
        }
    }

    /**
     * Cost details are now loaded, so the screen can be filled with the package's prices.
     */
    override fun onSunccessGetDetailCost() {
        loadingDialog.dismissIfNeeded()
        setupUI()
    }

    override fun onSyncFailure(error: ANError) {
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(this, error)
    }

    fun selectPaymentOnClick(view: View) {
        val intent = Intent(this, PaymentMethodSelectionActivity::class.java)
        intent.putExtra("fromCustomerData", true)

        // onActivityResult does not check request code 100, so any OK result is read as a payment
        // selection.
        startActivityForResult(intent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            // If no data comes back, the method stays null and setupUI returns the screen to the
            // selection state.
            selectedPaymentMethod = data?.getStringExtra("paymentMethod")

            setupUI()
        }
    }

    override fun onFailed(response: JSONObject) {
        loadingDialog.dismissIfNeeded()
        API.handleMelviliaError(this, response)
    }

    /**
     * A null response only closes the loading dialog and shows no message.
     */
    override fun onFailedForChangePackage(response: JSONObject?) {
        loadingDialog.dismissIfNeeded()
        if (response != null) {
            API.handleMelviliaError(this, response)
        }
    }

    override fun onError(anError: ANError) {
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(this, anError)
    }

    override fun onSuccessPayment(isGojekResponse: Boolean, redirectUrl: String?) {
        loadingDialog.dismissIfNeeded()
        // A blank or null URL skips both branches, but the toast and finish still run. A Gojek
        // response opens the URL in an external app through ACTION_VIEW; any other response opens
        // it in WebviewActivity.
        if (redirectUrl.isNullOrBlank().not()) {
            if (isGojekResponse) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)))
            } else {
                val intent = Intent(this, WebviewActivity::class.java)
                intent.putExtra("url", redirectUrl)
                startActivity(intent)
            }
        }

        val userType = if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
            "Anda"
        } else {
            "Kamu"
        }
        Toast.makeText(this, "Pesanan $userType sudah Kami terima. Silahkan langsung melakukan pembayaran", Toast.LENGTH_LONG).show()
        finish()
    }

    override fun onUnhandledPaymentMethod() {
        loadingDialog.dismissIfNeeded()
        Alert.dialog(this, resources.getString(R.string.unhandled_error_message))
    }

    /**
     * This is the second half of the confirm flow. The loading dialog shown on confirm stays up
     * until a payment callback dismisses it.
     */
    override fun onSuccessSubmitOrder(orderNumber: String) {
        paymentPresenter.pay(selectedPaymentMethod!!, "order", orderNumber)
    }

    override fun onSuccess(items: ArrayList<PaymentMethodAdapter.Item>) {
        
    }

    override fun onSuccessfulSync() {
        loadingDialog.dismissIfNeeded()
    }
}
