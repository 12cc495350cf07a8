/*
 * Lists step-one tickets by title and opens TicketStepTwoActivity with the tapped ticket's title,
 * productID and problemID as extras. It reads the list it was given and keeps no copy, so the
 * owning activity changes rows by mutating that list and calling notifyDataSetChanged.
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
import melvilia.id.android.models.TicketStepOne

class TicketStepOneAdapter(val context: Context, val tickets: ArrayList<TicketStepOne>): RecyclerView.Adapter<TicketStepOneAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so layout params resolve.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ticket, parent, false))
    }

    override fun getItemCount(): Int {
        return tickets.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ticket = tickets[position]
        // The listener is set once per holder, so it reads the ticket stored here at click time
        // and follows the holder as it is recycled across positions.
        holder.ticket = ticket
        holder.title.text = ticket.title
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        lateinit var ticket: TicketStepOne

        var title = view.findViewById<TextView>(R.id.title)

        init {
            // Each extra comes from the bound ticket, and these three keys are what the step-two
            // screen receives.
            view.setOnClickListener {
                val intent = Intent(context, TicketStepTwoActivity::class.java)
                intent.putExtra("title", ticket.title)
                intent.putExtra("productID", ticket.productID)
                intent.putExtra("problemID", ticket.problemID)
                context.startActivity(intent)
            }
        }
    }
}
