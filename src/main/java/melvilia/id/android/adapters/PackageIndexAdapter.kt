/*
 * Renders a Realm result set of products as package cards in a RecyclerView, and tapping a card
 * opens PackageDetailActivity with the product id as the "id" extra. onCreateViewHolder inflates
 * item_package_index, ViewHolder looks up the child views once at construction, and
 * onBindViewHolder fills them from the product at a position and from its ProductGroup. The
 * businessType given to the constructor is fixed for the adapter's lifetime, so every row gets the
 * same card background.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.activities.packages.PackageDetailActivity
import melvilia.id.android.core.Utils
import melvilia.id.android.models.Product
import melvilia.id.android.models.ProductGroup
import melvilia.id.android.models.ServiceInstance

import io.realm.RealmResults

class PackageIndexAdapter(
    val context: Context,
    val products: RealmResults<Product>,
    val businessType: ServiceInstance.lineBusinessType
) : RecyclerView.Adapter<PackageIndexAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_package_index,
            parent,
            false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = products.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! asserts that the Realm entry at this position is non-null, so a null entry throws
        // here.
        val product = products[position]!!
        // The group is read once here, and the code below dereferences it with !!, so every
        // product must have a group or binding throws NullPointerException.
        val group: ProductGroup? = product.group

        // Only the first item shows the separator
        if (position == 0) {
            holder.separator.visibility = View.VISIBLE
        } else {
            holder.separator.visibility = View.GONE
        }

        holder.packageTitle.text = product.name
        // The listener is replaced on every bind, so a recycled holder opens the product that is
        // currently bound to it.
        holder.itemView.setOnClickListener {
            context.startActivity(Intent(context, PackageDetailActivity::class.java).putExtra("id", product.id))
        }
        // product.type holds an enum ordinal, so a stored value equal to PRODUCT_PROMO.ordinal
        // shows the star and any other value hides it.
        if (product.type == Product.Type.PRODUCT_PROMO.ordinal) {
            holder.starIcon.visibility = View.VISIBLE
        } else {
            holder.starIcon.visibility = View.GONE
        }
        // Uses the stored ordinal as an index into Product.Type.values() to get the label, and a
        // value outside the enum's range throws ArrayIndexOutOfBoundsException.
        holder.typeNameTextView.text = Product.Type.values()[product.type].value
        holder.speedDescTextView.text = product.bandWith
        holder.priceDescTextView.text = "Rp " + Utils.addThousandSeparator(product.price)
        holder.descriptionTextView.text = product.group!!.description
        // HOME gets the orange card and METRONET the light blue one, while any other business type
        // keeps the background declared in the layout.
        when (businessType) {
            ServiceInstance.lineBusinessType.HOME -> {
                holder.cardViewLayout.setBackgroundResource(R.drawable.package_rounded_orange)
            }
            ServiceInstance.lineBusinessType.METRONET -> {
                holder.cardViewLayout.setBackgroundResource(R.drawable.package_rounded_light_blue)
            }
            else -> {

            }
        }

        // The group flags are ints where only 1 counts as enabled, and 0 or any other value hides
        // the row or picks the alternative text.
        if (group!!.wifiModem == 1) {
            holder.wifiModem.visibility = View.VISIBLE
        } else {
            holder.wifiModem.visibility = View.GONE
        }

        if (group.ipDynamicPrivate == 1) {
            holder.ipDynamic.text = "IP Dynamic Private"
        } else {
            holder.ipDynamic.text = "IP Dynamic Public"
        }

        if (group.freeMelviliaWifi == 1) {
            holder.melviliaWifiAccess.visibility = View.VISIBLE
        } else {
            holder.melviliaWifiAccess.visibility = View.GONE
        }

        if(group.freeMelviliaVideo == 1) {
            holder.melviliaVideoAccess.visibility = View.VISIBLE
        } else {
            holder.melviliaVideoAccess.visibility = View.GONE
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var separator: View = view.findViewById(R.id.separator)
        var starIcon: ImageView = view.findViewById(R.id.starIcon)
        var packageTitle: TextView = view.findViewById(R.id.packageTitle)
        var typeNameTextView: TextView = view.findViewById(R.id.typeNameTextView)
        var speedDescTextView: TextView = view.findViewById(R.id.speedDescTextView)
        var priceDescTextView: TextView = view.findViewById(R.id.priceDescTextView)
        var descriptionTextView: TextView = view.findViewById(R.id.descriptionTextView)
        var wifiModem: TextView = view.findViewById(R.id.wifiModem)
        var ipDynamic: TextView = view.findViewById(R.id.ipDynamic)
        var melviliaWifiAccess: LinearLayout = view.findViewById(R.id.melviliaWifiAccess)
        var melviliaVideoAccess: LinearLayout = view.findViewById(R.id.melviliaVideoAccess)
        var cardViewLayout: RelativeLayout = view.findViewById(R.id.cardViewLayout)


    }
}
