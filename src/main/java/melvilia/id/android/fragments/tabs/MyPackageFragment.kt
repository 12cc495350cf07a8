/*
 * Shows the user's active package and links to package-related screens (multiple renewal, browsing
 * packages, add-ons, changing package, relocation). When the fragment's activity is created, it
 * reads the active service instance, fills the UI, and may start a background sync of service
 * instances. The sync can also be started by pull-to-refresh. A successful sync redraws the UI
 * through setupUI, and either result stops the refresh spinner.
 */
package melvilia.id.android.fragments.tabs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import melvilia.id.android.R
import melvilia.id.android.activities.addons.AddOnIndexActivity
import melvilia.id.android.activities.change_packages.ChangePackageIndex
import melvilia.id.android.activities.multiple_renewals.MultipleRenewalIndex
import melvilia.id.android.activities.packages.AvailablePackageActivity
import melvilia.id.android.activities.relocations.RelocationActivity
import melvilia.id.android.core.MelviliaLayout
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Session
import melvilia.id.android.core.Sync
import melvilia.id.android.core.hide
import melvilia.id.android.core.show
import melvilia.id.android.models.ServiceInstance

class MyPackageFragment : Fragment() {
    /**
     * The active service instance is read only in onActivityCreated, so setupUI shows whatever was
     * cached at that moment; null hides the active-package card.
     */
    var activeServiceInstance: ServiceInstance? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_package, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This must run before setupUI, which reads this field to decide whether the
        // active-package card is shown.
        activeServiceInstance = ServiceInstance.getActive()

        setupUI()

        // A sync starts automatically only when Sync.isNeeded reports one is due for the key
        // "profilepackageNameTextView" with the argument 10; otherwise the cached data from the
        // first setupUI call stays on screen.
        if (Sync.isNeeded(context!!,"profilepackageNameTextView",10)) {
            syncServiceInstances()
        }

        // Pull-to-refresh always forces a sync, whatever Sync.isNeeded would say; the spinner is
        // cleared in the sync callbacks.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(
            object: SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    syncServiceInstances()
                }
            })

        // Each of these tiles only opens its own activity; no data is passed in the Intent.
        requireView().findViewById<MelviliaLayout>(R.id.mulitpleRenewalLayout).setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(context!!, MultipleRenewalIndex::class.java))
                }
            })

        requireView().findViewById<LinearLayout>(R.id.browsePackageLayout).setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(context!!, AvailablePackageActivity::class.java))
                }
            })

        requireView().findViewById<MelviliaLayout>(R.id.addOnLayout).setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(context!!, AddOnIndexActivity::class.java))
                }
            })

        requireView().findViewById<MelviliaLayout>(R.id.changePackageLayout).setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(context!!, ChangePackageIndex::class.java))
                }
            })

        requireView().findViewById<MelviliaLayout>(R.id.relocationLayout).setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(p0: View?) {
                    startActivity(Intent(context!!, RelocationActivity::class.java))
                }
            })
    }

    /**
     * Requests a session-level sync and reacts when the handler is called back; onSuccess redraws
     * through setupUI, while onFailure only stops the spinner and leaves the current UI as it is.
     */
    fun syncServiceInstances() {
        Session.syncServiceInstances(context!!,
            object: Session.syncHandler {
                override fun onSuccess() {
                    // The callback may come after the fragment is hidden or its view is gone;
                    // returning early keeps requireView from throwing when there is no view.
                    if (!isVisible) { return }
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    setupUI()
                }
                override fun onFailure() {
                    if (!isVisible) { return }
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                }
            })
    }

    /**
     * Rebuilds the text and visibility of the screen from the session user type and
     * activeServiceInstance, so it can be called again after a sync without stacking changes.
     */
    fun setupUI() {
        var pronoun = "Kamu"
        // METRONET users get the relocation tile hidden and the formal Indonesian pronoun "Anda";
        // every other user type gets the informal "Kamu" and sees the tile.
        if (Session.getUserType(context!!) == melvilia.id.android.models.ServiceInstance.lineBusinessType.METRONET) {
            hide(requireView().findViewById(R.id.relocationLayout))
            pronoun = "Anda"
        } else {
            show(requireView().findViewById(R.id.relocationLayout))
        }

        requireView().findViewById<TextView>(R.id.multipleRenewalSubtitile).text = "Perpanjang masa aktif $pronoun sekaligus dalam sekali pembayaran."
        requireView().findViewById<TextView>(R.id.addonSubtitle).text = "Tambahkan ekstra layanan untuk paket $pronoun"

        if (activeServiceInstance != null) {
            requireView().findViewById<RelativeLayout>(R.id.activePackageLayout).visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.packageNameTextView).text = activeServiceInstance!!.planName
            requireView().findViewById<TextView>(R.id.expiryDateTextView).visibility = View.VISIBLE
            // The expiry date is formatted with the pattern "dd MMMM yyyy", so a date such as the
            // 5th of a month appears with its full month name, for example "05 Maret 2024" when
            // the month names are Indonesian.
            requireView().findViewById<TextView>(R.id.expiryDateTextView).text = "Aktif sampai: ${DateUtils.toDisplayString(activeServiceInstance?.planExpiryDate, "dd MMMM yyyy")}"
        } else {
            requireView().findViewById<RelativeLayout>(R.id.activePackageLayout).visibility=View.GONE
        }

        // The same user-type test picks the accent for the browse link: light blue with ic_right
        // for METRONET, orange with ic_right_orange for everyone else.
        if (Session.getUserType(context!!) == ServiceInstance.lineBusinessType.METRONET) {
            requireView().findViewById<TextView>(R.id.browsePackageTextView).setTextColor(resources.getColor(R.color.lightBlue))
            requireView().findViewById<ImageView>(R.id.browsePackageIcon).setBackgroundResource(R.drawable.ic_right)
        } else {
            requireView().findViewById<TextView>(R.id.browsePackageTextView).setTextColor(resources.getColor(R.color.orange))
            requireView().findViewById<ImageView>(R.id.browsePackageIcon).setBackgroundResource(R.drawable.ic_right_orange)
        }
    }
}
