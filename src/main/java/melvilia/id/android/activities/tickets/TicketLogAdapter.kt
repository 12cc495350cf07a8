/*
 * Fills a vertical timeline of ticket log rows for a RecyclerView, choosing one of three modes
 * from the ticket each time a row is bound. A closed or rescheduled ticket shows the given logs in
 * order, one per position. Any other ticket shows a fixed chain of steps from Open to Finish
 * Troubleshoot, where each row looks in the ticket's own logs for the first entry of the step
 * after the one above it. That chain carries state between binds in lastLogStatus, logIds and
 * rowStates, so a row depends on what the row above left behind. The connecting line is hidden
 * only on the last position.
 */
package melvilia.id.android.activities.tickets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.core.DateUtils
import melvilia.id.android.models.Ticket
import melvilia.id.android.models.TicketLog

import io.realm.RealmResults

import java.util.ArrayList

/**
 * The row count comes from size, not from the length of logs. In the closed and rescheduled modes
 * each position indexes logs directly, so size must not be more than logs holds. In the step
 * chain, size sets how many steps are drawn, and every position past the Finish Troubleshoot row
 * repeats that step.
 */
class TicketLogAdapter(val context: Context, val ticket: Ticket, val logs: RealmResults<TicketLog>, val size: Int): RecyclerView.Adapter<TicketLogAdapter.ViewHolder>() {
    /**
     * The step shown by the row before the one being bound, set from rowStates of that row, so
     * rows may be bound in any order.
     */
    var lastLogStatus: TicketLog.STATUS? = null
    /**
     * Numbers of logs already placed in a row. Later queries exclude them, so a status that occurs
     * more than once fills successive rows with different entries. Emptied when row 0 is bound, and
     * every other row starts from the copy saved in rowStates for the row above it, so a row drawn
     * again does not exclude its own log.
     */
    var logIds: ArrayList<String> = ArrayList()
    /**
     * The step and the shown ids left by each bound row, by position.
     */
    val rowStates = HashMap<Int, Pair<TicketLog.STATUS?, ArrayList<String>>>()

    /**
     * Holds the views of one log_item row, looked up once when the holder is created so that
     * binding only sets their content.
     */
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val dateTextView: TextView = view.findViewById(R.id.logDateTextView)
        val timeTextView: TextView = view.findViewById(R.id.logTimeTextView)
        val statusTextView: TextView = view.findViewById(R.id.logStatusTextView)
        val descriptionTextView: TextView = view.findViewById(R.id.logDescTextView)
        // The connector under a row: a solid colour marks a reached step and a dotted shape marks
        // a step with no log yet.
        val line: View = view.findViewById(R.id.view1)
        val checkedIcon: ImageView = view.findViewById(R.id.isCheckedIcon)
        val engineerButton: MelviliaButtonLayout = view.findViewById(R.id.engineerTrackingButton)
        val bodyLayout: ConstraintLayout = view.findViewById(R.id.logBodyLayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates without attaching to parent, because the RecyclerView attaches the row itself.
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.log_item,
            parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // Returns the count passed in, not a count taken from logs or from the ticket.
        return size
    }

