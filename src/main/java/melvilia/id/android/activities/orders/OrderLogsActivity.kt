/*
 * Shows the status log of one order, read from Realm by the "number" extra, as a list sorted by
 * time and then status. Pulling to refresh calls the presenter's sync. A successful sync stops the
 * spinner and rebuilds the list from the freshly stored data, and a network error stops it and
 * hands the error on. The activity implements the presenter's View, which the presenter needs
 * because it casts its context.
 */
package melvilia.id.android.activities.orders

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import melvilia.id.android.R
import melvilia.id.android.activities.tracking.TrackingEngineerActivity
import melvilia.id.android.adapters.OrderLogAdapter
import melvilia.id.android.core.API
import melvilia.id.android.models.Order

import com.androidnetworking.error.ANError

import io.realm.Sort

/**
 * View for displaying order logs
 */
class OrderLogsActivity : AppCompatActivity(), OrderDetailsPresenter.View {

    lateinit var order: Order
    lateinit var presenter: OrderDetailsPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_logs)

        // Passing this works only because the activity implements OrderDetailsPresenter.View.
        presenter = OrderDetailsPresenter(this)

        val number = intent.getStringExtra("number")

        // Both !! throw if the extra is absent or no stored order has that number.
        order = Order.get(number!!)!!

        findViewById<TextView>(R.id.packageNameTextView).text = order.serviceName
        findViewById<TextView>(R.id.orderTypeTextView).text = order.getTypeDisplay()

        setupUI()

        findViewById<SwipeRefreshLayout>(R.id.logSwipeRefreshLayout).setOnRefreshListener {

            presenter.sync()
        }
    }

    /**
     * Builds a new adapter on every call, so calling it again after a sync shows the logs now in
     * Realm.
     */
    fun setupUI() {
        // Logs with the same datetime are ordered by status, ascending; logs must be non-null.
        val results = order.logs!!.where()
                        .sort("datetime", Sort.ASCENDING, "status", Sort.ASCENDING)
                        .findAll()

        val logSize = order.getLogSize()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.isFocusable = false

        // The log count from getLogSize is passed to the adapter apart from the query results.
        recyclerView.adapter = OrderLogAdapter(this, order, results, logSize)
    }

    fun backOnclick(v: View) {
        finish()
    }

    fun engineerTrackingOnClick(v: View) {
        val intent = Intent(this, TrackingEngineerActivity::class.java)
        // The order number travels to the tracking screen as the "orderID" extra.
        intent.putExtra("orderID", order.number)
        startActivity(intent)
    }

    override fun onSuccess() {

    }

    override fun onSuccessSync() {
        findViewById<SwipeRefreshLayout>(R.id.logSwipeRefreshLayout).isRefreshing = false
        setupUI()
    }

    override fun onFailed() {

    }

    override fun onNetworkError(error: ANError) {
        // The spinner is stopped before the error is handled, so a failed refresh does not leave
        // it spinning.
        findViewById<SwipeRefreshLayout>(R.id.logSwipeRefreshLayout).isRefreshing = false
        API.handleErrorResponse(this, error)
    }
}
