/*
 * Shows payment history records from a Realm query in a RecyclerView, one row per record.
 * onCreateViewHolder inflates payment_history_item, and the ViewHolder looks up its four text
 * views once so later binds reuse them. onBindViewHolder then fills those views from the record at
 * the given position, and getItemCount reads its size from the same results.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Utils
import melvilia.id.android.models.PaymentHistory

import io.realm.RealmResults

class PaymentHistoryAdapter(
    val context: Context,
    val paymentHistories: RealmResults<PaymentHistory>
) :
    RecyclerView.Adapter<PaymentHistoryAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Starts empty and is overwritten with the record's id on every bind, so a recycled holder
         * carries the id of the row it now shows.
         */
        var id = ""
        val documentNumberTextView = view.findViewById<TextView>(R.id.documentNumberTextView)
        val dateTextView = view.findViewById<TextView>(R.id.dateTextView)
        val totalAmountTextView = view.findViewById<TextView>(R.id.totalAmountTextView)
        val idTextView = view.findViewById<TextView>(R.id.idTextView)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.payment_history_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = paymentHistories.count()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! throws a NullPointerException if the results give no object at this position, so
        // position must stay below getItemCount.
        val paymentHistory = paymentHistories[position]!!

        holder.id = paymentHistory.id

        // The document number is shown twice: here after an "ID: " prefix, and plain in the next
        // line.
        holder.idTextView.text = "ID: ${paymentHistory.documentNumber}"
        holder.documentNumberTextView.text = paymentHistory.documentNumber
        // The pattern "dd MMM yyyy" is passed to DateUtils together with the record's date.
        holder.dateTextView.text = DateUtils.toDisplayString(paymentHistory.date, "dd MMM yyyy")
        // Prefixes "Rp " to the total after it goes through Utils.addThousandSeparator.
        holder.totalAmountTextView.text = "Rp ${Utils.addThousandSeparator(paymentHistory.totalAmount)}"
    }
}
