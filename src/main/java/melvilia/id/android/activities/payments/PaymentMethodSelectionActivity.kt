/*
 * Lists the payment methods offered for a billing and either hands the chosen one back to the
 * calling screen or starts paying that billing with it. onCreate reads the billing from the
 * "billingID" extra, shows the loading dialog and asks the presenter to sync methods for the
 * "isDirectDebit" flag and the billing total. The presenter answers through the listener
 * callbacks: onSuccess installs the list with a click handler, and that handler may call
 * presenter.pay. Every callback dismisses the loading dialog, and failures are passed to the API
 * error handlers.
 */
package melvilia.id.android.activities.payments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melvilia.id.android.R
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.adapters.PaymentMethodAdapter
import melvilia.id.android.core.API
import melvilia.id.android.core.Alert
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.Billing
import com.androidnetworking.error.ANError
import kotlinx.android.synthetic.main.activity_payment_method_selection.*
import org.json.JSONObject

class PaymentMethodSelectionActivity : AppCompatActivity(), PaymentMethodPresenter.PaymentMethodListener {
    lateinit var presenter: PaymentMethodPresenter
    lateinit var paymentMethodItems: ArrayList<PaymentMethodAdapter.Item>
    lateinit var loadingDialog: LoadingDialog

    // incoming extras
    var billing: Billing? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment_method_selection)

        presenter = PaymentMethodPresenter(this)
        loadingDialog = LoadingDialog(this)

        // Without a "billingID" extra, billing stays null, the sync uses an amount of 0.0, and a
        // click does nothing unless "fromCustomerData" is set.
        if (intent.getStringExtra("billingID") != null) {
            val billingID = intent.getStringExtra("billingID")
            billing = Billing.get(billingID)
        }

        paymentMethodItems = ArrayList()

        recyclerView.layoutManager = LinearLayoutManager(this)
        // A placeholder adapter with a no-op click keeps the list empty and inert until onSuccess
        // replaces it.
        recyclerView.adapter = PaymentMethodAdapter(this, paymentMethodItems){}

        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Pull-to-refresh repeats the initial sync with the same extras and total.
                presenter.syncPaymentMethods(intent.getBooleanExtra("isDirectDebit", false), billing?.totalAmount ?: 0.0)
            }
        })

        loadingDialog.show()
        presenter.syncPaymentMethods(intent.getBooleanExtra("isDirectDebit", false), billing?.totalAmount ?: 0.0)
    }

    override fun onSuccess(items: ArrayList<PaymentMethodAdapter.Item>) {
        paymentMethodItems = items

        loadingDialog.dismissIfNeeded()
        swipeRefreshLayout.isRefreshing = false

        // A new adapter is built on each success, and its click handler reads the intent and
        // billing only when an item is tapped.
        recyclerView.adapter = PaymentMethodAdapter(this, paymentMethodItems){

            // just return the chosen method to the caller if it comes from customer data
            if (intent.getBooleanExtra("fromCustomerData", false)) {
                val data = Intent()
                data.putExtra("paymentMethod", it)
                setResult(RESULT_OK, data)
                finish()

            } else if (billing != null) {
                loadingDialog.show()
                // A positive qty always pays as "multiple". Otherwise a REGULAR billing pays as
                // "order" and any other type as "monthly", so REGULAR with qty 0 gives "order" and
                // qty 2 gives "multiple".
                if (billing?.type == Billing.TYPE.REGULAR.ordinal) {
                    if (billing?.qty!! > 0) {
                        presenter.pay(it, "multiple", billing!!.id)

                    } else {
                        presenter.pay(it, "order", billing!!.id)
                    }

                } else {
                    if (billing?.qty!! > 0) {
                        presenter.pay(it, "multiple",  billing!!.id)

                    } else {
                        presenter.pay(it, "monthly", billing!!.id)
                    }
                }
            }
        }
    }

    override fun onGopayError() {
        loadingDialog.dismissIfNeeded()
    }

    override fun onSuccessPayment(isGojekResponse: Boolean, redirectUrl: String?) {
        loadingDialog.dismissIfNeeded()
        // As on the other payment screens: Gojek links open outside, other redirects in the in-app web view.
        if (!redirectUrl.isNullOrBlank()) {
            // A null or blank redirect only closes the dialog, and the screen stays open.
            startActivity(if (isGojekResponse) Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl))
                else Intent(this, WebviewActivity::class.java).putExtra("url", redirectUrl))
        }
    }

    override fun onFailed(response: JSONObject) {
        // Both indicators are cleared because a failure can come from either the list sync or a
        // payment.
        swipeRefreshLayout.isRefreshing = false
        loadingDialog.dismissIfNeeded()

        API.handleMelviliaError(this, response)
    }

    override fun onError(anError: ANError) {
        loadingDialog.dismissIfNeeded()

        API.handleErrorResponse(this, anError)
    }

    fun backOnClick(view: View) {
        finish()
    }

    /**
     * The dialog is closed before the generic alert so the two are not shown together.
     */
    override fun onUnhandledPaymentMethod() {
        loadingDialog.dismissIfNeeded()
        Alert.dialog(this, resources.getString(R.string.unhandled_error_message))
    }
}
