/*
 * Shows a fixed list of three bank names in a RecyclerView and passes the tapped name to the
 * listener. The list is built inside the adapter, so the row count is always three.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R

class BankSelectionAdapter(val context: Context, val listener: (String) -> Unit) : RecyclerView.Adapter<BankSelectionAdapter.ViewHolder>() {
    val banks = arrayListOf("BANK BCA", "BANK MANDIRI", "BANK BNI")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bank_selection, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return banks.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = banks[position]
        holder.nameTextView.text = model
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.nameTextView)

        init {
            view.setOnClickListener {
                // The name is read back from the TextView when the row is tapped, so the listener
                // gets the text last bound to this recycled row.
                listener(nameTextView.text.toString())
            }
        }
    }
}
