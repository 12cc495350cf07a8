/*
 * Pages through open tickets in a ViewPager by inflating one item_open_ticket card per position.
 * Each card shows the title, number, status label and creation date, and has a detail button that
 * opens TicketDetailActivity with the ticket's number. instantiateItem adds each page to the
 * container and returns the view itself as the page key, and destroyItem removes that same view.
 */
package melvilia.id.android.activities.tickets

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import melvilia.id.android.R
import melvilia.id.android.core.DateUtils
import melvilia.id.android.models.Ticket

import io.realm.RealmResults

import kotlinx.android.synthetic.main.item_open_ticket.view.*

class OpenTicketAdapter(val context: Context, val tickets : RealmResults<Ticket>) : PagerAdapter() {
    override fun getCount(): Int {
        return tickets.size
    }

    override fun isViewFromObject(v: View, obj: Any): Boolean {
        // The key returned by instantiateItem is the page view, so an identity comparison matches
        // them; the cast expects the card's root layout to be a RelativeLayout.
        return v === obj as RelativeLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_open_ticket, container, false)
        val ticket: Ticket = tickets.get(position)!!
        view.titleTextView.text = ticket.title
        view.numberTextView.text = ticket.number
        // ticket.status is used as an index into STATUS.values(), so it must lie between zero and
        // the number of statuses minus one.
        view.statusTextView.text = Ticket.STATUS.values().get(ticket.status).value
        view.dateTextView.text = DateUtils.toDisplayString(ticket.created)

        view.buttonDetail.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v : View?){
                val intent = Intent(context, TicketDetailActivity::class.java)
                intent.putExtra("number", ticket.number)
                context.startActivity(intent)
            }
        })

        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (container as ViewPager).removeView(obj as RelativeLayout)
    }
}
