/*
 * Shows the packages a user can switch to as a list of header and item rows, and refreshes that
 * list through a presenter that syncs the data. onCreate builds the rows once in setupData, either
 * from package ids passed as an intent extra or from the buy and rent package lists held on
 * PackageForChange. A sync starts when Sync.isNeeded reports it for the "change-packages" key, or
 * when the user pulls to refresh. The presenter answers through the View callbacks: on success the
 * rows are rebuilt, and on failure the loading dialog and refresh spinner are cleared and the
 * error goes to API.
 */
package melvilia.id.android.activities.change_packages

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import melvilia.id.android.R
import melvilia.id.android.core.API
import melvilia.id.android.core.Session
import melvilia.id.android.core.Sync
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.PackageForChange
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError

import kotlinx.android.synthetic.main.activity_change_package_index.*

import org.json.JSONObject

class ChangePackageIndex: AppCompatActivity(),
        ChangePackagePresenter.View {

    lateinit var loadingDialog: LoadingDialog
    lateinit var presenter: ChangePackagePresenter

    /**
     * Rows for ChangePackageAdapter: a header row carries a title and a null package, and an item
     * row carries empty text and a package. Each setupData call assigns a fresh list here and
     * builds a new adapter around it.
     */
    lateinit var packageForChangeList: ArrayList<ChangePackageAdapter.Item>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_package_index)

        loadingDialog = LoadingDialog(this)
        presenter = ChangePackagePresenter(this)

        // The back icon's colour follows the session's user type, and METRONET users get the blue
        // drawable.
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
            icBack.setBackgroundResource(R.drawable.ic_back_blue)
        } else {
            icBack.setBackgroundResource(R.drawable.ic_back_orange)
        }

        setupData()

        // This runs after setupData, so rows from the data already held are on screen before the
        // sync result arrives.
        if (Sync.isNeeded(this, "change-packages", 5)) {
            loadingDialog.show()
            presenter.sync()
        }

        swipeRefreshLayout.setOnRefreshListener {
            loadingDialog.show()
            presenter.sync()
        }

    }

    private fun setupData() {

        packageForChangeList = arrayListOf()

        // The extra holds either one package id or several ids joined by commas. A null or empty
        // value falls through to the full buy and rent listing.
        val bannerActionData = intent.getStringExtra("bannerActionData")

        if (bannerActionData != null && bannerActionData.isNotEmpty()) {
            if (bannerActionData.contains(",")) {
                showPackagesByBannerData(bannerActionData.split(","))
            } else {

                // If the single id is not found by byId, setupData returns here, before the sync
                // check and the adapter setup below.
                val packageForChange = PackageForChange.byId(bannerActionData)?: return

                showPackageByBannerData(packageForChange)
            }

        } else {

            // The category name prefixes both header titles. For example, a METRONET user gets
            // "Melvilia Metronet dengan modem Beli".
            val category = if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) "Melvilia Metronet" else "Melvilia Home"

            // Buy packages are listed before rent packages, and an empty group gets no header row.
            if (PackageForChange.buyPackages.size != 0) {
                val text = "$category dengan modem Beli"
                packageForChangeList.add(ChangePackageAdapter.Item(text, null, ChangePackageAdapter.Type.HEADER.value))

                for (packageForChange in PackageForChange.buyPackages) {
                    packageForChangeList.add(ChangePackageAdapter.Item("", packageForChange, ChangePackageAdapter.Type.ITEM.value))
                }
            }

            if (PackageForChange.rentPackages.size != 0) {
                val text = "$category dengan modem Sewa"
                packageForChangeList.add(ChangePackageAdapter.Item(text, null, ChangePackageAdapter.Type.HEADER.value))

                for (packageForChange in PackageForChange.rentPackages) {
                    packageForChangeList.add(ChangePackageAdapter.Item("", packageForChange, ChangePackageAdapter.Type.ITEM.value))
                }
            }

        }

        if (Sync.isNeeded(this, "change-packages", 5)) {
            presenter.sync()
        }

        recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            isFocusable = false
            adapter = ChangePackageAdapter(context, packageForChangeList)
        }
    }

    private fun showPackageByBannerData(packageForChange: PackageForChange) {
        // A package counts as a combo when its name contains "combo" in any letter case.
        val lowerCaseName = packageForChange.name.toLowerCase()
        if (lowerCaseName.contains("combo")) {
            packageForChangeList.add(ChangePackageAdapter.Item("Internet dan TV Kabel", null, ChangePackageAdapter.Type.HEADER.value))
            packageForChangeList.add(ChangePackageAdapter.Item("", packageForChange, ChangePackageAdapter.Type.ITEM.value))
        } else {
            packageForChangeList.add(ChangePackageAdapter.Item("Internet", null, ChangePackageAdapter.Type.HEADER.value))
            packageForChangeList.add(ChangePackageAdapter.Item("", packageForChange, ChangePackageAdapter.Type.ITEM.value))
        }
    }

    /**
     * Ids that byId cannot resolve are skipped. The remaining packages are split into non-combo
     * and combo groups, and each group is sorted by cost in ascending order, with the "Internet"
     * group first. For example, "x,y", where only y's name contains "Combo", gives the rows header
     * "Internet", x, header "Internet dan TV Kabel", y.
     */
    private fun showPackagesByBannerData(bannerActionData: List<String>) {

        var notComboBannerPackages = ArrayList<PackageForChange>()
        var comboBannerPackages = ArrayList<PackageForChange>()

        // Ids are not trimmed after splitting, so "a, b" passes " b" to byId.
        for (packageId in bannerActionData) {
            val packageForChange = PackageForChange.byId(packageId)?: continue

            val lowerCaseName = packageForChange.name.toLowerCase()
            if (lowerCaseName.contains("combo")) {
                comboBannerPackages.add(packageForChange)
            } else {
                notComboBannerPackages.add(packageForChange)
            }

        }

        if (notComboBannerPackages.size != 0) {
            packageForChangeList.add(ChangePackageAdapter.Item("Internet", null, ChangePackageAdapter.Type.HEADER.value))

            for (packageForChange in notComboBannerPackages.sortedBy { it.cost }) {
                packageForChangeList.add(ChangePackageAdapter.Item("", packageForChange, ChangePackageAdapter.Type.ITEM.value))
            }
        }

        if (comboBannerPackages.size != 0) {
            packageForChangeList.add(ChangePackageAdapter.Item("Internet dan TV Kabel", null, ChangePackageAdapter.Type.HEADER.value))

            for (packageForChange in comboBannerPackages.sortedBy { it.cost }) {
                packageForChangeList.add(ChangePackageAdapter.Item("", packageForChange, ChangePackageAdapter.Type.ITEM.value))
            }
        }

    }

    fun backOnClick(view: View) {
        finish()
    }

    override fun onSunccessGetDetailCost() {
        // Do nothing
    }

    override fun onSuccessSubmitOrder(orderNumber: String) {
        // Do nothing
    }

    /**
     * setupData rebuilds the row list and the adapter from the synced data. The spinner and dialog
     * are cleared here because either of them may have started the sync.
     */
    override fun onSuccessfulSync() {
        swipeRefreshLayout.isRefreshing = false
        setupData()
        recyclerView.adapter?.notifyDataSetChanged()
        loadingDialog.dismissIfNeeded()
    }

    override fun onSyncFailure(error: ANError) {
        swipeRefreshLayout.isRefreshing = false
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(this, error)
    }

    /**
     * With a null response, only the loading indicators are cleared and no error is shown.
     */
    override fun onFailedForChangePackage(response: JSONObject?) {
        loadingDialog.dismissIfNeeded()
        swipeRefreshLayout.isRefreshing = false

        if (response != null) {
            API.handleMelviliaError(this, response)
        }
    }

}
