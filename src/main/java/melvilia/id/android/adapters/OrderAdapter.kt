/*
 * Lists orders from a Realm result set as bill rows and opens OrderDetailsActivity for the tapped
 * one. onBindViewHolder fills each row from the order at its position: service name, formatted
 * amount, date, a type label, and a status line with an icon. The colors and icons depend on
 * Session.getUserType, which picks one icon set for METRONET users and an orange set otherwise.
 * The order number is stored on the holder during binding and read by the click listener at tap
 * time.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.activities.orders.OrderDetailsActivity
import melvilia.id.android.core.DateUtils
import melvilia.id.android.core.Session
import melvilia.id.android.core.Utils
import melvilia.id.android.models.Order
import melvilia.id.android.models.ServiceInstance

import com.facebook.drawee.view.SimpleDraweeView

import io.realm.RealmResults

class OrderAdapter(val context: Context, val orders: RealmResults<Order>)
    : RecyclerView.Adapter<OrderAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context.let {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_bill, parent, false)

            return ViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return orders.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = orders[position]!!

        // The order number is what the click listener later sends as the "orderNumber" extra.
        holder.id = order.number
        holder.packageNameTextView.text = order.serviceName
        holder.amountTextView.text = "Rp ${Utils.addThousandSeparator(order.totalAmount)}"
        holder.dateTextView.text = DateUtils.toDisplayString(order.date, "dd MMM yyyy")

        // The type label color is set on every bind from the session's user type, so recycled rows
        // never keep a stale color.
        if (Session.getUserType(context) == ServiceInstance.lineBusinessType.METRONET) {
            holder.typeTextView.setTextColor(context.resources.getColor(R.color.colorPrimary))
        } else {
            holder.typeTextView.setTextColor(context.resources.getColor(R.color.orange))
        }

        holder.typeTextView.text = order.getTypeDisplay()

        // Status is stored as an Int and matched against enum ordinals, so reordering the
        // Order.Status constants would change which branch every stored order takes.
        val status = order.status
        if (status == Order.Status.PAID.ordinal) {
            holder.statusTextView.text = "Status: Paid"
            if (Session.getUserType(context) == ServiceInstance.lineBusinessType.METRONET) {
                holder.iconStatus.setImageResource(R.drawable.ic_bill_paid)
            } else {
                holder.iconStatus.setImageResource(R.drawable.ic_status_paid_oren)
            }
        } else if (status == Order.Status.OPEN.ordinal) {
            // With no due date the open status shows no deadline. Otherwise the due date is
            // formatted with DateUtils's default pattern and appended in parentheses.
            if (order.dueDate == null) {
                holder.statusTextView.text = "Status: Open"
            } else {
                holder.statusTextView.text = "Status: Open (Batas Pembayaran ${DateUtils.toDisplayString(order.dueDate)})"
            }
            if (Session.getUserType(context) == ServiceInstance.lineBusinessType.METRONET) {
                holder.iconStatus.setImageResource(R.drawable.ic_bill_due)
            } else {
                holder.iconStatus.setImageResource(R.drawable.ic_status_due_oren)
            }
        } else if (status == Order.Status.CLOSED.ordinal) {
            holder.statusTextView.text = "Status: Closed"
            if (Session.getUserType(context) == ServiceInstance.lineBusinessType.METRONET) {
                holder.iconStatus.setImageResource(R.drawable.ic_status_closed)
            } else {
                holder.iconStatus.setImageResource(R.drawable.ic_status_closed_oren)
            }
        } else {
            // Any status other than paid, open or closed is looked up by index in Order.Status,
            // and its value text is shown with the in-progress icon.
            holder.statusTextView.text = "Status: ${Order.Status.values()[order.status].value}"
            if (Session.getUserType(context) == ServiceInstance.lineBusinessType.METRONET) {
                holder.iconStatus.setImageResource(R.drawable.ic_status_in_progress)
            } else {
                holder.iconStatus.setImageResource(R.drawable.ic_status_in_progress_oren)
            }
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var id = ""
        var packageNameTextView: TextView = view.findViewById(R.id.packageNameTextView)
        val dateTextView: TextView = view.findViewById(R.id.dateTextView)
        val amountTextView: TextView = view.findViewById(R.id.amountTextView)
        val iconStatus: SimpleDraweeView = view.findViewById(R.id.billIcon)
        val typeTextView: TextView = view.findViewById(R.id.typeTextView)
        val statusTextView: TextView = view.findViewById(R.id.statusTextView)

        init {
            // The listener is attached once per holder and reads id when tapped, so it always
            // opens the order most recently bound to this row.
            view.setOnClickListener {
                context.run {
                    val orderIntent = Intent(context, OrderDetailsActivity::class.java)

                    orderIntent.putExtra("orderNumber", id)
                    startActivity(orderIntent)
                }
            }
        }
    }
}
