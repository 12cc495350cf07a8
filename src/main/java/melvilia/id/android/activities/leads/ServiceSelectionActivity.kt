/*
 * Lets the user pick a service package and returns the choice to the calling activity. onCreate
 * sets up the list and immediately syncs packages, showing a loading dialog until the request
 * finishes. The user type decides which endpoint is queried. On success, the returned products are
 * written to Realm inside a transaction and a new adapter is attached. The adapter's selection
 * callback sends serviceInterest and serviceName back as RESULT_OK extras and closes the screen.
 * Every response path dismisses the loading dialog and stops the swipe-refresh spinner.
 */
package melvilia.id.android.activities.leads

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import melvilia.id.android.R
import melvilia.id.android.adapters.ServiceSelectionAdapter
import melvilia.id.android.core.API
import melvilia.id.android.core.Session
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.Product
import melvilia.id.android.models.ServiceInstance
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_service_selection.*
import org.json.JSONObject

class ServiceSelectionActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before syncPackages uses it.
     */
    lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_selection)

        loadingDialog = LoadingDialog(this)

        recyclerView.layoutManager = LinearLayoutManager(this)

        syncPackages()
    }

    fun backOnClick(view: View) {
        finish()
    }

    private fun syncPackages() {
        loadingDialog.show()

        val json = JSONObject()
        // Paging values sent with the GET request: Size 5 and From 0.
        json.put("Size", 5)
        json.put("From", 0)

        // Compares ordinals across two different enums, so the match depends on both declaring
        // HOME at the same position. A HOME user queries portal/home; every other type queries
        // portal/metronet.
        val request = if (Session.getUserType(this).ordinal == ServiceInstance.lineBusinessType.HOME.ordinal)
            API.createGetRequest(this, "portal/home", json)
        else
            API.createGetRequest(this, "portal/metronet", json)

        request.getAsJSONObject(object: JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                loadingDialog.dismissIfNeeded()

                if (API.callIsSuccesful(response)) {
                    val realm = Realm.getDefaultInstance()
                    // The Realm writes done by Product.fromJSONArray run inside
                    // executeTransaction, which commits them as one transaction.
                    realm.executeTransaction {
                        val dataArray = response!!.getJSONArray("data")
                        Product.fromJSONArray(realm, dataArray, false)
                    }

                    swipeRefresh.isRefreshing = false

                    // A new adapter replaces the old one on each successful sync. Its callback
                    // turns the chosen pair into result extras, sets RESULT_OK and finishes.
                    recyclerView.adapter = ServiceSelectionAdapter(this@ServiceSelectionActivity) { serviceInterest, serviceName ->
                        val resultIntent = Intent()
                        resultIntent.putExtra("serviceInterest", serviceInterest)
                        resultIntent.putExtra("serviceName", serviceName)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }

                } else {
                    // A response that arrives but is not judged successful goes to the app's error
                    // handler instead of updating the list.
                    API.handleMelviliaError(this@ServiceSelectionActivity, response!!)
                    swipeRefresh.isRefreshing = false
                }
            }

            override fun onError(anError: ANError?) {
                // A transport-level failure is handled separately from an unsuccessful response,
                // and the spinner and dialog are cleared here too.
                API.handleErrorResponse(this@ServiceSelectionActivity, anError!!)
                swipeRefresh.isRefreshing = false
                loadingDialog.dismissIfNeeded()
            }

        })
    }
}
