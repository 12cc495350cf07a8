/*
 * Builds the list of renewal periods a user can pick and shows it in a RecyclerView. In onCreate,
 * setupRenewalsData reads an optional "bannerActionData" intent extra and saves one
 * MultipleRenewalBill per period through Realm, all in one transaction. The resulting list becomes
 * the data for MultipleRenewalAdapter. The back icon's drawable depends on the session's user
 * type.
 */
package melvilia.id.android.activities.multiple_renewals

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import melvilia.id.android.R
import melvilia.id.android.core.Session
import melvilia.id.android.models.MultipleRenewalBill
import melvilia.id.android.models.ServiceInstance
import io.realm.Realm

class MultipleRenewalIndex : AppCompatActivity() {
    /**
     * Set in onCreate before the adapter is built, and the adapter receives this same list
     * instance.
     */
    lateinit var renewals: ArrayList<MultipleRenewalBill>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_multiple_renewal_index)

        renewals = setupRenewalsData()
        val rv = findViewById<RecyclerView>(R.id.recyclerView)
        rv.isFocusable = false
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = MultipleRenewalAdapter(this, renewals)

        // METRONET users get the blue back icon and every other user type gets the orange one.
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
            findViewById<ImageView>(R.id.backIcon).background = getDrawable(R.drawable.ic_back_blue)
        } else {
            findViewById<ImageView>(R.id.backIcon).background = getDrawable(R.drawable.ic_back_orange)
        }
    }

    /**
     * The extra selects the periods. A comma-separated value such as "3,6" gives periods 3 and 6.
     * A single value such as "4" gives only period 4. A missing or empty extra gives the fixed set
     * 2, 3, 6, 9 and 12. Each label embeds its period number.
     */
    fun setupRenewalsData(): ArrayList<MultipleRenewalBill> {
        var renewals = ArrayList<MultipleRenewalBill>()
        val realm = Realm.getDefaultInstance()
        val bannerData = intent.getStringExtra("bannerActionData")

        // Every save runs inside this one transaction, and the list is reassigned inside the
        // lambda, which is why the local is a var.
        realm.executeTransaction {
            if (bannerData != null && bannerData.isNotEmpty()) {
                // Integer.parseInt throws NumberFormatException for any piece that is not a plain
                // integer, and split does not trim, so a value like "3, 6" fails on " 6".
                renewals = if (bannerData.contains(",")) {
                    val dataList = bannerData.split(",")
                    showMultipleRenewalsByBannerAction(realm, dataList)
                } else {
                    renewals.add(
                        MultipleRenewalBill.save(realm,
                            "Beli ${bannerData} Bulan", "", Integer.parseInt(bannerData))
                    )
                    renewals
                }
            } else {
                val twoMonths = MultipleRenewalBill.save(realm, "Beli 2 Bulan", "", 2)
                val threeMonths = MultipleRenewalBill.save(realm, "Beli 3 Bulan", "", 3)
                val sixMonths = MultipleRenewalBill.save(realm, "Beli 6 Bulan", "", 6)
                val nineMonths = MultipleRenewalBill.save(realm, "Beli 9 Bulan", "", 9)
                val twelveMonths = MultipleRenewalBill.save(realm, "Beli 12 Bulan", "", 12)
                renewals.add(twoMonths)
                renewals.add(threeMonths)
                renewals.add(sixMonths)
                renewals.add(nineMonths)
                renewals.add(twelveMonths)
            }
        }

        return renewals
    }

    /**
     * Saves one bill per item, in list order, and parses each item as its period. It must run
     * inside a Realm transaction, as it does from setupRenewalsData. Duplicate items such as "3,3"
     * produce two entries.
     */
    fun showMultipleRenewalsByBannerAction(realm: Realm, data: List<String>): ArrayList<MultipleRenewalBill> {
        val renewals = ArrayList<MultipleRenewalBill>()

        data.forEach {
            renewals.add(MultipleRenewalBill.save(realm, "Beli ${it} Bulan", "", Integer.parseInt(it)))
        }

        return renewals
    }

    /**
     * Takes a View parameter, the signature an XML onClick handler needs, and simply finishes the
     * activity.
     */
    fun backButtonOnClick(view: View){
        finish()
    }
}
