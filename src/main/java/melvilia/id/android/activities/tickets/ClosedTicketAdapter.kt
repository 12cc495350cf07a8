/*
 * Binds closed tickets from a Realm result set into a RecyclerView list, with one
 * item_ticket_history row per ticket showing its title, number and creation date. Each ViewHolder
 * keeps the number of the ticket it currently shows. Its click listener is attached once, when the
 * holder is created, and opens TicketDetailActivity with that number as the "number" extra.
 */
package melvilia.id.android.activities.tickets

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.core.DateUtils
import melvilia.id.android.models.Ticket

import io.realm.RealmResults

class ClosedTicketAdapter(val context: Context, val tickets : RealmResults<Ticket>)  : RecyclerView.Adapter<ClosedTicketAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return tickets.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClosedTicketAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_ticket_history, parent, false))
    }

    override fun onBindViewHolder(holder: ClosedTicketAdapter.ViewHolder, position: Int) {
        val ticket : Ticket = tickets.get(position)!!
        // This must be reset on every bind because recycled holders keep the listener set up in
        // init. Without it, a tap would open whichever ticket was last bound to that row.
        holder.number = ticket.number
        holder.titleTextView.text = ticket.title
        holder.numberTextView.text = ticket.number
        holder.dateTextView.text = DateUtils.toDisplayString(ticket.created, "E, dd MMM yyyy")
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var number : String = ""
        var titleTextView = view.findViewById<TextView>(R.id.titleTextView)
        var numberTextView = view.findViewById<TextView>(R.id.numberTextView)
        var dateTextView = view.findViewById<TextView>(R.id.dateTextView)

        init {
            view.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    val intent = Intent(context, TicketDetailActivity::class.java)
                    intent.putExtra("number", number)
                    context.startActivity(intent)
                }

            })
        }
    }
}
