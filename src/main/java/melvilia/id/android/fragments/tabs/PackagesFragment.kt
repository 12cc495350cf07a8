/*
 * Shows a tab that lists the internet and combo product groups stored in Realm, with a header row
 * above each section that has groups, and refreshes them from a server. onActivityCreated builds
 * the list from stored data and wires pull-to-refresh and the back icon. setupProducts rebuilds
 * the rows and starts syncPackages when Sync reports "products" as due. syncPackages asks the
 * portal that matches the user type, writes the reply into Realm and, if the tab is still visible,
 * rebuilds the list.
 */
package melvilia.id.android.fragments.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import melvilia.id.android.R
import melvilia.id.android.adapters.ProductGroupAdapter
import melvilia.id.android.core.API
import melvilia.id.android.core.Session
import melvilia.id.android.core.Sync
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.Product
import melvilia.id.android.models.ProductGroup
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import io.realm.Realm

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_packages.view.*

import org.json.JSONObject

class PackagesFragment : Fragment() {

    lateinit var loadingDialog: LoadingDialog

    /**
     * Holds header rows (a title and a null group) and item rows (an empty title and a group).
     * setupProducts assigns it, and syncPackages reads its size, so setupProducts must run first.
     */
    lateinit var productGroupList: ArrayList<ProductGroupAdapter.Item>

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_packages, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadingDialog = LoadingDialog(requireContext())

        requireView().recyclerView.layoutManager = LinearLayoutManager(requireContext())

        setupProducts()

        requireView().swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                requireView().swipeRefresh.isRefreshing = true
                syncPackages()
            }
        })

        requireView().icBack.setOnClickListener {
            activity?.onBackPressed()
        }

        // Only METRONET users get the blue icon; every other user type gets the orange one.
        if (Session.getUserType(requireContext()) == ServiceInstance.lineBusinessType.METRONET) {
            requireView().icBack.setBackgroundResource(R.drawable.ic_back_blue)
        } else {
            requireView().icBack.setBackgroundResource(R.drawable.ic_back_orange)
        }
    }
    
    private fun setupProducts() {
        productGroupList = ArrayList()

        // A header is added only when its section has groups, so an empty section leaves no stray
        // header row.
        if (ProductGroup.getInternetPackages().size != 0) {
            productGroupList.add(ProductGroupAdapter.Item("Internet", null, ProductGroupAdapter.Type.HEADER.value))

            for (group in ProductGroup.getInternetPackages()) {
                productGroupList.add(ProductGroupAdapter.Item("", group, ProductGroupAdapter.Type.ITEM.value))
            }
        }

        if (ProductGroup.getComboPackages().size != 0) {
            productGroupList.add(ProductGroupAdapter.Item("Internet dan TV Kabel", null, ProductGroupAdapter.Type.HEADER.value))

            for (group in ProductGroup.getComboPackages()) {
                productGroupList.add(ProductGroupAdapter.Item("", group, ProductGroupAdapter.Type.ITEM.value))
            }
        }

        // The request is asynchronous, so the adapter set below first shows the stored rows. A
        // successful reply calls setupProducts again to replace them.
        if (Sync.isNeeded(requireContext(), "products", 600)) {
            syncPackages()
        }

        requireView().recyclerView.adapter = ProductGroupAdapter(requireContext(), productGroupList)
    }

    private fun syncPackages() {
        // The blocking dialog appears only when there is nothing to show yet. With rows on screen,
        // only the swipe spinner shows progress.
        if (productGroupList.size == 0) {
            loadingDialog.show()
        }

        // The callbacks log and report through this context, as the reply can come after the
        // user left the tab, when requireContext() throws.
        val fragmentContext = requireContext()

        val json = JSONObject()
        json.put("Size", 5)
        json.put("From", 0)

        // The callbacks read url when they log, so it is set inside both branches of the choice
        // below.
        var url = ""

        val request =
            if (Session.getUserType(requireContext()) == ServiceInstance.lineBusinessType.HOME) {
                url = "portal/home"
                API.createGetRequest(requireContext(), url, json)
            } else {
                url = "portal/metronet"
                API.createGetRequest(requireContext(), url, json)
            }

            request.getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {
                loadingDialog.dismissIfNeeded()

                API.sendToLoggly(fragmentContext, json, response, url)

                if (API.callIsSuccesful(response)) {
                    // Products are written before the visibility check, so a reply that comes
                    // after the user left is still kept in Realm for the next setupProducts.
                    Realm.getDefaultInstance().executeTransaction { realm ->
                        Product.fromJSONArray(realm, response!!.getJSONArray("data"))
                    }

                    // Once the tab is hidden, requireContext and requireView may throw, so the
                    // code stops here. The sync time is then left unrecorded.
                    if (!isVisible) return

                    Sync.setSyncTime(requireContext(), "products")
                    requireView().swipeRefresh.isRefreshing = false

                    setupProducts()
                } else {
                    API.handleMelviliaError(fragmentContext, response!!)
                    // view may already be gone here, so the safe calls skip the spinner reset
                    // instead of throwing.
                    view?.swipeRefresh?.isRefreshing = false
                }
            }

            override fun onError(anError: ANError) {
                API.sendToLoggly(fragmentContext, json, null, url, "${anError.errorCode}", anError)
                API.handleErrorResponse(fragmentContext, anError)
                view?.swipeRefresh?.isRefreshing = false

                loadingDialog.dismissIfNeeded()
            }
        })
    }

}
