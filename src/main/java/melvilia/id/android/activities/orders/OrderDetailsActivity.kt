/*
 * Shows one stored order: its amounts, fee breakdown, status-dependent actions, engineer visit
 * details, rating, and a feedback dialog once the order is closed. onCreate creates both
 * presenters and starts a sync. It then loads the order named by the "orderNumber" extra, starts
 * the engineer and feedback requests, and builds the sorted fee list before setupUI fills every
 * view. The callbacks close the loop. A successful sync runs setupUI again, and a successful
 * cancel sets a preference flag and finishes. The failure callbacks dismiss the loading dialog,
 * and most of them also stop the refresh spinner.
 */
package melvilia.id.android.activities.orders

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import melvilia.id.android.R
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.activities.bills.PaymentConfirmationActivity
import melvilia.id.android.activities.feedbacks.FeedbackPresenter
import melvilia.id.android.activities.payments.PaymentMethodSelectionActivity
import melvilia.id.android.adapters.FeeDetailAdapter
import melvilia.id.android.core.API
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Server
import melvilia.id.android.core.Session
import melvilia.id.android.core.Utils
import melvilia.id.android.core.hide
import melvilia.id.android.core.show
import melvilia.id.android.dialogs.FeedbackDialog
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.Engineer
import melvilia.id.android.models.FeeDetail
import melvilia.id.android.models.Feedback
import melvilia.id.android.models.Order
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError

import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.activity_order_details.*

import org.json.JSONException

class OrderDetailsActivity : AppCompatActivity(), OrderDetailsPresenter.View, FeedbackPresenter.View {

    lateinit var presenter: OrderDetailsPresenter
    lateinit var order: Order
    lateinit var loadingDialog: LoadingDialog
    lateinit var feedbackPresenter: FeedbackPresenter
    /**
     * Nullable because an order may have no engineer, and setupUI reassigns it from
     * Engineer.byOrderID on every run, so a value passed to setEngineer lasts only until the next
     * redraw.
     */
    private var engineer: Engineer? = null
    /**
     * Assigned in onCreate before setupUI runs, because setupUI reads its size to choose between
     * the fee list and the single package price row.
     */
    lateinit var  feedetails: RealmResults<FeeDetail>

    fun getEngineer(): Engineer? {
        return engineer
    }

    fun setEngineer(engineer: Engineer?) {
        this.engineer = engineer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)

        feedbackPresenter = FeedbackPresenter(this, this)

        if (Server.getServerType() === Server.EnvironmentType.PRODUCTION) {
            paymentConfirmationButton.visibility = View.GONE
        }else {
            paymentConfirmationButton.visibility = View.GONE
        }

        loadingDialog = LoadingDialog(this)
        presenter = OrderDetailsPresenter(this)
        swipeRefreshLayout.setOnRefreshListener { syncOrder() }

        syncOrder()

        // The double-bang throws if the extra is missing or no order with that number is stored,
        // so the screen needs the order to be saved locally before it starts.
        order = Order.get(intent.getStringExtra("orderNumber"))!!
        presenter.syncEngineerDetail(order)
        // onSuccessFetchFeedback reads the order, so the fetch starts after it is assigned.
        feedbackPresenter.fetch()

        // Sorted by chargeName in ascending order, so the adapter lists charges alphabetically
        // rather than in storage order.
        feedetails = order.feeDetails!!.where().findAll().sort("chargeName", Sort.ASCENDING)

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isFocusable = false
        recyclerView.adapter =
            FeeDetailAdapter(this, feedetails)

        setupUI()

