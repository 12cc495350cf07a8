/*
 * Lists package promotions from an ArrayList and shows each one's title and description. When a
 * row's selectPromo button is tapped, it passes that promotion to the onItemClick callback.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.models.PackagePromotion

class PackagePromotionAdapter(
    val context: Context,
    val promos: ArrayList<PackagePromotion>,
    val onItemClick: (promo: PackagePromotion) -> Unit
) : RecyclerView.Adapter<PackagePromotionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_package_promo,
            parent,
            false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = promos.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val promotion = promos.get(position)
        // The promotion is stored on the holder because the click listener, set once in init,
        // reads this field, so rebinding a recycled holder makes the button report the new
        // promotion.
        holder.promotion = promotion
        holder.packageTitle.text = promotion.title
        holder.descriptionTextView.text = promotion.description
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Set by onBindViewHolder before the row can be tapped, and reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var promotion: PackagePromotion
        val packageTitle = view.findViewById<TextView>(R.id.packageTitle)
        val selectPromo = view.findViewById<MelviliaButtonLayout>(R.id.selectPromo)
        val descriptionTextView = view.findViewById<TextView>(R.id.descriptionTextView)

        init {
            selectPromo.setOnClickListener {
                onItemClick.invoke(promotion)
            }
        }
    }


}
