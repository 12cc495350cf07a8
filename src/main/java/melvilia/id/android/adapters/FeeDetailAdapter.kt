/*
 * Shows fee lines from a Realm query as name-and-price rows in a RecyclerView, with no click
 * handling. Each price is prefixed with "Rp " and passed through Utils.addThousandSeparator. The
 * row count follows feedetails.size each time it is asked.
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
import melvilia.id.android.models.FeeDetail

import io.realm.RealmResults

class FeeDetailAdapter(val context: Context, val feedetails: RealmResults<FeeDetail>) : RecyclerView.Adapter<FeeDetailAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeeDetailAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.offer_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return feedetails.size
    }

    override fun onBindViewHolder(holder: FeeDetailAdapter.ViewHolder, position: Int) {
        val model = feedetails[position]
        // The !! throws if the item at this position is null. The check is made once here, so the
        // later lines use model directly.
        holder.id = model!!.invoiceNumber
        holder.nameTextView.text = model.chargeName
        holder.priceTextView.text = "Rp " + Utils.addThousandSeparator(model.chargeAmount)

    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var id: String = ""
        val nameTextView: TextView = view.findViewById(R.id.nameTextView)
        val priceTextView: TextView = view.findViewById(R.id.priceTextView)
    }
}
