/*
 * Account tab that shows the signed-in user's name, customer number, active plan, stamp points and
 * app version, and sends each menu tap to another screen or web page. onActivityCreated sets up
 * the shared preferences, starts the network syncs, wires the listeners and draws the screen once
 * from cached data through setupUI. Each sync callback calls setupUI again, so the screen is
 * rebuilt from Session, preferences and ServiceInstance.getActive() whenever fresh data arrives.
 * Logout sends an empty push token to the server, clears the session and restarts at the login
 * screen.
 */
package melvilia.id.android.fragments.tabs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import melvilia.id.android.MainActivity
import melvilia.id.android.R
import melvilia.id.android.activities.ContactUsActivity
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.activities.accounts.Home.EditProfileActivity
import melvilia.id.android.activities.accounts.Metronet.EditBillingAccountActivity
import melvilia.id.android.activities.accounts.MyProfileActivity
import melvilia.id.android.activities.packages.PackageHistoryActivity
import melvilia.id.android.activities.payments.CreditCardActivity
import melvilia.id.android.auth.ChangePasswordActivity
import melvilia.id.android.auth.LoginActivity
import melvilia.id.android.core.API
import melvilia.id.android.core.CRMAPI
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Server
import melvilia.id.android.core.Session
import melvilia.id.android.core.StampsAPI
import melvilia.id.android.core.Sync
import melvilia.id.android.core.Utils
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.bottomnavigation.BottomNavigationView

import kotlinx.android.synthetic.main.fragment_account.*

import org.json.JSONException
import org.json.JSONObject

class AccountFragment : Fragment() {
    /**
     * Read by setupUI and syncMembershipInfo, so it must be assigned in onActivityCreated before
     * either of them runs.
     */
    lateinit var preferences: Preferences
    lateinit var loadingDialog: LoadingDialog

    /**
     * Set again on every setupUI call; null means there is no active plan, and the plan section
     * then shows the no-plan text.
     */
    var activeServiceInstance: ServiceInstance? = null
    var clicked = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadingDialog = LoadingDialog(context!!)
        // This assignment has to come before the syncs and setupUI below, because both read from
        // preferences.
        preferences = Preferences(context!!)

        // Service instances and profile are fetched only when Sync reports the "profile" entry
        // due, with an interval argument of 600. Membership stamps are fetched every time. Each
        // successful callback redraws the whole screen, so the order in which they finish does not
        // matter.
        if (Sync.isNeeded(context!!, "profile", 600)) {
            syncServiceInstances()
            syncUserDetailInformation()
        }
        syncMembershipInfo()

        // A pull-to-refresh ignores the Sync check. Both callbacks set isRefreshing to false, so
        // the spinner stops when the first of the two requests finishes.
        swipeRefresh.setOnRefreshListener {
            swipeRefresh.isRefreshing = true
            syncServiceInstances()
            syncUserDetailInformation()
        }

        versionCodeText.setOnClickListener {
            clicked++
        }

        myProfileLayout.setOnClickListener {
            startActivity(Intent(context!!, MyProfileActivity::class.java))
        }

        contactUsLayout.setOnClickListener {
            startActivity(Intent(context!!, ContactUsActivity::class.java))
        }

        editProfileLayout.setOnClickListener {
            startActivity(Intent(context!!, EditProfileActivity::class.java))
        }

        editBillingAccountLayout.setOnClickListener {
            startActivity(Intent(context!!, EditBillingAccountActivity::class.java))
        }

        packageHistoryLayout.setOnClickListener {
            // Request code 99 is the one onActivityResult checks to switch tabs.
            startActivityForResult(Intent(context!!, PackageHistoryActivity::class.java), 99)
        }

        changePasswordLayout.setOnClickListener {
            startActivity(Intent(context!!, ChangePasswordActivity::class.java))
        }

        creditCardLayout.setOnClickListener {
            startActivity(Intent(context!!, CreditCardActivity::class.java))
        }

        pointLayout.setOnClickListener { startActivity(Intent(context!!, melvilia.id.android.activities.rewards.RewardIndexActivity::class.java)) }

