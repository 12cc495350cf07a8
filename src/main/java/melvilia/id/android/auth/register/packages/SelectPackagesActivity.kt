/*
 * Shows the internet packages available at a chosen location and passes the customer's pick on to
 * the next registration step. Its data arrives through companion fields set by instantiate, not
 * through the intent; only the coordinates travel as an extra. onCreate hands the raw packages
 * response to the presenter, which parses it and calls back onSuccessParseData to fill the grouped
 * list. It then has the presenter add address fields to the shared request object. Choosing a
 * package writes it into that same object and opens either the promotions screen or the customer
 * data screen.
 */
package melvilia.id.android.auth.register.packages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.adapters.SelectPackagesAdapter
import melvilia.id.android.adapters.SelectPackagesAdapter.Item
import melvilia.id.android.adapters.SelectPackagesAdapter.Type
import melvilia.id.android.auth.register.customerData.CustomerDataActivity
import melvilia.id.android.auth.register.promotions.PackagePromotionsActivity
import melvilia.id.android.models.RegisterPackages

import com.google.android.gms.maps.model.LatLng

import org.json.JSONObject

class SelectPackagesActivity : AppCompatActivity(), SelectPackagesPresenter.View {

    /**
     * Set by instantiate before the activity starts. onCreate reads all three, so a screen
     * started any other way (as after the process was killed) closes itself.
     */
    companion object {
        lateinit var responsePackages : JSONObject
        lateinit var requestData : JSONObject
        lateinit var optionalAddress : String

        /**
         * Checks only requestData, because instantiate sets all three fields together.
         */
        fun hasData() = ::requestData.isInitialized

        /**
         * Stores the data in the companion before starting the activity, so it is in place when
         * onCreate runs. An empty optionalAddress keeps the address taken from the packages
         * response.
         */
        fun instantiate(context: Context, data : JSONObject, packagesData : JSONObject, latLng: LatLng, optionalAddress : String = "") {
            this.optionalAddress = optionalAddress
            this.responsePackages = packagesData
            this.requestData = data
            context.startActivity(Intent(context, SelectPackagesActivity::class.java).apply {
                putExtra("latlng", latLng)
            })
        }
    }

    lateinit var presenter: SelectPackagesPresenter
    /**
     * Rows for the adapter, headers and package items in display order, built by
     * onSuccessParseData.
     */
    lateinit var productGroupList : ArrayList<Item>
    lateinit var packages : ArrayList<RegisterPackages>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A process the system recreated after killing the app has lost what instantiate set.
        if (!hasData()) {
            finish()
            return
        }
        setContentView(R.layout.activity_select_packages)

        presenter = SelectPackagesPresenter(this)
        productGroupList = arrayListOf()
        packages = arrayListOf()

        // Runs synchronously: onSuccessParseData has filled productGroupList before this returns,
        // so the list is ready when the adapter below is built.
        presenter.parsePackages(responsePackages)

        val latLng = intent.getParcelableExtra<LatLng>("latlng")
        // Adds the address fields, the coordinates and some fixed values to this same request
        // object.
        requestData = presenter.attachAddressData(requestData, latLng)

        // Must come after attachAddressData, which writes address_detail from the response's
        // full_address. A non-empty address given to instantiate overrides that value.
        if (optionalAddress.isNotEmpty()) {
            requestData.put("address_detail", optionalAddress)
        }

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@SelectPackagesActivity)
            // Each pick rewrites package_selection on the shared requestData. Going back and
            // picking another package therefore leaves only the latest choice before the object is
            // handed to the next screen.
            adapter = SelectPackagesAdapter(this@SelectPackagesActivity, productGroupList, { chosenPackage, packageType ->
                if (requestData.has("package_selection")) {
                    requestData.remove("package_selection")
                }
                val selected = presenter.attachSelectedPackage(chosenPackage, packageType)
                requestData.put("package_selection", selected)
                // Packages with promotions go through the promotions screen first; the others go
                // straight to customer data.
                if (chosenPackage.promos.isNotEmpty()) {
                    PackagePromotionsActivity.instantiate(context, chosenPackage.promos, requestData)
                } else {
                    CustomerDataActivity.instantiate(context, requestData)
                }
            })
        }
    }

    override fun onSuccessParseData(items: ArrayList<RegisterPackages>) {
        packages.clear()
        packages.addAll(items)
        val combos = arrayListOf<RegisterPackages>()
        val standalones = arrayListOf<RegisterPackages>()

        // Packages named "Combo" are listed under the internet and cable TV header
        for (registerPackage in packages) {
            // Only these two spellings count, so a name such as COMBO falls into the standalone
            // group.
            if (registerPackage.name.contains("Combo") || registerPackage.name.contains("combo")) {
                combos.add(registerPackage)
            } else {
                standalones.add(registerPackage)
            }
        }

        // The Internet header is always added, even with no standalone packages, while the combo
        // header appears only when there is at least one combo. For example, Basic 20 and Combo 50
        // give: Internet, Basic 20, Internet dan TV Kabel, Combo 50.
        productGroupList.add(Item("Internet", null, Type.HEADER.value))
        for (standalone in standalones) {
            productGroupList.add(Item("", standalone, Type.ITEM.value))
        }

        if (combos.size > 0) {
            productGroupList.add(Item("Internet dan TV Kabel", null, Type.HEADER.value))
            for (combo in combos) {
                productGroupList.add(Item("", combo, Type.ITEM.value))
            }
        }

        // onCreate calls parsePackages before building its own adapter. This adapter, with its
        // empty callback, is therefore replaced right afterwards by the one that handles
        // selection.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = SelectPackagesAdapter(this, productGroupList, { _, _ ->

        })
    }

    /**
     * Closes this screen and returns to whatever started it.
     */
    fun backOnClick(view: View) {
        finish()
    }


}
