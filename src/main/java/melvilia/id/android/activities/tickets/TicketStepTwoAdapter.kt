/*
 * Binds each TicketStepTwo to an item_ticket row that shows its title, and passes taps back
 * through the onClick callback. The adapter reads the caller's list directly, so its item count
 * and rows follow whatever the owner puts in that list.
 */
package melvilia.id.android.activities.tickets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.models.TicketStepTwo

class TicketStepTwoAdapter (val context: Context, val tickets: ArrayList<TicketStepTwo>, val onClick: (TicketStepTwo) -> Unit) : RecyclerView.Adapter<TicketStepTwoAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * This holds the item last bound to the holder. The click listener, set once when the
         * holder is created, then passes the current item even after the row is recycled.
         */
        lateinit var ticket: TicketStepTwo
        var title : TextView

        init {
            title = view.findViewById(R.id.title)
            view.setOnClickListener {
                onClick(ticket)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ticket, parent, false))
    }

    override fun getItemCount(): Int {
        return tickets.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ticket = tickets[position]
        // This must be set here before any tap, since ticket is lateinit.
        holder.ticket = ticket
        holder.title.text = ticket.title
    }
}
