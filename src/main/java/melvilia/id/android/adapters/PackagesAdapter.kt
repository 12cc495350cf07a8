/*
 * Shows a flat list of Packages entries in which some entries are group headers and the rest are
 * product cards, and it picks the layout for each entry from its type field. getItemViewType,
 * onCreateViewHolder and onBindViewHolder all compare that type with HEADER, so a header entry
 * must carry a group and any other entry must carry a product. Item holders remember the bound
 * product id, and tapping a card opens PackageDetailActivity with it.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.activities.packages.PackageDetailActivity
import melvilia.id.android.core.Utils
import melvilia.id.android.models.Packages
import melvilia.id.android.models.Product

class PackagesAdapter(
    val context: Context,
    val packages: ArrayList<Packages>
) :
    androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * The view-type value that marks a header entry, and every other type value is treated as a
     * product card.
     */
    val HEADER = 1;

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        return if (viewType == HEADER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_packages, parent, false)
            ItemViewHolder(view)
        }

    }

    /**
     * The entry's own type becomes the RecyclerView view type, so holders are only reused between
     * entries of the same kind.
     */
    override fun getItemViewType(position: Int): Int {
        return packages[position].type
    }

    override fun getItemCount(): Int = packages.size

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        val item = packages[position]
        if (getItemViewType(position) == HEADER) {
            val nameTextView = (holder as HeaderViewHolder).nameTextView

            // Header entries need a non-null group, and the !! throws if it is missing.
            nameTextView.text = item.group!!.name
        } else {
            val holder = (holder as ItemViewHolder)
            // Stores the id for the click listener set once in init, so a recycled holder opens
            // the product it is now showing.
            holder.id = item.product!!.id
            holder.nameTextView.text = item.product.name
            holder.bandwithTextView.text = item.product.bandWith
            holder.priceDescTextView.text = "Rp " + Utils.addThousandSeparator(item.product.price)
            // type is a Product.Type ordinal: PRODUCT, PRODUCT_PROMO and PRODUCT_PROMO_RENT pick
            // the plain, orange and yellow cards, and any other value leaves the background
            // unchanged.
            val type = item.product.type
            if (type == Product.Type.PRODUCT.ordinal) {
                holder.cardView.setBackgroundResource(R.drawable.package_rounded)
            } else if (type == Product.Type.PRODUCT_PROMO.ordinal) {
                holder.cardView.setBackgroundResource(R.drawable.package_rounded_orange)
            } else if (type == Product.Type.PRODUCT_PROMO_RENT.ordinal) {
                holder.cardView.setBackgroundResource(R.drawable.package_rounded_yellow)
            }
        }
    }

    inner class ItemViewHolder(itemView: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        /**
         * Starts as an empty string until the first bind, and the click listener sends whatever
         * value it holds at tap time.
         */
        var id: String? = ""
        val nameTextView = itemView.findViewById<TextView>(R.id.packageTitle)
        val bandwithTextView = itemView.findViewById<TextView>(R.id.speedDescTextView)
        val priceDescTextView = itemView.findViewById<TextView>(R.id.priceDescTextView)
        val cardView = itemView.findViewById<RelativeLayout>(R.id.cardView)

        init {
            // Opens the package detail screen for the bound product id
            itemView.setOnClickListener(View.OnClickListener {
                val intent = Intent(context, PackageDetailActivity::class.java)
                intent.putExtra("id", id)
                context.startActivity(intent)
            })
        }
    }

    inner class HeaderViewHolder(itemView: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val nameTextView = itemView.findViewById<TextView>(R.id.title)
    }
}
