/*
 * Shows the account's bills as a paged carousel of upcoming billings and a list of past payments,
 * both read from the local Realm store. On open, if the stored data is stale, it fires three
 * independent requests (orders, payment history and bill details), and their replies write into
 * Realm and redraw the screen; otherwise it draws straight from stored data. setupBillings turns
 * orders and bill details into Billing rows and then calls setupUI to rebuild the carousel and
 * list. The loading dialog is shown by the orders request. setupUI hides it only after a
 * bill-details reply has set successfulSync; the payment-history and bill-details error handlers
 * also hide it. Pull-to-refresh repeats the three requests and redraws at once from stored data.
 */
package melvilia.id.android.fragments.tabs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import melvilia.id.android.R
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.adapters.NextBillingAdapter
import melvilia.id.android.adapters.PaymentHistoryAdapter
import melvilia.id.android.core.API
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.StampsAPI
import melvilia.id.android.core.Sync
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.Billing
import melvilia.id.android.models.Inquiry
import melvilia.id.android.models.Order
import melvilia.id.android.models.PaymentHistory
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.androidnetworking.interfaces.JSONObjectRequestListener

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.Sort

import me.relex.circleindicator.CircleIndicator

import org.json.JSONArray
import org.json.JSONObject

class MyBillsFragment : Fragment() {
    /**
     * Set in onAttach and again in onActivityCreated; the network callbacks use it for logging and
     * error handling before any visibility check.
     */
    lateinit var fragmentContext: Context
    lateinit var preferences: Preferences
    lateinit var loadingDialog: LoadingDialog
    /**
     * Query results sorted newest date first; setupUI passes this same instance to
     * PaymentHistoryAdapter, and syncOrders calls notifyDataSetChanged on that adapter after new
     * data arrives.
     */
    lateinit var paymentHistories: RealmResults<PaymentHistory>
    /**
     * Rebuilt from scratch on each setupUI call: open non-subscription billings first, then at
     * most one renewal billing at the end.
     */
    lateinit var nextBillings: RealmList<Billing>
    /**
     * Set to true only by a successful, visible bill-details reply and never cleared here, so
     * after that every setupUI call dismisses the loading dialog.
     */
    var successfulSync: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_my_bills, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        fragmentContext = requireContext()
        preferences = Preferences(fragmentContext)
        loadingDialog = LoadingDialog(fragmentContext)

