/*
 * Shows a list of notifications from a Realm result set in a RecyclerView and opens a details
 * screen when one is tapped. Each row is inflated once per holder, then filled by onBindViewHolder
 * from the item at its position, which also records that item's uuid on the holder. The holder's
 * click listener is fixed at creation and reads that uuid at tap time. It passes the uuid to
 * NotificationDetailsActivity as the "uuid" extra, so a tap carries whichever item was bound last.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.activities.Notifications.NotificationDetailsActivity
import melvilia.id.android.core.DateUtils
import melvilia.id.android.models.Notification

import io.realm.RealmResults

class NotificationAdapter(val context: Context, val notifications: RealmResults<Notification>)
    : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context.let {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.notification_item, parent, false)

            return ViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The non-null assertion throws if the result set returns null at this position.
        val notification = notifications[position]!!

        holder.uuid = notification.uuid
        holder.titleTextView.text = notification.title
        holder.subtitleTextView.text = notification.body
        holder.createdTextView.text = DateUtils.toDisplayString(notification.created, "dd MMM yy")

        // Read state picks the background icon on every bind, so a recycled holder never keeps the
        // previous item's icon.
        if (notification.isRead) {
            holder.statusIcon.setBackgroundResource(R.drawable.ic_notif_read)
        } else {
            holder.statusIcon.setBackgroundResource(R.drawable.ic_notif_unread)
        }
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var uuid = ""
        var titleTextView: TextView = view.findViewById(R.id.nameTextView)
        var subtitleTextView: TextView = view.findViewById(R.id.subtitleTextView)
        var createdTextView: TextView = view.findViewById(R.id.createdTextView)
        var statusIcon: ImageView = view.findViewById(R.id.iconStatus)

        init {
            view.setOnClickListener {
                context.run {
                    val intent = Intent(context, NotificationDetailsActivity::class.java)
                    intent.putExtra("uuid", uuid)

                    startActivity(intent)
                }
            }
        }
    }
}
