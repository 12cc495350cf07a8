/*
 * Lists offers from a Realm result set in a RecyclerView, one offer_item row each, showing the
 * package name and its price. Rows are created in onCreateViewHolder and filled per position in
 * onBindViewHolder, and the item count follows the size of the result set.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.core.Utils
import melvilia.id.android.models.Offer

import io.realm.RealmResults

class OfferAdapter(val context: Context, val offers: RealmResults<Offer>)
    : RecyclerView.Adapter<OfferAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context.let {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.offer_item, parent, false)

            return ViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return offers.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The non-null assertion throws if the element at this position is null.
        val offer = offers[position]!!

        holder.id = offer.id
        holder.nameTextView.text = offer.packageName
        // The amount goes through Utils.addThousandSeparator and gets the "Rp " prefix to form the
        // price label.
        holder.priceTextView.text = "Rp ${Utils.addThousandSeparator(offer.packageAmount)}"
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var id = ""
        val nameTextView: TextView = view.findViewById(R.id.nameTextView)
        val priceTextView: TextView = view.findViewById(R.id.priceTextView)
    }
}
