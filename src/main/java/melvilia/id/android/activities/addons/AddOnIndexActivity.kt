/*
 * Lists add-ons stored in Realm: either all of them sorted by packageCost, or a subset picked by
 * ids in the "bannerActionData" extra. As the AddOnPresenter view, onCreate loads the data,
 * attaches the adapter and calls presenter.sync() when Sync.isNeeded reports it, and a swipe to
 * refresh calls it as well. The sync callbacks close the loading dialog, and after a successful
 * sync the query is run again through setupData. setupData must run before the adapter is built,
 * because the adapter takes addons.
 */
package melvilia.id.android.activities.addons

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import melvilia.id.android.R
import melvilia.id.android.core.API
import melvilia.id.android.core.Session
import melvilia.id.android.core.Sync
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.AddOn
import melvilia.id.android.models.ServiceInstance
import com.androidnetworking.error.ANError
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import kotlinx.android.synthetic.main.activity_add_on_index.*

class AddOnIndexActivity : AppCompatActivity(), AddOnPresenter.View {
    lateinit var loadingDialog: LoadingDialog
    lateinit var presenter: AddOnPresenter
    lateinit var addons: RealmResults<AddOn>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_on_index)
        loadingDialog = LoadingDialog(this)
        presenter = AddOnPresenter(this)
        // This must come before the adapter is built, because addons is lateinit; on this first
        // call recyclerView.adapter is still null, so the notify in setupData is skipped.
        this.setupData()
        // METRONET users get the formal "Anda" and a blue back icon, and every other type gets
        // "Kamu" and an orange icon.
        var accountTypeString = "Kamu"
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
            icBack.background = getDrawable(R.drawable.ic_back_blue)
            accountTypeString = "Anda"
        } else {
            icBack.background = getDrawable(R.drawable.ic_back_orange)
        }
        subTitleTextView.text = "Tambahkan ekstra layanan untuk paket $accountTypeString."
        recyclerView.isFocusable = false
        val addOnAdapter = AddOnAdapter(recyclerView.context!!, addons)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context!!);
        recyclerView.adapter = addOnAdapter
        // A sync runs on open only when Sync.isNeeded reports it for the "addons" key with 5;
        // otherwise the rows already stored in Realm are shown as they are.
        if (Sync.isNeeded(this, "addons", 5)) {
            loadingDialog.show()
            presenter.sync()
        }

        // A pull to refresh always syncs, whatever Sync.isNeeded would say.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadingDialog.show()
                presenter.sync()
            }
        })
    }

    fun setupData(){
        val bannerActionData = intent.getStringExtra("bannerActionData")
        // There are three cases: "a,b" selects ids a and b, "a" selects id a exactly, and a
        // missing or empty extra selects every add-on by ascending packageCost. The filtered cases
        // are not sorted.
        if (bannerActionData != null && bannerActionData.length > 0) {
            if (bannerActionData.contains(",")) {
                val dataArray = bannerActionData.split(",").toTypedArray()
                showAddOnsByBannerData(dataArray)
            } else {
                addons = Realm.getDefaultInstance().where(AddOn::class.java).equalTo("id", bannerActionData).findAll()
            }
        }else{
            addons = Realm.getDefaultInstance().where(AddOn::class.java).sort("packageCost", Sort.ASCENDING).findAll()
        }
        // After a sync this refreshes the already attached adapter, and it also stops the
        // pull-to-refresh spinner.
        recyclerView.adapter?.notifyDataSetChanged()
        swipeRefreshLayout.isRefreshing = false
    }

    private fun showAddOnsByBannerData(data: Array<String>) {
        // `in` matches any add-on whose id equals one of the split values; stray spaces around the
        // commas stay part of the ids.
        addons = Realm.getDefaultInstance().where(AddOn::class.java).`in`("id", data).findAll()
    }

    fun backOnClick(view: View) {
        finish()
    }

    // Left empty; this screen places no orders.
    override fun onSuccessSubmitOrder(orderNumber: String) {

    }

    override fun onSuccessfulSync() {
        loadingDialog.dismissIfNeeded()
        this.setupData()
    }

    // On failure the list is not queried again, so the rows already shown stay; the error then
    // goes to the shared handler.
    override fun onSyncFailure(error: ANError) {
        swipeRefreshLayout.isRefreshing = false
        loadingDialog.dismissIfNeeded()
        API.handleErrorResponse(this, error)
    }

    override fun onSunccessGetDetailCost() {

    }

    // Clears the spinner and dialog like a sync failure but shows no error.
    override fun onFailed() {
        swipeRefreshLayout.isRefreshing = false
        loadingDialog.dismissIfNeeded()
    }
}