    /**
     * The mode is picked from the ticket on every bind, so a status change shows the next time
     * rows are bound. Closed takes precedence: a closed ticket that also has a reschedule uses the
     * first branch.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (ticket.statusEnum() == Ticket.STATUS.CLOSED) {
            // The !! throws if the result holds null at this position.
            val log = logs[position]!!
            holder.dateTextView.text = DateUtils.toDisplayString(log.datetime, "dd MMM")
            holder.timeTextView.text = DateUtils.toDisplayString(log.datetime, "hh:mm")
            // status holds the ordinal of a TicketLog.STATUS constant, so it indexes values() to
            // get that step's display value; a number outside the enum's range throws.
            holder.statusTextView.text = TicketLog.STATUS.values()[log.status].value
            holder.descriptionTextView.text = log.description
            // Every row of a closed ticket gets the solid line; the last row's line is then hidden
            // after the branches.
            holder.line.background = context.resources.getDrawable(R.color.lightBlue)
        } else if (ticket.hasReschedule()) {
            val log = logs[position]!!
            // The last row's line is hidden here and again after the branches; apart from that,
            // both sub-branches set the same texts.
            if (position == (size - 1)) {
                holder.dateTextView.text = DateUtils.toDisplayString(log.datetime, "dd MMM")
                holder.timeTextView.text = DateUtils.toDisplayString(log.datetime, "hh:mm")
                holder.statusTextView.text = TicketLog.STATUS.values()[log.status].value
                holder.descriptionTextView.text = log.description
                holder.line.visibility = View.GONE
            } else {
                holder.dateTextView.text = DateUtils.toDisplayString(log.datetime, "dd MMM")
                holder.timeTextView.text = DateUtils.toDisplayString(log.datetime, "hh:mm")
                holder.statusTextView.text = TicketLog.STATUS.values()[log.status].value
                holder.descriptionTextView.text = log.description
                holder.line.background = context.resources.getDrawable(R.color.lightBlue)
            }
        } else {
            // Row 0 starts the chain afresh by resetting the shared fields, so drawing row 0 again
            // restarts the chain from Open.
            if (position == 0) {
                logIds.clear()
                lastLogStatus = TicketLog.STATUS.OPEN
                // logIds was just cleared, so nothing is excluded; this takes the first Open log
                // of the ticket, or null if there is none or the ticket has no logs list.
                val log = ticket.logs?.where()?.equalTo("status", TicketLog.STATUS.OPEN.ordinal)?.findFirst()
                if (log != null) {
                    logIds.add(log.number)
                    if (log.status == TicketLog.STATUS.OPEN.ordinal) {
                        holder.dateTextView.text = DateUtils.toDisplayString(log.datetime, "dd MMM")
                        holder.timeTextView.text = DateUtils.toDisplayString(log.datetime, "hh:mm")
                        holder.statusTextView.text = TicketLog.STATUS.values()[log.status].value
                        holder.descriptionTextView.text = log.description
                        holder.line.background = context.resources.getDrawable(R.color.lightBlue)
                        holder.checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                    }
                } else {
                    // With no Open log the step is still drawn as pending, with dashes, an
                    // unchecked circle and a dotted line. lastLogStatus stays OPEN, so row 1 goes
                    // on to In Progress.
                    holder.dateTextView.text = "-"
                    holder.timeTextView.text = "-"
                    holder.statusTextView.text = "Open"
                    holder.descriptionTextView.text = "Tiket sudah dibuat Customer, menunggu respon CS"
                    holder.line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                    holder.checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)
                }
            } else {
                // Restores the state saved by the row above, so the lookup does not depend on
                // which row was bound last; if the row above has no saved state, the fields keep
                // whatever the last bind left. Copying the list keeps this row's additions out of
                // the saved entry.
                rowStates[position - 1]?.let {
                    lastLogStatus = it.first
                    logIds = ArrayList(it.second)
                }
                // Each row shows the step that follows the step of the row before it
                when (lastLogStatus) {
                    TicketLog.STATUS.OPEN -> {
                        // Finds the first In Progress log not already shown by an earlier row;
                        // not() applied to `in` on number drops every entry listed in logIds.
                        val log = ticket.logs?.where()?.equalTo("status", TicketLog.STATUS.IN_PROGRESS.ordinal)?.not()?.`in`("number",
                            logIds.toTypedArray()
                        )?.findFirst()
                        if (log != null) {
                            // Recording the number before the state is saved lets later rows skip
                            // this entry.
                            logIds.add(log.number)
                            holder.dateTextView.text = DateUtils.toDisplayString(log.datetime, "dd MMM")
                            holder.timeTextView.text = DateUtils.toDisplayString(log.datetime, "hh:mm")
                            holder.statusTextView.text = TicketLog.STATUS.values()[log.status].value
                            holder.descriptionTextView.text = log.description
                            holder.line.background = context.resources.getDrawable(R.color.lightBlue)
                            holder.checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                        } else {
                            holder.dateTextView.text = "-"
                            holder.timeTextView.text = "-"
                            holder.statusTextView.text = "In Progress"
                            holder.descriptionTextView.text = "Ticket sedang dikerjakan CS"
                            holder.line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                            holder.checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)
                        }
                        // The step advances whether or not a log was found, so a missing step
                        // leaves a pending row and the chain still moves on.
                        lastLogStatus = TicketLog.STATUS.IN_PROGRESS
                    }
                    // Example: with only Open #1 and In Progress #2, row 0 shows #1 and saves
                    // (OPEN, [1]), and row 1 shows #2 and saves (IN_PROGRESS, [1, 2]). Row 2 lands
                    // here, finds no Scheduled for Visit log, draws a pending row and saves
                    // (SCHEDULED_FOR_VISIT, [1, 2]).
                    TicketLog.STATUS.IN_PROGRESS -> {
                        val log = ticket.logs?.where()?.equalTo("status", TicketLog.STATUS.SCHEDULED_FOR_VISIT.ordinal)?.not()?.`in`("number",
                            logIds.toTypedArray()
                        )?.findFirst()
                        if (log != null) {
                            logIds.add(log.number)
                            holder.dateTextView.text = DateUtils.toDisplayString(log.datetime, "dd MMM")
                            holder.timeTextView.text = DateUtils.toDisplayString(log.datetime, "hh:mm")
                            holder.statusTextView.text = TicketLog.STATUS.values()[log.status].value
                            holder.descriptionTextView.text = log.description
                            holder.line.background = context.resources.getDrawable(R.color.lightBlue)
                            holder.checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                        } else {
                            holder.checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)
                            holder.dateTextView.text = "-"
                            holder.timeTextView.text = "-"
                            holder.statusTextView.text = "Scheduled for Visit"
                            holder.descriptionTextView.text = "Tiket sudah dibayar dan menunggu instalasi"
                            holder.line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                        }
                        lastLogStatus = TicketLog.STATUS.SCHEDULED_FOR_VISIT
                    }
                    TicketLog.STATUS.SCHEDULED_FOR_VISIT -> {
                        // Same lookup as the branches above, for Go to Customer Site, the step
                        // after Scheduled for Visit.
                        val log = ticket.logs?.where()?.equalTo("status", TicketLog.STATUS.GO_TO_CUSTOMER_SITE.ordinal)?.not()?.`in`("number",
                            logIds.toTypedArray()
                        )?.findFirst()
                        if (log != null) {
                            logIds.add(log.number)
                            holder.dateTextView.text = DateUtils.toDisplayString(log.datetime, "dd MMM")
                            holder.timeTextView.text = DateUtils.toDisplayString(log.datetime, "hh:mm")
                            holder.statusTextView.text = TicketLog.STATUS.values()[log.status].value
                            holder.descriptionTextView.text = log.description
                            holder.line.background = context.resources.getDrawable(R.color.lightBlue)
                            holder.checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                        } else {
                            holder.checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)
                            holder.dateTextView.text = "-"
                            holder.timeTextView.text = "-"
                            holder.statusTextView.text = "Go to Customer Site"
                            holder.descriptionTextView.text = "Netvista menuju tempat Customer"
                            holder.line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                        }
                        lastLogStatus = TicketLog.STATUS.GO_TO_CUSTOMER_SITE
                    }
                    TicketLog.STATUS.GO_TO_CUSTOMER_SITE -> {
                        // Same lookup, for Start Troubleshoot, the step after Go to Customer Site.
                        val log = ticket.logs?.where()?.equalTo("status", TicketLog.STATUS.START_TROUBLESHOOT.ordinal)?.not()?.`in`("number",
                            logIds.toTypedArray()
                        )?.findFirst()
                        if (log != null) {
                            logIds.add(log.number)
                            holder.dateTextView.text = DateUtils.toDisplayString(log.datetime, "dd MMM")
                            holder.timeTextView.text = DateUtils.toDisplayString(log.datetime, "hh:mm")
                            holder.statusTextView.text = TicketLog.STATUS.values()[log.status].value
                            holder.descriptionTextView.text = log.description
                            holder.line.background = context.resources.getDrawable(R.color.lightBlue)
                            holder.checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                        } else {
                            holder.checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)
                            holder.dateTextView.text = "-"
                            holder.timeTextView.text = "-"
                            holder.statusTextView.text = "Start Troubleshoot"
                            holder.descriptionTextView.text = "Engineer Netvista memulai troubleshoot"
                            holder.line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                        }
                        lastLogStatus = TicketLog.STATUS.START_TROUBLESHOOT
                    }
                    else -> {
                        val log = ticket.logs?.where()?.equalTo("status", TicketLog.STATUS.FINISH_TROUBLESHOOT.ordinal)?.not()?.`in`("number",
                            logIds.toTypedArray()
                        )?.findFirst()
                        if (log != null) {
                            logIds.add(log.number)
                            holder.dateTextView.text = DateUtils.toDisplayString(log.datetime, "dd MMM")
                            holder.timeTextView.text = DateUtils.toDisplayString(log.datetime, "hh:mm")
                            holder.statusTextView.text = TicketLog.STATUS.values()[log.status].value
                            holder.descriptionTextView.text = log.description
                            holder.line.background = context.resources.getDrawable(R.color.lightBlue)
                            holder.checkedIcon.background = context.resources.getDrawable(R.drawable.ic_paid)
                        } else {
                            holder.checkedIcon.background = context.resources.getDrawable(R.drawable.unchecked_circle)
                            holder.dateTextView.text = "-"
                            holder.timeTextView.text = "-"
                            holder.statusTextView.text = "Finish Troubleshoot"
                            holder.descriptionTextView.text = "Engineer Netvista selesai troubleshoot"
                            holder.line.background = context.resources.getDrawable(R.drawable.dotted_shape)
                        }
                        // Setting FINISH_TROUBLESHOOT sends the next row back into this same
                        // branch.
                        lastLogStatus = TicketLog.STATUS.FINISH_TROUBLESHOOT
                    }
                }
            }
            // Saved only in step-chain mode. The copy keeps the saved list unchanged when a later
            // row adds to logIds.
            rowStates[position] = Pair(lastLogStatus, ArrayList(logIds))
        }

        // Applies in every mode. Setting VISIBLE is needed because a reused holder may still have
        // its line hidden from when it drew the last row.
        if (position == (size - 1)) {
            holder.line.visibility = View.GONE
        } else {
            holder.line.visibility = View.VISIBLE
        }
    }
}
