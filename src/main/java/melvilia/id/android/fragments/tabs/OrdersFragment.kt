/*
 * Shows the user's orders from the local Realm store in a list and refreshes them from the server.
 * On setup the list is bound to a Realm query, and a server sync runs when Sync reports the
 * "orders" data as stale, on swipe-to-refresh, or on resume when an order-cancelled flag is set.
 * Each sync posts the session token and billing account number, writes the returned array into
 * Realm in one transaction, records the sync time, then stops the refresh spinner and loading
 * dialog.
 */
package melvilia.id.android.fragments.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import melvilia.id.android.R
import melvilia.id.android.adapters.OrderAdapter
import melvilia.id.android.core.API
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.StampsAPI
import melvilia.id.android.core.Sync
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.Order

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import org.json.JSONArray
import org.json.JSONObject

class OrdersFragment : Fragment() {
    /**
     * Auto-updating Realm results handed to the adapter, so orders written by a sync appear once
     * the adapter is notified.
     */
    lateinit var orders: RealmResults<Order>
    lateinit var preferences: Preferences
    lateinit var loadingDialog: LoadingDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadingDialog = LoadingDialog(context!!)
        preferences = Preferences(context!!)

        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context!!)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).isFocusable = false

        // Load orders from server if the last sync is older than the given interval
        if (Sync.isNeeded(this.context!!, "orders", 600))
            // The same "orders" key is stamped by setSyncTime after a successful sync, and 600 is
            // the interval Sync.isNeeded compares against.
            syncOrders()

        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            syncOrders()
        }

        // Display available data in local storage
        orders = Realm.getDefaultInstance().where(Order::class.java)
                .sort("date", Sort.DESCENDING, "number", Sort.ASCENDING)
                .findAll()
        // Newest date comes first, and orders sharing a date are ordered by ascending number.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = OrderAdapter(context!!, orders)
    }

    fun syncOrders() {
        val json = JSONObject().apply {
            put("token",                     Session.getToken(preferences))
            put("billing_account_number",    Session.getBillingAccountNumber(preferences))
        }

        StampsAPI.createPostRequest(context!!, "orders/", json, 60)
                .getAsJSONArray(object : JSONArrayRequestListener {
                    override fun onResponse(response: JSONArray) {
                        // A response arriving while the fragment is not visible is dropped
                        // entirely, so nothing is stored and the old sync time stays, leaving the
                        // data stale for the next isNeeded check.
                        if (!isVisible) return

                        API.sendToLoggly(context!!, json, JSONObject().put("response", response), "orders/")

                        Realm.getDefaultInstance().also { realm ->
                            realm.executeTransaction {
                                // Parsing runs inside executeTransaction, so all orders from this
                                // response are committed together or not at all.
                                Order.fromJSONArray(realm, response)
                            }
                        }

                        // The sync time is only stamped after the Realm write has completed.
                        Sync.setSyncTime(context!!, "orders")
                        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
                        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                        loadingDialog.dismissIfNeeded()
                    }

                    override fun onError(anError: ANError) {
                        // Errors end the refresh the same way as success, but no data or sync time
                        // is written. Like a response, an error is dropped when not visible.
                        if (!isVisible) return
                        API.sendToLoggly(context!!, json, null, "orders/", anError.errorCode.toString(), anError)
                        API.handleErrorResponse(context!!, anError)
                        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                        loadingDialog.dismissIfNeeded()
                    }
                })
    }

    override fun onResume() {
        super.onResume()
        // The loading dialog shown here is dismissed by either sync callback; the flag is cleared
        // right away, so the sync and toast happen once per cancellation.
        if (preferences.getBoolean("afterOrderCanceled")) {
            loadingDialog.show()
            syncOrders()
            Toast.makeText(context!!, "Order berhasil dibatalkan.", Toast.LENGTH_LONG).show()
            preferences.set("afterOrderCanceled", false)
        }
    }
}
