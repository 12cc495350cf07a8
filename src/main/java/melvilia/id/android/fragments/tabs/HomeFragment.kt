/*
 * Runs the home tab: it draws the screen from locally cached Realm data, then refreshes the
 * profile, service instances and banners from the network when Sync reports their stored times are
 * stale, and fetches pending feedback through FeedbackPresenter. Every network callback first
 * checks isVisible, then stops the pull-to-refresh spinner and redraws through setupUI or
 * setupBanners. Tapping a banner opens a web view or a detail screen, and the detail screen's
 * result comes back through onActivityResult to open the renewal, add-on or package-change
 * screens. The notification listener is added in onResume and removed in onPause, so the unread
 * dot only updates while the tab is in the foreground.
 */
package melvilia.id.android.fragments.tabs

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import melvilia.id.android.MainActivity
import melvilia.id.android.R
import melvilia.id.android.activities.Notifications.NotificationIndexActivity
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.activities.addons.AddOnIndexActivity
import melvilia.id.android.activities.banners.BannerDetailActivity
import melvilia.id.android.activities.change_packages.ChangePackageIndex
import melvilia.id.android.activities.feedbacks.FeedbackPresenter
import melvilia.id.android.activities.multiple_renewals.MultipleRenewalIndex
import melvilia.id.android.adapters.NewsAdapter
import melvilia.id.android.core.API
import melvilia.id.android.core.Constants
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.StampsAPI
import melvilia.id.android.core.Sync
import melvilia.id.android.dialogs.FeedbackDialog
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.Banner
import melvilia.id.android.models.Feedback
import melvilia.id.android.models.Notification
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.google.android.material.bottomnavigation.BottomNavigationView

import io.realm.Realm
import io.realm.RealmResults

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.fragment_home.*

import org.json.JSONArray
import org.json.JSONObject

