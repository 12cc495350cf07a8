/*
 * Shows one stored bill in detail and links to the pay and upload-receipt screens. onCreate loads
 * the Billing named by the "id" extra and keeps it in a field. It then fills the views: an offer
 * list for subscription bills or a single package name for other types, formatted amounts, status,
 * dates, order type, and colours chosen by user type. The click handlers read that field, so they
 * depend on onCreate having run.
 */
package melvilia.id.android.activities.bills

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import melvilia.id.android.R
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.activities.payments.PaymentMethodSelectionActivity
import melvilia.id.android.adapters.OfferAdapter
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Server
import melvilia.id.android.core.Session
import melvilia.id.android.core.Utils
import melvilia.id.android.models.Billing
import melvilia.id.android.models.Inquiry
import melvilia.id.android.models.ServiceInstance

import kotlinx.android.synthetic.main.activity_bill_detail.*

class BillDetailsActivity : AppCompatActivity() {

    // Both fields are assigned in onCreate; reading them before that throws
    // UninitializedPropertyAccessException.
    lateinit var preferences: Preferences
    lateinit var billing: Billing

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill_detail)

        // The payment-confirmation upload button is hidden only in the production environment.
        if (Server.getServerType() === Server.EnvironmentType.PRODUCTION) {
            paymentConfirmationButton.visibility = View.GONE
        } else {
            paymentConfirmationButton.visibility = View.VISIBLE
        }

        // The !! throws if Billing.get returns null, so the screen needs a stored bill with this
        // id.
        billing = Billing.get(intent.getStringExtra("id"))!!
        preferences = Preferences(this)
        // Type is stored as an Int and compared to the enum ordinal. Subscription bills list the
        // offers of the Inquiry that shares the bill's id, and that Inquiry and its offers must
        // exist.
        if (billing.type == Billing.TYPE.SUBSCRIPTION.ordinal){
            val inquiry = Inquiry.get(billing.id)!!
            val offer = inquiry.offers!!
            val results = offer.where().findAll()

            recyclerView.visibility = View.VISIBLE
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.isFocusable = false
            recyclerView.adapter = OfferAdapter(this, results)
            singlePackageLayout.visibility = View.GONE
        }else{
            recyclerView.visibility = View.GONE
            singlePackageLayout.visibility = View.VISIBLE

            packageNameTextView.text = billing.packageName

        }

        trxIdTextView.text = billing.id
        billAccountNumber.text = Session.getAccountNumber(preferences)
        customerName.text = Session.getAccountName(preferences)
        // The same total is written to two views. For example, a total of 150000 is shown as "Rp "
        // plus the separated digits.
        totalAmount.text = "Rp " + Utils.addThousandSeparator(billing.totalAmount)
        totalAmountTextView.text = "Rp " + Utils.addThousandSeparator(billing.totalAmount)
        // paymentStatus is used as an index into PAYMENT_STATUS.values(), so a value outside the
        // enum's range throws.
        statusTextView.text = Billing.PAYMENT_STATUS.values()[billing.paymentStatus].getValue()

        lineOfBusiness.text = "Melvilia ${Session.getUserType(this).value}"

        priceTextView.text = "Rp " + Utils.addThousandSeparator(billing.amount)
        taxTextView.text = "Rp " + Utils.addThousandSeparator(billing.tax)
        stampDutyTextView.text = "Rp " + Utils.addThousandSeparator(billing.stampDuty)

        // Subscription bills have no order date, and their due date is always formatted.
        if (billing.type == Billing.TYPE.SUBSCRIPTION.ordinal){
            orderDateTextView.text = "-"
            dueDateTextView.text = DateUtils.toDisplayString(billing.dueDate, "dd MMM yyyy")
        }else{
            orderDateTextView.text = DateUtils.toDisplayString(billing.date, "dd MMM yyyy")

            // For other bill types the due date is optional, and when it is null both due-date
            // views show "-".
            if (billing.dueDate != null){
                dueDate.text = "Batas Pembayaran ${DateUtils.toDisplayString(billing.dueDate, "dd MMM yyyy")}"
                dueDateTextView.text = DateUtils.toDisplayString(billing.dueDate, "dd MMM yyyy")

            }else{
                dueDateTextView.text = "-"
                dueDate.text = "-"

            }

        }

        // Order type 0 is shown as "Renewal" rather than looked up. Any other value indexes
        // ORDER_TYPE.values(), e.g. 2 gives values()[2].
        if (billing.orderType == 0){
            orderTypeTextView.text = "Renewal"
        }else {
            orderTypeTextView.text = Billing.ORDER_TYPE.values()[billing.orderType].getValue()
        }

        // Only PAID counts as paid. Every other status shows "Open" and the payment-instruction
        // link.
        if (billing.paymentStatus == Billing.PAYMENT_STATUS.PAID.ordinal){

            iconPaymentStatus.setBackgroundResource(R.drawable.ic_paid)
            billStatus.text = "Paid"
            paymentIntructionLayout.visibility = View.GONE

        } else{

            iconPaymentStatus.setBackgroundResource(R.drawable.ic_pending)
            billStatus.text = "Open"
            paymentIntructionLayout.visibility = View.VISIBLE

        }

        // HOME users get the orange variants of the text, icon and button colours, and all other
        // user types get the primary colours.
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.HOME){
            instrucstionTextView.setTextColor(resources.getColor(R.color.orange))
            instrucstionIcon.setBackgroundResource(R.drawable.ic_info_orange)
            buttonTextView.setTextColor(resources.getColor(R.color.orange))
            icUploadReceipt.backgroundTintList = resources.getColorStateList(R.color.orange)
            paymentConfirmationButton.background = resources.getDrawable(R.drawable.dotted_button_orange)
        } else {
            instrucstionTextView.setTextColor(resources.getColor(R.color.colorPrimary))
            instrucstionIcon.setBackgroundResource(R.drawable.ic_info)
            buttonTextView.setTextColor(resources.getColor(R.color.colorPrimaryDark))
            icUploadReceipt.backgroundTintList = resources.getColorStateList(R.color.colorPrimaryDark)
            paymentConfirmationButton.background = resources.getDrawable(R.drawable.dotted_button)
        }

        // Tapping the instructions opens the payment support page in WebviewActivity.
        paymentIntructionLayout.setOnClickListener {
            val intent = Intent(this, WebviewActivity::class.java)
            intent.putExtra("url","https://www.provider.example/support/payment")
            startActivity(intent)
        }

    }

    fun backOnClick(view: View) {
        finish()
    }

    // Passes the bill id and sets isDirectDebit to true for the payment method screen.
    fun payButtonOnClick(view: View) {
        val intent = Intent(this, PaymentMethodSelectionActivity::class.java)
        intent.putExtra("billingID",billing.id)
        intent.putExtra("isDirectDebit",true)
        startActivity(intent)
    }

    // Only the bill's total amount is passed to the confirmation screen, not its id.
    fun uploadPaymentOnClick(view: View) {
        val intent = Intent(this, PaymentConfirmationActivity::class.java)
        intent.putExtra("amount",billing.totalAmount)
        startActivity(intent)
    }
}
