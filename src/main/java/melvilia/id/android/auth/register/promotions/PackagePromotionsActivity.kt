package melvilia.id.android.auth.register.promotions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.adapters.PackagePromotionAdapter
import melvilia.id.android.auth.register.customerData.CustomerDataActivity
import melvilia.id.android.models.PackagePromotion

import org.json.JSONObject

class PackagePromotionsActivity : AppCompatActivity() {

    /**
     * Set by instantiate before the activity starts, like SelectPackagesActivity; a screen
     * started any other way (as after the process was killed) closes itself.
     */
    companion object {
        lateinit var promos : ArrayList<PackagePromotion>
        lateinit var requestData : JSONObject

        fun hasData() = ::requestData.isInitialized

        fun instantiate(context: Context, promos : ArrayList<PackagePromotion>, requestData : JSONObject) {
            this.promos = promos
            this.requestData = requestData
            context.startActivity(Intent(context, PackagePromotionsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A process the system recreated after killing the app has lost what instantiate set.
        if (!hasData()) {
            finish()
            return
        }
        setContentView(R.layout.activity_package_promotions)

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@PackagePromotionsActivity)
            adapter = PackagePromotionAdapter(this@PackagePromotionsActivity, promos) { promo ->
                // The chosen promotion replaces the package's own reference and month counts in
                // the package_selection built by SelectPackagesActivity, and marks it as a
                // promotion; then the flow goes on as for a package without promotions.
                val selected = requestData.getJSONObject("package_selection")
                selected.put("product_id", promo.id)
                selected.put("month_qty", promo.monthQty)
                selected.put("month_qty_free", promo.monthQtyFree)
                selected.put("total_month_qty", promo.totalMonthQty)
                selected.put("is_promotion", 1)
                CustomerDataActivity.instantiate(context, requestData)
            }
        }
    }

    fun backOnClick(view: View) {
        finish()
    }
}
