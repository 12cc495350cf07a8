/*
 * Shows each AddOn from a Realm result set as a row with its name, a price starting with "Rp " and
 * an image loaded with Fresco over a placeholder. Each ViewHolder keeps the id of the add-on bound
 * to it, and tapping the row opens AddOnDetailsActivity with that id in the "id" extra. Row count
 * and contents are read from the results at bind time.
 */
package melvilia.id.android.activities.addons

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import melvilia.id.android.R
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.core.Utils
import melvilia.id.android.models.AddOn
import com.facebook.drawee.view.SimpleDraweeView
import io.realm.RealmResults

/**
 * The RealmResults are held by reference, so the count and items reflect whatever that result set
 * holds when the list lays out.
 */
class AddOnAdapter(val context: Context, val addons: RealmResults<AddOn>) : RecyclerView.Adapter<AddOnAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return addons.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddOnAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_addon, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val addon = addons.get(position)

        // The id is reset on every bind because holders are recycled, so a click always opens the
        // add-on currently shown in that row.
        holder.id = addon!!.id
        holder.nameTextView.text = addon.productName
        // The price text is "Rp " followed by whatever Utils.addThousandSeparator returns for
        // packageCost.
        holder.priceTextView.text = "Rp " + Utils.addThousandSeparator(addon.packageCost)
        // The placeholder is set before the URI, so it shows while the image loads or if it fails
        // to load.
        holder.image.hierarchy.setPlaceholderImage(R.mipmap.placeholder_image)
        holder.image.setImageURI(addon.image)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var nameTextView = view.findViewById<TextView>(R.id.nameTextView)
        var priceTextView = view.findViewById<TextView>(R.id.priceTextView)
        var orderButton = view.findViewById<MelviliaButtonLayout>(R.id.orderButton)
        var image = view.findViewById<SimpleDraweeView>(R.id.image)
        /**
         * Stays empty until the holder's first bind.
         */
        var id = ""

        init {
            // The listener is attached once per holder, and it reads id when clicked rather than
            // when the holder is created.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(this@AddOnAdapter.context, AddOnDetailsActivity::class.java)
                    intent.putExtra("id", id)
                    this@AddOnAdapter.context.startActivity(intent)
                }

            })

        }
    }
}