class HomeFragment : Fragment(),
    FeedbackPresenter.View {

    /*
     * ===============================
     * Declare variables
     * ===============================
     */
    lateinit var
            /**
             * Created in onActivityCreated before setupUI runs; setupUI and showFeedbackIfNeeded
             * read the profile fields and the last feedback date from it.
             */
            preferences: Preferences

    lateinit var
            feedbackPresenter: FeedbackPresenter

    lateinit var
            loadingDialog: LoadingDialog

    lateinit var
            /**
             * Captured once per onActivityCreated, so showFeedbackIfNeeded compares against the
             * day the screen was created, not the moment the feedback reply arrives.
             */
            startupTime: Calendar

    lateinit var
            /**
             * Live results from Banner.getActiveBanners that are handed to NewsAdapter;
             * syncBanners writes into Realm and then rebuilds the adapter.
             */
            banners: RealmResults<Banner>

    lateinit var
            /**
             * Used only to trigger redraws; the dot itself is computed from
             * Notification.getUnread().
             */
            notifications: RealmResults<Notification>

    /*
     * ===============================
     * Lifecycle function here
     * ===============================
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        preferences = Preferences(context!!)
        loadingDialog = LoadingDialog(context!!)
        feedbackPresenter = FeedbackPresenter(
            context!!,
            this
        )
        // Pending ratings are fetched here; onSuccessFetchFeedback shows them.
        feedbackPresenter.fetch()
        // Stops the banner list from taking focus or joining nested scrolling with its parent.
        recyclerViewNews.isFocusable = false
        recyclerViewNews.isNestedScrollingEnabled = false

        // These fields must be set before setupBanners and the listeners below, which read them.
        startupTime = Calendar.getInstance()
        banners = Banner.getActiveBanners()
        notifications = Notification.all()

        // A manual refresh runs all three syncs without checking Sync timing; each callback clears
        // isRefreshing, so the spinner stops as soon as the first reply returns.
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                syncProfile()
                syncBanners()
                syncServiceInstances()
            }
        })

        /*
         * Let's sync latest
         * profile and service packages
         */
        if (Sync.isNeeded(context!!, "profile", 600)) {
            // Both syncs share the "profile" key, but only syncProfile's success records the time,
            // so a failed profile sync causes a retry on the next creation even if service
            // instances succeeded.
            syncProfile()
            syncServiceInstances()
        }

        /*
         * Let's sync latest
         * banners
         */
        if (Sync.isNeeded(context!!, "banners", 60)) {
            // Banners use their own key with a smaller threshold (60 against 600), so they are
            // refetched more often than the profile.
            syncBanners()
        }

        // ===== Let's go =====
        setupUI()
        // Draws from cached data right away; the asynchronous syncs above redraw again when they
        // return.
        setupBanners()

        notificationLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(context!!, NotificationIndexActivity::class.java))
            }
        })

        // The cast requires this fragment to be hosted by MainActivity; changing the bottom
        // navigation selection switches the tab.
        myBillsLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (context as MainActivity).findViewById<BottomNavigationView>(R.id.bottomNavigation).setSelectedItemId(R.id.tab_my_subscription)
            }
        })

        packageLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (context as MainActivity).findViewById<BottomNavigationView>(R.id.bottomNavigation).setSelectedItemId(R.id.tab_packages)
            }
        })

        // Browsing and searching lead to the same packages tab as packageLayout.
        browseMelviliaLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (context as MainActivity).findViewById<BottomNavigationView>(R.id.bottomNavigation).setSelectedItemId(R.id.tab_packages)
            }
        })

        searchPackageLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                (context as MainActivity).findViewById<BottomNavigationView>(R.id.bottomNavigation).setSelectedItemId(R.id.tab_packages)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK from the banner detail screen is handled; the banner is reloaded from
        // Realm by the returned id, so the intent must carry "id" and the banner must still be
        // stored, or the !! throws.
        if(resultCode == Activity.RESULT_OK && requestCode == Constants.BANNER_ACTION) {
            val banner = Banner.get(
                data!!.getIntExtra("id", 0)
            )!!

            // The stored int is compared with enum ordinals; any other action type, such as
            // WEBLINK, does nothing here.
            if(banner.actionType == Banner.ActionType.MULTIPLE_RENEWAL.ordinal) {
                goToMultipleRenewal(banner)
            }else if(banner.actionType == Banner.ActionType.ADDON.ordinal) {
                goToAddOn(banner)
            }else if(banner.actionType == Banner.ActionType.CHANGE_PACKAGE.ordinal) {
                goToChangePackages(banner)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Redraws once on resume, because changes made while paused had no listener.
        setupNotificationUI()

        notifications.addChangeListener { _, _ ->
            setupNotificationUI()
        }
    }

    override fun onPause() {
        super.onPause()

        // Removes every listener on these results, which keeps onResume from stacking a new
        // listener each time.
        notifications.removeAllChangeListeners()
    }

    /*
     * ===============================
     * Sync function here
     * ===============================
     */
    fun syncProfile() {
        Session.syncProfile(
            context!!,
            object : Session.syncHandler {
                override fun onSuccess() {
                    // The views are gone once the fragment is hidden or its view destroyed, so
                    // late replies are dropped.
                    if(!isVisible) {
                        return
                    }
                    swipeRefresh.isRefreshing = false
                    // Only success records the sync time; a failure leaves it stale so the next
                    // check syncs again.
                    Sync.setSyncTime(context!!, "profile")
                    setupUI()
                }

                override fun onFailure() {
                    if(!isVisible) {
                        return
                    }
                    swipeRefresh.isRefreshing = false
                }
            }
        )
    }

    fun syncBanners() {
        val data = JSONObject()
        val userType = Session.getUserType(context!!)
        // HOME maps to lob 2 and every other user type to 3; the value goes to the "banners/"
        // request.
        val lob = if (userType == ServiceInstance.lineBusinessType.HOME) {
            2
        } else {
            3
        }

        data.put("lob", lob)
        StampsAPI.createGetRequest(
            context!!,
            "banners/",
            data
        ).getAsJSONArray(object : JSONArrayRequestListener {
            override fun onResponse(response: JSONArray) {
                if(!isVisible) {
                    return
                }
                swipeRefresh.isRefreshing = false
                Sync.setSyncTime(context!!, "banners")

                val realm = Realm.getDefaultInstance()
                // The write runs inside a Realm transaction, which Banner.fromJSONArray needs to
                // store rows.
                realm.executeTransaction {
                    Banner.fromJSONArray(realm, response)
                }

                // Recreates the layout manager and adapter over the banners field.
                setupBanners()
            }

            override fun onError(anError: ANError?) {
                if(!isVisible) {
                    return
                }
                swipeRefresh.isRefreshing = false
                // The error is passed to API.handleErrorResponse; anError must be non-null here or
                // the !! throws.
                API.handleErrorResponse(context!!, anError!!)
            }
        })
    }

    fun syncServiceInstances() {
        Session.syncServiceInstances(
            context!!,
            object : Session.syncHandler {
                override fun onSuccess() {
                    if(!isVisible) {
                        return
                    }
                    swipeRefresh.isRefreshing = false
                    // Redraws because ServiceInstance.getActive may now return a different plan;
                    // no sync time is recorded for service instances.
                    setupUI()
                }

                override fun onFailure() {
                    if(!isVisible) {
                        return
                    }
                    swipeRefresh.isRefreshing = false
                }
            }
        )
    }

    fun goToMultipleRenewal(banner: Banner) {
        (context as MainActivity).findViewById<BottomNavigationView>(R.id.bottomNavigation).setSelectedItemId(R.id.tab_packages)
        val actionData = banner.actionTarget!!
        // With an empty target only the tab switch happens and no screen is opened.
        if(actionData.length > 0) {
            val intent = Intent(context!!, MultipleRenewalIndex::class.java)

            // When the target contains a comma, every space is also turned into a comma; otherwise
            // the text is passed unchanged as bannerActionData.
            if(actionData.contains(",")) {
                intent.putExtra("bannerActionData", actionData.replace(" ", ","))
            }else {
                intent.putExtra("bannerActionData", actionData)
            }

            startActivity(intent)
        }
    }

    fun goToAddOn(banner: Banner) {
        (context as MainActivity).findViewById<BottomNavigationView>(R.id.bottomNavigation).setSelectedItemId(R.id.tab_packages)
        val actionData = banner.actionTarget!!
        if(actionData.length > 0) {
            val intent = Intent(context!!, AddOnIndexActivity::class.java)

            if(actionData.contains(",")) {
                intent.putExtra("bannerActionData", actionData.replace(" ", ","))
            }else {
                intent.putExtra("bannerActionData", actionData)
            }

            startActivity(intent)
        }
    }

    fun goToChangePackages(banner: Banner) {
        (context as MainActivity).findViewById<BottomNavigationView>(R.id.bottomNavigation).setSelectedItemId(R.id.tab_packages)
        val actionData = banner.actionTarget!!
        if(actionData.length > 0) {
            val intent = Intent(context!!, ChangePackageIndex::class.java)

            if(actionData.contains(",")) {
                intent.putExtra("bannerActionData", actionData.replace(" ", ","))
            }else {
                intent.putExtra("bannerActionData", actionData)
            }

            startActivity(intent)
        }
    }

    /*
     * ===============================
     * Setup UI function here
     * ===============================
     */
    fun setupNotificationUI() {
        // Queries unread notifications fresh on each call instead of using the notifications
        // field.
        if (Notification.getUnread().size > 0) {
            dots.visibility = View.VISIBLE
        } else {
            dots.visibility = View.GONE
        }
    }

    fun setupUI() {
        /*
         * Let's setup
         * User Type
         */
        if(Session.getUserType(context!!) == ServiceInstance.lineBusinessType.HOME) {
            iconMelvilia.setImageResource(R.drawable.ic_logo_biznethome)
            searchPackageLayout.setBackgroundResource(R.drawable.package_rounded_orange)
        }else {
            iconMelvilia.setImageResource(R.drawable.ic_logo_biznetmetronet)
            searchPackageLayout.setBackgroundResource(R.drawable.package_rounded)
        }

        /*
         * Let's setup
         * Customer Name
         */
        if (Session.getFirstName(preferences) != "") {
            progressBar.visibility = View.GONE
            customerNameLayout.visibility = View.VISIBLE
            customerName.text = Session.getFirstName(preferences)
        } else {
            progressBar.visibility = View.VISIBLE
            customerNameLayout.visibility = View.GONE
        }

        /*
         * Let's check existing
         * instance
         */
        val serviceInstance = ServiceInstance.getActive()

        accountNumberTextView.text = Session.getAccountNumber(preferences)

        if (serviceInstance != null) {
            searchPackageLayout.visibility = View.GONE
            servicePackageLayout.visibility = View.VISIBLE

            serviceInstanceName.text = serviceInstance.planName
            icActivePackage.visibility = View.VISIBLE
        } else {
            searchPackageLayout.visibility = View.VISIBLE
            servicePackageLayout.visibility = View.GONE

            icActivePackage.visibility = View.GONE
        }
    }

    /*
     * ===============================
     * Setup data function here
     * ===============================
     */
    fun setupBanners() {
        // A grid with one span laid out horizontally gives a single scrolling row of banners.
        recyclerViewNews.layoutManager = GridLayoutManager(context!!,1, GridLayoutManager.HORIZONTAL, false)
        recyclerViewNews.adapter = NewsAdapter(context!!, banners ,object : NewsAdapter.Callback {
            override fun onClickBanner(banner: Banner) {
                // Web-link banners open their target directly; all other banners go through the
                // detail screen, whose result returns to onActivityResult.
                if(banner.actionType == Banner.ActionType.WEBLINK.ordinal) {
                    goToWeblink(
                        banner.actionTarget!!
                    )
                }else {
                    goToBannerDetail(banner)
                }
            }
        })
    }

    /*
     * ===============================
     * Go to function here
     * ===============================
     */
    fun showFeedbackIfNeeded() {
        /*
         * Check last show
         */
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd")
        // The date is reduced to year-month-day text, so two times on the same calendar day give
        // equal strings and the check below skips the dialogs.
        val todayDate = dateFormatter.format(startupTime.getTime())
        val lastShow = preferences.getString("lastFeedbackShow")

        if (lastShow == todayDate)
            return

        /*
         * Check from database
         */
        val feedbacks = Feedback.getAll()
        // Each stored feedback gets its own dialog, shown all at once; the date is saved only when
        // at least one was shown, so an empty list leaves the day open for another try.
        if (!feedbacks.isEmpty()) {
            for (feedback in feedbacks) {
                val dialog = FeedbackDialog.instantiate(feedback)
                dialog.show(childFragmentManager, dialog.tag)
            }

            preferences.set("lastFeedbackShow", todayDate)
        }
    }

    private fun goToBannerDetail(banner: Banner) {
        val intent = Intent(context!!, BannerDetailActivity::class.java)

        // The id is what comes back in onActivityResult to look the banner up again.
        intent.putExtra("id", banner.id)
        intent.putExtra("image", banner.imageURL)
        intent.putExtra("description", banner.description)
        intent.putExtra("title", banner.title)
        intent.putExtra("validity", DateUtils.toDateTimeString(banner.endDate))
        // The BANNER_ACTION request code is what onActivityResult matches on.
        startActivityForResult(intent, Constants.BANNER_ACTION)
    }

    private fun goToWeblink(website: String) {
        val intent = Intent(context!!, WebviewActivity::class.java)
        intent.putExtra("url", website)
        startActivity(intent)
    }

    /*
     * ===============================
     * Overriding function here
     * ===============================
     */

    /*
     * Interface
     * for FeedbackPresenter
     */
    override fun onSuccessFetchFeedback() {
        // The reply can arrive after the user left the tab, when there are no views and no
        // fragment manager to show feedback in.
        if(!isVisible) {
            return
        }
        // The loading dialog is dismissed before any feedback dialogs appear.
        swipeRefresh.isRefreshing = false
        loadingDialog.dismissIfNeeded()
        showFeedbackIfNeeded()
    }

    override fun onFailedFetchFeedback() {
        // Failure adds nothing beyond the interface's own default behaviour.
        super.onFailedFetchFeedback()
    }

    /**
     * Nothing to show, so only the spinner and loading dialog are cleared.
     */
    override fun onEmptyFeedback() {
        if(!isVisible) {
            return
        }
        swipeRefresh.isRefreshing = false
        loadingDialog.dismissIfNeeded()
    }

    override fun onSuccessSubmitFeedback() {
        super.onSuccessSubmitFeedback()
    }

    override fun onFailedSubmitFeedback() {
        super.onFailedSubmitFeedback()
    }

    /**
     * Presenter errors are handed to API.handleErrorResponse with this fragment's context, after
     * the same visibility check as the other callbacks.
     */
    override fun onFailed(anError: ANError) {
        if(!isVisible) {
            return
        }
        swipeRefresh.isRefreshing = false
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(context!!, anError)
    }
}
