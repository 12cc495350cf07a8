/*
 * Shows the cost of renewing the active package for several months, lets the user pick a payment
 * method, then places the order and starts payment. onCreate looks up the bill from the "period"
 * extra and asks MultipleRenewalPresenter to sync it while a loading dialog is shown.
 * onSuccessfulSync redraws the screen. The chosen method comes back from
 * PaymentMethodSelectionActivity through onActivityResult and is kept in selectedPaymentMethod,
 * which decides what setupUI shows. Confirming submits the order, and its order number is passed
 * to PaymentMethodPresenter.pay, whose success opens the payment page and closes this screen.
 */
package melvilia.id.android.activities.multiple_renewals

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import melvilia.id.android.R
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.activities.payments.PaymentMethodPresenter
import melvilia.id.android.activities.payments.PaymentMethodSelectionActivity
import melvilia.id.android.adapters.PaymentMethodAdapter
import melvilia.id.android.core.API
import melvilia.id.android.core.Alert
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.core.Session
import melvilia.id.android.core.Utils
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.MultipleRenewalBill
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class DetailMultipleRenewalActivity : AppCompatActivity(), MultipleRenewalPresenter.View, PaymentMethodPresenter.PaymentMethodListener{
    lateinit var paymentPresenter: PaymentMethodPresenter
    lateinit var multipleRenewalBill: MultipleRenewalBill
    lateinit var presenter: MultipleRenewalPresenter
    lateinit var currentPackage: ServiceInstance
    lateinit var loadingDialog: LoadingDialog
    /**
     * Stays null until a selection screen returns RESULT_OK with a "paymentMethod" extra. While it
     * is null, setupUI hides and disables the confirm button, so the !! in onSuccessfulSubmitOrder
     * is only reached after a method was chosen.
     */
    var selectedPaymentMethod: String? = null
    /**
     * Created with the Looper of the thread that constructs the activity, so runnables posted in
     * onSuccessPayment run on that thread.
     */
    var handler: Handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_multiple_renewal)
        paymentPresenter = PaymentMethodPresenter(this)
        presenter = MultipleRenewalPresenter(this)
        // An active ServiceInstance must be stored before this screen opens, or the !! throws here.
        currentPackage = ServiceInstance.getActive()!!
        // A missing "period" extra gives 0. If byPeriod finds no bill for that value, the !!
        // throws a NullPointerException.
        multipleRenewalBill = MultipleRenewalBill.byPeriod(intent.getIntExtra("period", 0))!!
        loadingDialog = LoadingDialog(this)
        // The dialog is shown before sync starts and is dismissed by either sync callback. setupUI
        // runs at once with the values already held, and runs again after a successful sync to
        // show the refreshed amounts.
        loadingDialog.show()
        presenter.sync(multipleRenewalBill)
        setupUI()
    }

    /**
     * Can be called any number of times. It rewrites every label from multipleRenewalBill and
     * currentPackage, then toggles the payment controls. It is called from onCreate, after a sync
     * and after a payment method is picked.
     */
    fun setupUI() {
        val labelTextView = findViewById<TextView>(R.id.totalPeriodTextView)
        labelTextView.text = "Perpanjangan masa aktif untuk ${multipleRenewalBill.period} bulan"

        val packageNameTextView = findViewById<TextView>(R.id.packageNameTextView)
        packageNameTextView.text = currentPackage.planName

        val periodTextView = findViewById<TextView>(R.id.periodTextView)
        periodTextView.text = multipleRenewalBill.period.toString()

        val priceTextView = findViewById<TextView>(R.id.priceTextView)
        // Amounts show with an "Rp " prefix after Utils.addThousandSeparator.
        priceTextView.text = "Rp ${Utils.addThousandSeparator(multipleRenewalBill.subtotal)}"

        val taxTextView = findViewById<TextView>(R.id.taxTextView)
        taxTextView.text = "Rp ${Utils.addThousandSeparator(multipleRenewalBill.tax)}"

        val stampDutyTextView = findViewById<TextView>(R.id.stampDutyTextView)
        stampDutyTextView.text = "Rp ${Utils.addThousandSeparator(multipleRenewalBill.stampAmount)}"

        val grandTotalTextView = findViewById<TextView>(R.id.grandTotalTextView)
        grandTotalTextView.text = "Rp ${Utils.addThousandSeparator(multipleRenewalBill.grandTotal)}"

        // With a method chosen, the select button is replaced by the card naming the method, and
        // confirm becomes visible and enabled. With none, the reverse happens.
        if (selectedPaymentMethod != null) {
            val paymentMethodTextView = findViewById<TextView>(R.id.paymentMethodTextView)
            paymentMethodTextView.text = selectedPaymentMethod

            findViewById<MelviliaButtonLayout>(R.id.selectPaymentDialog).visibility = View.GONE
            findViewById<CardView>(R.id.selectedPaymentMethodLayout).visibility = View.VISIBLE
            findViewById<MelviliaButtonLayout>(R.id.confirmButton).isEnabled = true
            findViewById<MelviliaButtonLayout>(R.id.confirmButton).visibility = View.VISIBLE
        } else {
            findViewById<MelviliaButtonLayout>(R.id.selectPaymentDialog).visibility = View.VISIBLE
            findViewById<CardView>(R.id.selectedPaymentMethodLayout).visibility = View.GONE
            findViewById<MelviliaButtonLayout>(R.id.confirmButton).isEnabled = false
            findViewById<MelviliaButtonLayout>(R.id.confirmButton).visibility = View.GONE

        }
    }

    @Throws(JSONException::class)
    fun confirmButtonOnClick(view: View) {
        // The dialog stays up through both the submit and the payment request. It is dismissed
        // only by an error callback or by the delayed runnable in onSuccessPayment.
        loadingDialog.show()
        presenter.submit(multipleRenewalBill)
    }

    fun backButtonOnClick(view: View) {
        finish()
    }

    override fun onSuccessfulSync() {
        loadingDialog.dismissIfNeeded()
        setupUI()
    }

    /**
     * Each failure callback dismisses the loading dialog before handing the error to API and
     * leaves this screen open.
     */
    override fun onSyncFailure(error: ANError) {
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(this, error)
    }

    override fun onFailed(response: JSONObject) {
        loadingDialog.dismissIfNeeded()
        API.handleMelviliaError(this, response)
    }

    override fun onSuccess(items: ArrayList<PaymentMethodAdapter.Item>) {
    }

    override fun onSuccessfulSubmitOrder(orderNumber: String) {
        // Placing the order chains straight into payment under the type "multiple", using the
        // order number the presenter returned.
        paymentPresenter.pay(selectedPaymentMethod!!, "multiple", orderNumber)
    }

    fun selectPaymentOnClick(view: View) {
        val intent = Intent(this, PaymentMethodSelectionActivity::class.java)
        intent.putExtra("fromCustomerData", true)
        // The selection screen's result arrives in onActivityResult.
        startActivityForResult(intent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK)
        {
            // A RESULT_OK without the extra sets this back to null, clearing an earlier choice and
            // hiding confirm again.
            selectedPaymentMethod = data?.getStringExtra("paymentMethod")

            setupUI()
        }
    }

    override fun onError(anError: ANError) {
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(this, anError)
    }

    override fun onSuccessPayment(isGojekResponse: Boolean, redirectUrl: String?) {

        // Waits 2000 ms before dismissing the dialog, opening any redirect, showing the toast and
        // finishing.
        handler.postDelayed(object: Runnable {
            override fun run() {
                loadingDialog.dismissIfNeeded()

                // Gojek redirects open externally, other methods in the in-app webview
                var isWebviewOpen = false
                // A Gojek response with a non-blank URL opens it with ACTION_VIEW. A non-Gojek
                // response with a non-blank URL opens WebviewActivity with it as the "url" extra.
                // A null or blank URL opens nothing, and only the toast and finish run.
                if (isGojekResponse && redirectUrl != null && !redirectUrl.isBlank()) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)))
                    isWebviewOpen = true
                }
                if (!isGojekResponse && redirectUrl != null && !redirectUrl.isBlank() && !isWebviewOpen) {
                    val intent = Intent(this@DetailMultipleRenewalActivity, WebviewActivity::class.java)
                    intent.putExtra("url", redirectUrl)
                    startActivity(intent)
                }

                // A METRONET user type gets the formal "Anda" in the message. Every other type
                // gets "Kamu".
                val pronoun = if (Session.getUserType(this@DetailMultipleRenewalActivity) == ServiceInstance.lineBusinessType.METRONET) "Anda" else "Kamu"
                Toast.makeText(this@DetailMultipleRenewalActivity, "Pesanan $pronoun sudah Kami terima. Silahkan langsung melakukan pembayaran", Toast.LENGTH_LONG).show()
                // The screen closes after the redirect activity has been started, whichever way
                // the payment went.
                finish()
            }
        }, 2000)
    }

    /**
     * No redirect or finish here: the user gets a generic error dialog and stays on this screen.
     */
    override fun onUnhandledPaymentMethod() {
        loadingDialog.dismissIfNeeded()
        Alert.dialog(this, resources.getString(R.string.unhandled_error_message))

    }
}
