/*
 * Builds one ViewPager page per billing. Each page shows the amount, package name, due date, the
 * session's billing account number, and an icon chosen by user type. Pages are inflated on demand
 * in instantiateItem, added to the container and returned as the page key; isViewFromObject
 * compares that key by equality and destroyItem removes it. The detail button opens
 * BillDetailsActivity with the billing id.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import melvilia.id.android.R
import melvilia.id.android.activities.bills.BillDetailsActivity
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.Utils
import melvilia.id.android.models.Billing
import melvilia.id.android.models.ServiceInstance

import io.realm.RealmList

class NextBillingAdapter(private val context: Context, private val billings: RealmList<Billing>) : PagerAdapter() {
    override fun getCount(): Int {
        return billings.size
    }

    override fun isViewFromObject(v: View, obj: Any): Boolean {
        return v == obj as RelativeLayout
    }

    /**
     * Inflates with the adapter's context rather than the container's. The layout root must be a
     * RelativeLayout, since both isViewFromObject and destroyItem cast to it.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.next_billing_item, container, false)
        val billing = billings[position]!!

        val amount = view.findViewById<TextView>(R.id.amountTextView)
        val name = view.findViewById<TextView>(R.id.nameTextView)
        val dueDate = view.findViewById<TextView>(R.id.dueDateTextView)
        val detailSubsBilling = view.findViewById<MelviliaButtonLayout>(R.id.detailSubsBillingButton)
        val billIcon = view.findViewById<ImageView>(R.id.billIcon)
        val billingAccountNumber = view.findViewById<TextView>(R.id.billingAccountTextView)


        amount.text = "Rp " + Utils.addThousandSeparator(billing.totalAmount)
        name.text = billing.packageName
        // A missing due date shows "-" instead of a date formatted with the pattern dd MMM yyyy.
        if (billing.dueDate != null) {
            dueDate.text = DateUtils.toDisplayString(billing.dueDate, "dd MMM yyyy")
        } else {
            dueDate.text = "-"
        }
        billingAccountNumber.text = "ID Pembayaran: " + Session.getBillingAccountNumber(Preferences(context))


        // The listener captures this page's billing, so each page opens its own bill, with the id
        // passed under the extra key "id".
        detailSubsBilling.setOnClickListener {
            val intent = Intent(context, BillDetailsActivity::class.java)
            intent.putExtra("id", billing.id)
            context.startActivity(intent)
        }

        // HOME users get the orange icon, and any other value returned gets the default icon.
        if(Session.getUserType(context) == ServiceInstance.lineBusinessType.HOME) {
            billIcon.setBackgroundResource(R.drawable.ic_next_bill_orange)
        } else {
            billIcon.setBackgroundResource(R.drawable.ic_next_bill)
        }

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as RelativeLayout)
    }
}
