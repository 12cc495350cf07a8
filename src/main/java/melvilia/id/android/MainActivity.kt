/*
 * Hosts the app's bottom-tab navigation, swapping a fragment into contentLayout for each tab, and
 * can jump to an order's details when started from a notification. On creation, a notification
 * launch either opens OrderDetailsActivity at once or, when Sync.isNeeded reports the "orders"
 * data as stale (limit 10 * 60 = 600), first runs syncOrders. syncOrders posts the session token
 * and billing account number, stores the returned array in Realm, records the sync time and only
 * then opens the details screen. preferences and loadingDialog are set in onCreate and must exist
 * before syncOrders runs.
 */
package melvilia.id.android

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import melvilia.id.android.activities.orders.OrderDetailsActivity
import melvilia.id.android.core.API
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.StampsAPI
import melvilia.id.android.core.Sync
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.fragments.tabs.AccountFragment
import melvilia.id.android.fragments.tabs.HomeFragment
import melvilia.id.android.fragments.tabs.MyPackageFragment
import melvilia.id.android.fragments.tabs.MySubscription
import melvilia.id.android.fragments.tabs.PackagesFragment
import melvilia.id.android.fragments.tabs.TicketFragment
import melvilia.id.android.models.Order
import melvilia.id.android.models.ServiceInstance
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    lateinit var preferences: Preferences
    lateinit var loadingDialog: LoadingDialog

    /**
     * Builds a new fragment on every selection. The packages tab shows MyPackageFragment only
     * while ServiceInstance.getActive() returns a service, otherwise PackagesFragment; any
     * unmatched id falls through to AccountFragment. Returning false tells BottomNavigationView
     * not to mark the item selected itself, so isChecked is set by hand just before.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        val fragment: Fragment

        when(item.itemId) {
            R.id.tab_home -> fragment = HomeFragment()
            R.id.tab_my_subscription -> fragment = MySubscription()
            R.id.tab_packages -> {
                val activeService = ServiceInstance.getActive()

                if (activeService != null) {
                    fragment = MyPackageFragment()
                } else {
                    fragment = PackagesFragment()
                }
            }
            R.id.tab_support -> fragment = TicketFragment()
            else -> fragment = AccountFragment()
        }

        goToFragment(fragment, null)
        item.isChecked =true
        false
    }

    /**
     * Tab switches pass a null tag, so they replace the content without stacking, and Back leaves
     * the activity instead of cycling through tabs. commitAllowingStateLoss avoids an exception if
     * this runs after the activity's state is saved, but such a change can be lost on restore.
     */
    fun goToFragment(fragment: Fragment, backStackTag: String?) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.contentLayout, fragment)

        if (backStackTag != null) {
            transaction.addToBackStack(backStackTag)
        }

        transaction.commitAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        preferences = Preferences(this)
        loadingDialog = LoadingDialog(this)
        val isOpenDetail = intent.getBooleanExtra("openOrderDetailFromNotification", false)
        if (isOpenDetail) {
            val orderID = intent.getStringExtra("orderID")

            when (Sync.isNeeded(this, "orders", 10 * 60)) {
                true -> syncOrders(orderID)
                false -> {
                    val detailIntent = Intent(this, OrderDetailsActivity::class.java)
                    detailIntent.putExtra("orderNumber", orderID)
                    startActivity(detailIntent)
                }
            }
        }

        bottomNavigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Assigning selectedItemId fires the listener, which loads the first fragment; this must
        // come after the listener is attached or the screen stays empty. Without a "goTo" extra
        // the home tab is chosen.
        bottomNavigation.selectedItemId = intent.getIntExtra("goTo", R.id.tab_home)
    }

    fun syncOrders(orderID: String) {
        loadingDialog.show()

        val json = JSONObject()
        json.put("token", Session.getToken(preferences))
        json.put("billing_account_number", Session.getBillingAccountNumber(preferences))

        val request = StampsAPI.createPostRequest(this, "orders/", json)

        request.getAsJSONArray(object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray) {
                val realm = Realm.getDefaultInstance()

                // The parsed orders are written inside one Realm transaction, so they are
                // committed together or not at all.
                realm.executeTransaction {
                    Order.fromJSONArray(realm, response)
                }

                Sync.setSyncTime(this@MainActivity, "orders")
                loadingDialog.dismissIfNeeded()

                val detailIntent = Intent(this@MainActivity, OrderDetailsActivity::class.java)
                detailIntent.putExtra("orderNumber", orderID)
                startActivity(detailIntent)
            }

            // On failure the error goes to API.handleErrorResponse, and the details screen is not
            // opened.
            override fun onError(anError: ANError?) {
                API.handleErrorResponse(this@MainActivity, anError!!)
                loadingDialog.dismissIfNeeded()
            }
        })
    }
}