        // Opens the payment support page in the in-app web view, passed through the "url" extra.
        paymentIntructionLayout.setOnClickListener({
            val intent = Intent(this, WebviewActivity::class.java)
            intent.putExtra("url", "https://www.provider.example/support/payment")
            startActivity(intent)
        })
    }

    fun syncOrder() {
        presenter.sync()
    }

    /**
     * Safe to call repeatedly: every view it touches is set in both branches of each condition, so
     * a redraw after a sync fully replaces the previous state.
     */
    fun setupUI() {
        engineer = Engineer.byOrderID(order.number)

        val preferences = Preferences(this)

        orderTypeTextView.text = order.getTypeDisplay()
        packageNameTextView.text = order.serviceName
        totalAmountTextView.text = "Rp ".plus(Utils.addThousandSeparator(order.totalAmount))
        createdTextView.text = DateUtils.toDisplayString(order.date)
        // A due date is shown only for unpaid orders that have one. A PAID order, or one with a
        // null dueDate, shows "-".
        if(order.statusEnum() != Order.Status.PAID) {
            if(order.dueDate != null)
            dueDateTextView.text = DateUtils.toDisplayString(order.dueDate)
            else dueDateTextView.text = "-"
        } else dueDateTextView.text = "-"
        numberTextView.text = order.number
        // The package price and product price both show order.amount, while the total and grand
        // total both show totalAmount.
        packagePriceTextView.text = "Rp ".plus(Utils.addThousandSeparator(order.amount))
        taxTextView.text = "Rp ".plus(Utils.addThousandSeparator(order.tax))
        stampDutyTextView.text = "Rp ".plus(Utils.addThousandSeparator(order.stampDuty))
        grandTotalTextView.text = "Rp ".plus(Utils.addThousandSeparator(order.totalAmount))
        productPriceTextView.text = "Rp ".plus(Utils.addThousandSeparator(order.amount))

        billAccountNumber.setText(Session.getAccountNumber(preferences))
        customerName.setText( Session.getAccountName(preferences) )
        lineOfBusiness.setText( order.serviceName )


        // Only OPEN orders offer cancel, pay and payment instructions. The HOME user type gets the
        // orange styling and every other type the primary colours.
        if (order.statusEnum() == Order.Status.OPEN) {
            paymentConfirmationButton.visibility = View.GONE
            cancelOrderLayout.visibility = View.VISIBLE
            payButtonLayout.visibility = View.VISIBLE
            paymentIntructionLayout.visibility = View.VISIBLE
            if (Session.getUserType(this) == ServiceInstance.lineBusinessType.HOME) {
                instrucstionTextView.setTextColor(resources.getColor(R.color.orange))
                instrucstionIcon.setBackgroundResource(R.drawable.ic_info_orange)
                buttonTextView.setTextColor(resources.getColor(R.color.orange))
                icUploadReceipt.setBackgroundTintList(resources.getColorStateList(R.color.orange))
                paymentConfirmationButton.setBackground(resources.getDrawable(R.drawable.dotted_button_orange))
            }else {
                instrucstionTextView.setTextColor(resources.getColor(R.color.colorPrimary))
                instrucstionIcon.setBackgroundResource(R.drawable.ic_info)
                buttonTextView.setTextColor(resources.getColor(R.color.colorPrimaryDark))
                icUploadReceipt.setBackgroundTintList(resources.getColorStateList(R.color.colorPrimaryDark))
                paymentConfirmationButton.setBackground(resources.getDrawable(R.drawable.dotted_button))
            }
        }
        else {
            paymentConfirmationButton.visibility = View.GONE
            cancelOrderLayout.visibility = View.GONE
            paymentIntructionLayout.visibility = View.GONE
            payButtonLayout.visibility = View.GONE
        }

        // order.status is used as an index into the Status declaration order, so a value outside 0
        // until values().size throws instead of showing a label.
        logStatusTextView.text = Order.Status.values().get(order.status).value
        // The log button appears only when the order has a current log entry, whose date is shown
        // beside it.
        val orderLog = order.getCurrentLog()
        if (orderLog != null) {
            detailSubsBillingButton.visibility = View.VISIBLE
            logDateTextView.text = DateUtils.toDisplayString(orderLog.date)
        } else detailSubsBillingButton.visibility = View.GONE


        // Engineer details are only shown while a visit or installation is in progress
        if (engineer != null && (order.statusEnum() == Order.Status.SCHEDULED_FOR_VISIT || order.statusEnum() == Order.Status.GO_TO_CUSTOMER_SITE || order.statusEnum() == Order.Status.INSTALLATION)) {
            // The property is a mutable var, so each read needs the double-bang even though the
            // condition has already checked it for null.
            engineerDetailLayout.visibility = View.VISIBLE
            show(engineerLayout)
            installationAddressTextView.text = engineer!!.address
            installationTextView.text = DateUtils.toDisplayString(engineer!!.woStartTime,"dd MMM yyyy kk:mm")
            engineerNameTextView.text = engineer!!.name
            endInstallationTextView.text = DateUtils.toDisplayString (engineer!!.woStartTime, "dd MMM yyyy kk:mm")
            show(engineerNameTextView)
            show(engineerNameLabel)
            engineerImageView.setImageBitmap(engineer!!.getImageBitmap())
        } else {
            engineerDetailLayout.visibility = View.GONE
            hide(engineerLayout)
            hide(engineerNameLabel)
            hide(engineerNameTextView)
        }

        // A non-empty fee list replaces the single package price row. With zero fee details, only
        // the package price layout is shown.
        if (feedetails.size > 0) {
            recyclerView.visibility = View.VISIBLE
            packagePriceLayout.visibility = View.GONE
        }
        else {
            recyclerView.visibility = View.GONE
            packagePriceLayout.visibility = View.VISIBLE
        }

        // A rating of 0 or less is treated as unrated and hides the bar and separator. The bar
        // always has 5 stars, so a rating of 4 fills four of them.
        if (order.engineerRating > 0) {
            show(ratingBar)
            ratingBar.numStars = 5
            ratingBar.rating = order.engineerRating.toFloat()
            show(ratingSeparator)
        } else {
            hide(ratingBar)
            hide(ratingSeparator)
        }
    }

    fun backOnClick(view: View) {
        finish()
    }

    /**
     * The order number goes to the log screen under the key "number", not "orderNumber".
     */
    fun logButtonOnClick(view: View) {
        val intent = Intent(this, OrderLogsActivity::class.java)
        intent.putExtra("number", order.number)
        startActivity(intent)
    }

    @Throws(JSONException::class)
    fun cancelOrderOnClick(view: View) {
        loadingDialog.show()
        if (order.qty > 0) {
            presenter.cancelMultipleRenewal(order)
        } else presenter.cancel(order)
    }

    /**
     * After a successful cancel, stores the afterOrderCanceled flag as true before closing the
     * screen.
     */
    override fun onSuccess() {
        loadingDialog.dismissIfNeeded()

        val preferences = Preferences(this)
        preferences.set("afterOrderCanceled", true)
        finish()
    }

    /**
     * Stops both progress indicators and redraws from the refreshed order.
     */
    override fun onSuccessSync() {
        loadingDialog.dismissIfNeeded()
        swipeRefreshLayout.isRefreshing = false

        setupUI()
    }

    /**
     * Clears both progress indicators before handing the error to API.handleErrorResponse for
     * reporting.
     */
    override fun onNetworkError(error: ANError) {
        loadingDialog.dismissIfNeeded()
        swipeRefreshLayout.isRefreshing = false

        API.handleErrorResponse(this, error)
    }

    /**
     * Only clears the indicators and shows no message to the user.
     */
    override fun onFailed() {
        loadingDialog.dismissIfNeeded()
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * The order number goes to payment method selection as "billingID", with the direct-debit flag
     * set to true.
     */
    fun payButtonOnClick(view: View) {
        val intent = Intent(this, PaymentMethodSelectionActivity::class.java)
        intent.putExtra("billingID", order.number)
        intent.putExtra("isDirectDebit", true)
        startActivity(intent)
    }

    /**
     * Only the total amount and the direct-debit flag are passed, with no order number.
     */
    fun uploadPaymentOnClick(view: View) {
        val intent = Intent(this, PaymentConfirmationActivity::class.java)
        intent.putExtra("amount", order.totalAmount)
        intent.putExtra("isDirectDebit", true)
        startActivity(intent)
    }

    /**
     * The dialog appears only when the order is CLOSED and a feedback record keyed by the order
     * number is stored. Otherwise nothing is shown.
     */
    fun showFeedbackIfNeeded() {
        if (order.statusEnum() === Order.Status.CLOSED) {
            val feedback = Feedback.getByReferenceID(order.number)

            if (feedback != null) {
                val dialog = FeedbackDialog.instantiate(feedback)
                dialog.show(supportFragmentManager, dialog.tag)
            }
        }
    }

    /**
     * An empty feedback result is ignored.
     */
    override fun onEmptyFeedback() {

    }

    /**
     * Uses the FeedbackPresenter.View default, named explicitly because the activity implements
     * two view interfaces.
     */
    override fun onFailedFetchFeedback() {
        super<FeedbackPresenter.View>.onFailedFetchFeedback()
    }

    /**
     * Runs only after a successful fetch, so showFeedbackIfNeeded can find the stored feedback
     * record.
     */
    override fun onSuccessFetchFeedback() {
        showFeedbackIfNeeded()
    }

    /**
     * Feedback submission results are ignored on this screen.
     */
    override fun onFailedSubmitFeedback() {

    }

    override fun onSuccessSubmitFeedback() {

    }

    /**
     * Runs the FeedbackPresenter.View default first, then dismisses the loading dialog and reports
     * the error. Unlike onNetworkError, it leaves the swipe refresh state unchanged.
     */
    override fun onFailed(anError: ANError) {
        super<FeedbackPresenter.View>.onFailed(anError)
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(this, anError)
    }

}
