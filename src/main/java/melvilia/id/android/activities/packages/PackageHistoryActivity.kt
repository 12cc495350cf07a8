/*
 * Lists the account's package history stored in Realm and refreshes it from the server. onCreate
 * opens the default Realm and queries every PackageHistory row. It starts a sync when Sync says
 * the "packageHistory" key is due, and again whenever the user pulls to refresh.
 * syncPackageHistories posts the account number and a last-year-to-today date range, writes the
 * returned rows in a Realm transaction, stamps the sync time and redraws. setupUI sets the
 * placeholder, data layout and progress bar from the current row count, so it must run again after
 * each sync.
 */
package melvilia.id.android.activities.packages

import android.app.Activity
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import melvilia.id.android.R
import melvilia.id.android.adapters.PackageHistoryAdapter
import melvilia.id.android.core.API
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.Sync
import melvilia.id.android.models.PackageHistory
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import io.realm.Realm
import io.realm.RealmResults

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.activity_package_history.*

import org.json.JSONObject

class PackageHistoryActivity : AppCompatActivity() {
    lateinit var preferences: Preferences
    lateinit var realm: Realm
    lateinit var packageHistories: RealmResults<PackageHistory>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_package_history)
        preferences = Preferences(this)
        realm = Realm.getDefaultInstance()

        // Setup RecyclerView
        recyclerView.isFocusable = false
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Realm results stay live on this thread, so rows written by a sync appear here without a
        // new query.
        packageHistories = realm.where(PackageHistory::class.java).findAll()

        // Sync
        if (Sync.isNeeded(this, "packageHistory", 60)) {
            syncPackageHistories()
        }

        // Setup refresh
        swipeRefreshLayout.setOnRefreshListener {
            swipeRefreshLayout.isRefreshing = false
            syncPackageHistories()
        }

        setupUI()
        recyclerView.adapter = PackageHistoryAdapter(this, packageHistories)
    }

    private fun setupUI() {
        progressBar.visibility = View.GONE
        if (packageHistories.size != 0) {
            placeholderLayout.visibility = View.GONE
            haveDataLayout.visibility = View.VISIBLE
        } else {
            placeholderLayout.visibility = View.VISIBLE
            haveDataLayout.visibility = View.GONE
        }

        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.HOME) {
            backIcon.setBackgroundResource(R.drawable.ic_back_orange)
        } else {
            backIcon.setBackgroundResource(R.drawable.ic_back_blue)
        }
    }

    private fun syncPackageHistories() {
        // With cached rows the old list stays on screen during the request, and only an empty list
        // hides both layouts and shows the progress bar.
        if (packageHistories.size == 0) {
            placeholderLayout.visibility = View.GONE
            haveDataLayout.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        }
        
        val parameters = JSONObject()
        parameters.put("serviceInstanceNumber", Session.getServiceInstanceNumber(preferences))
        // Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device language is.
        parameters.put("fromDate", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(DateUtils.getLastYear()))
        parameters.put("toDate", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(DateUtils.getToday()))

        API.createPostRequest(this, "islrest/rest/CustomerGeneralOPerationRestService/getAccountHistory", parameters, 60).getAsJSONObject(object: JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false

                realm.executeTransaction {
                    PackageHistory.fromJSONArray(it, response.getJSONArray("responseObject"))
                }

                // The sync time is stamped only on success, so a failed request leaves the next
                // launch due to retry.
                Sync.setSyncTime(this@PackageHistoryActivity, "packageHistory")

                recyclerView.adapter?.notifyDataSetChanged()
                // Runs again so that a first sync which brought rows swaps the placeholder for the
                // list.
                setupUI()
            }

            override fun onError(anError: ANError?) {
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
                API.handleErrorResponse(this@PackageHistoryActivity, anError!!)
            }
        })
    }

    fun backOnClick(view: View) {
        finish()
    }

    fun browsePackageOnClick(view: View) {
        // Returns RESULT_OK to a caller that started this screen for a result, which signals that
        // the user chose to browse packages.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