        rateThisAppLayout.setOnClickListener {
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=melvilia.id.android")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        logoutLayout.setOnClickListener {
            // clearFCMToken reads the account name and number into its request body before
            // returning, so clearing the session right after it does not empty that payload.
            clearFCMToken()
            Session.clear(context!!)
            // NEW_TASK together with CLEAR_TASK removes the existing back stack, so pressing back
            // on the login screen cannot return to this tab.
            startActivity(Intent(context!!, LoginActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }

        // Draws from cached session data right away, before any network callback returns.
        setupUI()

        faqLayout.setOnClickListener {
            // Only the HOME line of business gets the home FAQ; every other user type gets the
            // metronet page.
            if (Session.getUserType(context!!) == ServiceInstance.lineBusinessType.HOME)
                openWebView("https://www.isp.example/faq-home")
            else
                openWebView("https://www.isp.example/faq-metronet")
        }

        aboutMelviliaLayout.setOnClickListener {
            openWebView("https://www.isp.example/company/about-us")
        }
    }

    fun setupUI() {
        // This is also called from network callbacks. Returning once the fragment has no view
        // keeps those late callbacks away from views that no longer exist.
        if (view == null) {
            return
        }

        val pInfo = context!!.packageManager.getPackageInfo(context!!.packageName, 0)

        // Only non-production server types get the " DEV" suffix after the version name and code.
        if (Server.getServerType() == Server.EnvironmentType.PRODUCTION) {
            versionCodeText.text = "Version ${pInfo.versionName} (${pInfo.versionCode})"
        } else {
            versionCodeText.text = "Version ${pInfo.versionName} (${pInfo.versionCode}) DEV"
        }

        activeServiceInstance = ServiceInstance.getActive()

        // Shows the bare account number here. The plan section below either replaces it with a
        // labelled text or hides it.
        customerIDTextView.text = Session.getAccountNumber(preferences).toString()
        nameTextView.text = Session.getFirstName(preferences)

        // The "stamps" key exists only after syncMembershipInfo has succeeded at least once. Until
        // then the points text stays hidden. Once set, a stored value such as 12500 is shown
        // through addThousandSeparator.
        if (preferences.contains("stamps")) {
            progressBar.visibility = View.GONE
            pointTextView.visibility = View.VISIBLE
            pointTextView.text = Utils.addThousandSeparator(preferences.getInt("stamps"))
        } else {
            progressBar.visibility = View.GONE
            pointTextView.visibility = View.GONE
            pointTextView.text = "0"
        }

        // Arrow icons depend on the line of business
        if (Session.getUserType(context!!) == ServiceInstance.lineBusinessType.METRONET) {
            icEditProfile.setBackgroundResource(R.drawable.ic_right)
            icProfile.setBackgroundResource(R.drawable.ic_right)

            icChangePass.setBackgroundResource(R.drawable.ic_right)
            icEditBillingAccount.setBackgroundResource(R.drawable.ic_right)
            icPackageHistory.setBackgroundResource(R.drawable.ic_right)
            icAboutMelvilia.setBackgroundResource(R.drawable.ic_right)
            icFAQ.setBackgroundResource(R.drawable.ic_right)
            icContanctUs.setBackgroundResource(R.drawable.ic_right)
            icRateApp.setBackgroundResource(R.drawable.ic_right)
            icCreditCard.setBackgroundResource(R.drawable.ic_right)
            icLogout.setBackgroundResource(R.drawable.ic_right)
            logoutText.setTextColor(context!!.resources.getColor(R.color.red))
        } else {
            icEditProfile.setBackgroundResource(R.drawable.ic_right_orange)
            icProfile.setBackgroundResource(R.drawable.ic_right_orange)
            icCreditCard.setBackgroundResource(R.drawable.ic_right_orange)

            icChangePass.setBackgroundResource(R.drawable.ic_right_orange)
            icEditBillingAccount.setBackgroundResource(R.drawable.ic_right_orange)
            icPackageHistory.setBackgroundResource(R.drawable.ic_right_orange)
            icAboutMelvilia.setBackgroundResource(R.drawable.ic_right_orange)
            icFAQ.setBackgroundResource(R.drawable.ic_right_orange)
            icContanctUs.setBackgroundResource(R.drawable.ic_right_orange)
            icRateApp.setBackgroundResource(R.drawable.ic_right_orange)
            icLogout.setBackgroundResource(R.drawable.ic_right_orange)
            logoutText.setTextColor(context!!.resources.getColor(R.color.red))
        }

        // The expiry date is formatted with the "dd MMMM yyyy" pattern, and the customer number is
        // shown only while a plan is active.
        if (activeServiceInstance != null) {
            packageNameTextView.text = activeServiceInstance?.planName
            expiryDateTextView.visibility =  View.VISIBLE
            expiryDateTextView.text = "Aktif sampai: ${DateUtils.toDisplayString(activeServiceInstance?.planExpiryDate, "dd MMMM yyyy")}"
            separator1.visibility = View.GONE
            customerIDTextView.visibility = View.VISIBLE
            customerIDTextView.text = "Akun Pelanggan: ${Session.getAccountNumber(preferences)}"
        } else {
            separator1.visibility = View.GONE
            expiryDateTextView.visibility =  View.GONE
            customerIDTextView.visibility = View.GONE
            packageNameTextView.text = "Tidak ada paket yang aktif"
        }
    }

    /**
     * Passes the address to WebviewActivity under the extra key "url".
     */
    fun openWebView(url: String) {
        val intent = Intent(context!!, WebviewActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
    }

    /**
     * When the fragment is hidden or detached, isVisible is false and both callbacks return before
     * touching swipeRefresh. The screen is then not redrawn until the next setupUI call.
     */
    fun syncUserDetailInformation() {
        Session.syncProfile(context!!, object : Session.syncHandler {
            override fun onSuccess() {
                if (!isVisible) {
                    return
                }
                swipeRefresh.isRefreshing = false
                setupUI()
            }

            override fun onFailure() {
                if (!isVisible) {
                    return
                }
                swipeRefresh.isRefreshing = false
            }
        })
    }

    /**
     * Follows the same pattern as syncUserDetailInformation. On success, setupUI picks up the
     * active plan again through ServiceInstance.getActive().
     */
    fun syncServiceInstances() {
        Session.syncServiceInstances(context!!, object : Session.syncHandler {
            override fun onSuccess() {
                if (!isVisible) {
                    return
                }
                swipeRefresh.isRefreshing = false
                setupUI()
            }

            override fun onFailure() {
                if (!isVisible) {
                    return
                }
                swipeRefresh.isRefreshing = false
            }
        })
    }

    /**
     * Sends the stored mobile number as "user" to memberships/details and caches the returned
     * stamp count under "stamps".
     */
    @Throws(JSONException::class)
    private fun syncMembershipInfo() {
        var jsonObject = JSONObject()
        jsonObject.put("user", preferences.getString("mobileNumber"))

        CRMAPI.createGetRequest(context!!, "memberships/details", jsonObject)
            .getAsJSONObject(object: JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                // A null stamps value leaves any earlier cached count in place. onResponse has no
                // isVisible check and relies on the view-null guard in setupUI instead.
                if (!response.getJSONObject("membership").isNull("stamps")) {
                    preferences.set("stamps", response.getJSONObject("membership").getInt("stamps"))
                    setupUI()
                }
            }

            // Errors that arrive while the fragment is not visible are dropped without handling.
            override fun onError(anError: ANError?) {
                if (!isVisible) {
                    return
                }
                API.handleErrorResponse(context!!, anError!!)
            }
        })
    }

    /**
     * Registers an empty token for the current account name and number. Both the response and any
     * error are ignored, so logout goes ahead whatever the server returns.
     */
    fun clearFCMToken() {
        var jsonObject = JSONObject()
        jsonObject.put("fcm_token", "")
        jsonObject.put("name", Session.getAccountName(preferences))
        jsonObject.put("account_number", Session.getAccountNumber(preferences))

        StampsAPI.createPostRequest(context!!, "auth/register-fcm-key", jsonObject)
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                }

                override fun onError(anError: ANError?) {
                }
            })
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Returning from package history switches to the packages tab
        if (resultCode == Activity.RESULT_OK && requestCode == 99) {
            // Assumes the host is MainActivity; any other host makes this cast throw. The
            // navigation bar is looked up in the activity's layout, not in this fragment's view.
            val navigation = (context as MainActivity).findViewById<BottomNavigationView>(R.id.bottomNavigation)
            navigation.selectedItemId = R.id.tab_packages
        }
    }
}