        // Read once here; setupUI reads its size and hands it to the adapter without querying
        // again.
        paymentHistories = Realm.getDefaultInstance().where(PaymentHistory::class.java).sort("date", Sort.DESCENDING).findAll()

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(fragmentContext)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).isFocusable = false

        // Syncs on open only when the "mybills" stamp is older than 10 * 60 = 600. That stamp is
        // set only by a successful, visible payment-history sync. Otherwise the screen draws from
        // local data.
        if (Sync.isNeeded(fragmentContext, "mybills", 10 * 60)) {
            syncOrders()
            syncPaymentHistory()
            syncInquiry()
        } else {
            setupUI()
        }

        // Refresh starts the same three requests but also redraws at once from stored data; the
        // spinner is stopped later by a bill-details success or by a failure handler.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                syncOrders()
                syncPaymentHistory()
                syncInquiry()
                setupUI()
            }
        })

        // Opens the payment-methods page in WebviewActivity, passing the address as the "url"
        // extra.
        requireView().findViewById<CardView>(R.id.paymentIntruction).setOnClickListener {
            val intent = Intent(fragmentContext, WebviewActivity::class.java)
            intent.putExtra("url", "https://pay.billing.example/payment-methods")
            startActivity(intent)
        }
    }

    /**
     * Redraws both sections from Realm and is called by setupBillings, by syncInquiry and directly
     * on open or refresh, so it runs several times per sync; each run replaces both adapters
     * rather than updating them.
     */
    fun setupUI() {
        var nextRenewalBilling: Billing?
        val openBillings = Realm.getDefaultInstance().where(Billing::class.java)
                .notEqualTo("type", Billing.TYPE.SUBSCRIPTION.ordinal)
                .equalTo("paymentStatus", Billing.PAYMENT_STATUS.OPEN.ordinal)
                .findAll()
                .sort("dueDate", Sort.ASCENDING, "id", Sort.ASCENDING)

        // Open billings are ordered by due date with ties broken by id, so two bills with ids 7
        // and 3 due on the same day show 3 first.
        nextBillings = RealmList()

        for (billing in openBillings) {
            nextBillings.add(billing)
        }

        // The renewal billing is appended after the sorted open bills, whatever its due date.
        nextRenewalBilling = Billing.getNextRenewalBilling()
        nextRenewalBilling?.let {
            nextBillings.add(nextRenewalBilling)
        }

        // With neither open bills nor a renewal, a placeholder card takes the place of the
        // carousel.
        if (nextBillings.size == 0) {
            requireView().findViewById<RelativeLayout>(R.id.nextBillingLayout).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.nextBillingPlaceholder).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.nextBillingLayout).visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.nextBillingPlaceholder).visibility = View.GONE
        }

        // The heading is hidden when no payments are stored; the list is still given its adapter.
        if (paymentHistories.size == 0) {
            requireView().findViewById<TextView>(R.id.billingHistoryText).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.billingHistoryText).visibility = View.VISIBLE
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = PaymentHistoryAdapter(fragmentContext, paymentHistories)

        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = NextBillingAdapter(fragmentContext, nextBillings)
        // The indicator is rebound to the pager after each adapter swap.
        requireView().findViewById<CircleIndicator>(R.id.circleIndicator).setViewPager(requireView().findViewById(R.id.viewPager))

        // This is the only dismissal on the success path; until a bill-details reply has
        // succeeded, setupUI leaves the dialog up.
        if (successfulSync) {
            loadingDialog.dismissIfNeeded()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        fragmentContext = context
    }

    /**
     * Converts every stored order, plus at most one Inquiry-based bill, into Billing rows, saves
     * them with insertOrUpdate, then redraws and returns the list.
     */
    fun setupBillings(): ArrayList<Billing> {
        val billings = ArrayList<Billing>()

        // Orders are read by ascending due date, so the returned list follows that order, with any
        // Inquiry bill at the end.
        val orders = Realm.getDefaultInstance().where(Order::class.java).sort("dueDate", Sort.ASCENDING).findAll()

        for (order in orders) {
            billings.add(Billing.fromOrder(order))
        }

        // With a service instance active, the stored Inquiry adds its basicOffer as a billing. No
        // Inquiry yet (its reply comes later) or one without a basicOffer adds none.
        if (ServiceInstance.getActive() != null) {
            val inquiry = Realm.getDefaultInstance().where(Inquiry::class.java).findFirst()
            val basicOffer = inquiry?.getBasicOffer()

            if (inquiry != null && basicOffer != null) {
                billings.add(Billing.fromInquiry(inquiry, basicOffer))
            }
        }

        // The whole batch is written in one transaction, so the setupUI query that follows sees
        // all the new rows together.
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            realm.insertOrUpdate(billings)
        }

        setupUI()

        return billings
    }

    /**
     * Fetches payments for the billing account and writes a successful reply into Realm, where
     * paymentHistories sees it. On success this path neither stops the spinner nor dismisses the
     * dialog; syncInquiry does that.
     */
    fun syncPaymentHistory() {
        val json = JSONObject()
        // The request carries a single tenant entry with tenantId 0 alongside the account number.
        val tenantDataInfos = JSONArray().put(JSONObject().put("tenantId", 0))

        json.put("tenantDataInfos", tenantDataInfos)
        json.put("accountNumber", Session.getBillingAccountNumber(preferences))

        API.createPostRequest(fragmentContext, "islrest/rest/CustomerPaymentOperationRestService/searchPaymentByBA", json, 60).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                API.sendToLoggly(fragmentContext, json, response, "islrest/rest/CustomerPaymentOperationRestService/searchPaymentByBA")

                if (API.callIsSuccesful(response)) {
                    val realm = Realm.getDefaultInstance()

                    // A successful reply without responseObject writes nothing, but still sets the
                    // sync stamp below if the fragment is visible.
                    if (response.has("responseObject")) {
                        realm.executeTransaction {
                            val responseObj = response.getJSONArray("responseObject")

                            PaymentHistory.fromJSONArray(realm, responseObj)
                        }
                    }

                    // Data is saved even while hidden, but the "mybills" stamp is set only while
                    // visible, so a hidden reply leaves the next open to sync again.
                    if (!isVisible) {
                        return
                    }

                    Sync.setSyncTime(fragmentContext, "mybills")
                } else {
                    API.handleMelviliaError(fragmentContext, response)

                    if (!isVisible) {
                        return
                    }

                    // On an unsuccessful reply only the spinner is stopped; the loading dialog
                    // stays up until another handler dismisses it.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                }
            }

            override fun onError(anError: ANError) {
                API.sendToLoggly(fragmentContext, json, null, "islrest/rest/CustomerPaymentOperationRestService/searchPaymentByBA", anError.errorCode.toString(), anError)
                API.handleErrorResponse(fragmentContext, anError)

                // Uses the nullable view because this handler has no visibility check and may run
                // after the view is destroyed.
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false
                loadingDialog.dismissIfNeeded()
            }
        })
    }

    /**
     * Shows the loading dialog, the only request here that does, then posts the session token and
     * billing account number to "orders/".
     */
    fun syncOrders() {
        loadingDialog.show()

        val json = JSONObject()
        json.put("token", Session.getToken(preferences))
        json.put("billing_account_number", Session.getBillingAccountNumber(preferences))

        StampsAPI.createPostRequest(fragmentContext, "orders/", json, 60).getAsJSONArray(object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray) {
                // Returns before saving, so an orders reply that arrives while hidden leaves
                // stored orders unchanged and does not set the "orders" stamp.
                if (!isVisible) {
                    return
                }

                API.sendToLoggly(fragmentContext, json, JSONObject().put("response", response), "orders/")

                val realm = Realm.getDefaultInstance()
                realm.executeTransaction {
                    Order.fromJSONArray(realm, response)
                }

                Sync.setSyncTime(fragmentContext, "orders")

                // setupBillings converts the new orders and, through setupUI, sets a fresh
                // PaymentHistoryAdapter, so the adapter used on the next line is non-null.
                setupBillings()
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
            }

            // A failure stops the spinner but leaves the loading dialog shown.
            override fun onError(anError: ANError) {
                API.handleErrorResponse(fragmentContext, anError)
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false

                API.sendToLoggly(fragmentContext, json, null, "orders/", anError.errorCode.toString(), anError)
            }
        })
    }

    /**
     * Fetches bill details for the service instance. Its reply completes a sync: it rebuilds
     * billings, stops the spinner, sets successfulSync and redraws.
     */
    fun syncInquiry() {
        val json = JSONObject()
        json.put("token", Session.getToken(preferences))
        json.put("service_instance_number", Session.getServiceInstanceNumber(preferences))

        StampsAPI.createPostRequest(fragmentContext, "bills/details", json, 60).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                // Saved before the visibility check, unlike orders, so a later setupBillings can
                // use it even if this reply arrived while hidden.
                val realm = Realm.getDefaultInstance()
                realm.executeTransaction {
                    Inquiry.fromJSON(realm, response)
                }

                if (!isVisible) {
                    return
                }

                API.sendToLoggly(fragmentContext, json, response, "bills/details")

                // Adds the new Inquiry's basicOffer to the billings; the setupUI call inside
                // setupBillings still sees successfulSync as it was before this reply.
                setupBillings()

                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                successfulSync = true
                // This second redraw runs with successfulSync true, so on the first successful
                // sync this is the call that dismisses the loading dialog.
                setupUI()
            }

            override fun onError(anError: ANError) {
                API.handleErrorResponse(fragmentContext, anError)

                // Dismisses the dialog that syncOrders showed, so a failed bill-details request
                // does not leave it up.
                loadingDialog.dismissIfNeeded()
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)?.isRefreshing = false

                API.sendToLoggly(fragmentContext, json, null, "bills/details", anError.errorCode.toString(), anError)
            }
        })
    }
}
