/*
 * Lists package change records from a Realm result set in a RecyclerView, one item_package_history
 * row per record. onBindViewHolder shows the creation date and the before and after values, named
 * through PackageHistory.displayName. It also fills two expiry lines. Rows carry no per-item
 * state, and taps are given an empty listener.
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
import melvilia.id.android.models.PackageHistory

import io.realm.RealmResults

class PackageHistoryAdapter(val context: Context, val histories: RealmResults<PackageHistory>)
    : RecyclerView.Adapter<PackageHistoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context.let {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_package_history, parent, false)

            return ViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return histories.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The non-null assertion throws if the element at this position is null.
        val history = histories[position]!!

        holder.createdTextView.text = DateUtils.toDisplayString(history.created, "dd MMM yyyy")

        // Both values are asserted non-null before naming, so a record missing either one throws
        // while binding.
        holder.valueBeforeTextView.text = PackageHistory.displayName(history.valueBefore!!)
        holder.valueAfterTextView.text = PackageHistory.displayName(history.valueAfter!!)

        // Both expiry lines are built from the record's created timestamp with the two-digit-year
        // pattern, unlike the four-digit-year date line above.
        holder.oldExpiryTextView.text = "Old expiry before renewal: ${DateUtils.toDisplayString(history.created, "dd MMM yy")}"
        holder.newExpiryTextView.text = "New expiry after renewal: ${DateUtils.toDisplayString(history.created, "dd MMM yy")}"
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var createdTextView: TextView = view.findViewById(R.id.created)
        var valueBeforeTextView: TextView = view.findViewById(R.id.valueBeforeTextView)
        var valueAfterTextView: TextView = view.findViewById(R.id.valueAfterTextView)
        var oldExpiryTextView: TextView = view.findViewById(R.id.oldExpiry)
        var newExpiryTextView: TextView = view.findViewById(R.id.newExpiry)
        init {
            // Tapping a history item does nothing
            view.setOnClickListener {
            }
        }
    }
}
