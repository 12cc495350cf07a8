/*
 * Shows product groups under text headers in one RecyclerView and opens PackageIndexActivity for a
 * tapped group. The flat groups list mixes header and group entries, each tagged with its view
 * type. getItemViewType returns that tag, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills the holder. A group row's click listener reads the ProductGroup set at
 * bind time and passes its name as the "groupName" extra.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.activities.packages.PackageIndexActivity
import melvilia.id.android.models.ProductGroup

class ProductGroupAdapter(
    val context: Context,
    val groups: ArrayList<Item>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class Type(val value: Int) {
        HEADER(value = 1),
        ITEM(value = 2)
    }


    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Reading this lateinit before onBindViewHolder has set it throws
         * UninitializedPropertyAccessException. The click handler therefore relies on the row
         * having been bound.
         */
        lateinit var group: ProductGroup
        var groupTitle = view.findViewById<TextView>(R.id.groupTitle)

        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Uses the adapter's context, not the clicked view's, to build the intent and
                    // start the activity.
                    val intent = Intent(context, PackageIndexActivity::class.java)
                    intent.putExtra("groupName", group.name)
                    context.startActivity(intent)
                }
            })
        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name = view.findViewById<TextView>(R.id.title)
    }

    /**
     * header is required even for group entries, although only header rows display it. Group
     * entries must also supply productGroup.
     */
    class Item(val header: String, val productGroup: ProductGroup? = null, val type: Int)

    override fun getItemViewType(position: Int): Int {
        return groups[position].type
    }

    override fun getItemCount(): Int = groups.count()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than HEADER's value 1 gets a group row, so 2 or any other value
        // inflates item_product_group.
        if (viewType == Type.HEADER.value) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)
            return HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_product_group, parent, false)
            return ViewHolder(view)
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = groups[position]
        if (getItemViewType(position) == Type.HEADER.value) {
            holder as HeaderViewHolder
            holder.name.text = item.header
        } else {
            holder as ViewHolder
            // Throws if a non-header item has no productGroup. After the !!, the next line can
            // read name through a smart cast.
            holder.group = item.productGroup!!
            holder.groupTitle.text = item.productGroup.name
        }
    }
}
