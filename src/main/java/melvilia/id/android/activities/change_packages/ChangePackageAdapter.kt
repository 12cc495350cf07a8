/*
 * Fills a RecyclerView from one flat list that mixes section header rows and package rows. The int
 * type of each Item picks both the layout it gets and how it is bound. A package row shows name,
 * cost, bandwidth and a promo star. Tapping a package row opens a detail sheet for the package
 * last bound to that row. The adapter's context must be the ChangePackageIndex activity.
 */
package melvilia.id.android.activities.change_packages

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.core.Utils
import melvilia.id.android.dialogs.ChangePackageDetailDialog
import melvilia.id.android.models.PackageForChange

class ChangePackageAdapter constructor(
        val context: Context,
        val items: ArrayList<Item>
) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The ints are the values callers put in Item.type and the values getItemViewType returns.
     */
    enum class Type(val value: Int) {
        HEADER(1),
        ITEM(2)
    }

    /**
     * A header row uses only header, so packageForChange may be null there. An item row needs a
     * non-null package and ignores header.
     */
    class Item(
            val header: String,
            val packageForChange: PackageForChange?,
            val type: Int
    )

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    /**
     * Any viewType other than 1, including an unknown one, gets the package layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == Type.HEADER.value) {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_header_change, parent, false)
            HeaderViewHolder(v)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.change_package_item, parent, false)
            ItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentItem = items[position]
        // Branches on the same type as onCreateViewHolder, so each cast below matches the holder
        // made for that position.
        if (getItemViewType(position) == Type.HEADER.value) {
            val headerViewHolder = holder as HeaderViewHolder
            headerViewHolder.name.text = currentItem.header
        } else {
            val itemViewHolder = holder as ItemViewHolder
            // Throws NullPointerException if an ITEM row was built with a null package.
            val packageForChange = currentItem.packageForChange!!
            // The click listener reads this field, so a tap always opens the package currently
            // bound, not the one first shown in this recycled holder.
            itemViewHolder.packageForChange = packageForChange
            itemViewHolder.nameTextView.text = packageForChange.name
            // The cost is formatted by Utils and shown after the "Rp " prefix.
            itemViewHolder.costTextView.text = "Rp " + Utils.addThousandSeparator(packageForChange.cost)
            itemViewHolder.bandWithTextView.text = packageForChange.bandwith.toString()
            // Visibility is set in both branches because holders are reused; otherwise a star from
            // an earlier promo row would stay on a non-promo row.
            if (packageForChange.isPromo) {
                itemViewHolder.starIcon.visibility = View.VISIBLE
            } else {
                itemViewHolder.starIcon.visibility = View.GONE
            }
        }

    }

    inner class ItemViewHolder(view: View) :
            RecyclerView.ViewHolder(view) {

        lateinit var packageForChange: PackageForChange
        var nameTextView = view.findViewById<TextView>(R.id.nameTextView)
        var costTextView = view.findViewById<TextView>(R.id.costTextView)
        var bandWithTextView = view.findViewById<TextView>(R.id.bandwithTextView)
        var starIcon = view.findViewById<ImageView>(R.id.starIcon)

        init {
            // Opens the package detail sheet on the hosting ChangePackageIndex activity
            view.setOnClickListener {
                val dialog = ChangePackageDetailDialog.instantiate(packageForChange)
                // Throws ClassCastException if the adapter was built with any other context.
                dialog.show((context as ChangePackageIndex).supportFragmentManager, dialog.tag)
            }
        }
    }

    /**
     * Holds only the title view; its text is set to Item.header on bind.
     */
    inner class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val name = v.findViewById<TextView>(R.id.title)
    }

}
