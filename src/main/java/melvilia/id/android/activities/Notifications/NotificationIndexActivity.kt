/*
 * Lists all stored notifications in a RecyclerView and switches between an empty-state placeholder
 * and the list. onCreate loads the live RealmResults once and hands the same collection to
 * NotificationAdapter, so the adapter and the activity read one shared result set. While the
 * screen is in the foreground, a Realm change listener refreshes the adapter and the placeholder
 * state. onResume attaches that listener and onPause removes it, so the two must stay paired.
 */
package melvilia.id.android.activities.Notifications

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import melvilia.id.android.R
import melvilia.id.android.adapters.NotificationAdapter
import melvilia.id.android.core.Session
import melvilia.id.android.core.hide
import melvilia.id.android.core.show
import melvilia.id.android.models.Notification
import melvilia.id.android.models.ServiceInstance

import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_notification_index.*

class NotificationIndexActivity : AppCompatActivity() {
    lateinit var notifications: RealmResults<Notification>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_index)
        notifications = Notification.all()
        recyclerView.isFocusable = false
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = NotificationAdapter(this, notifications)

        setupUI()
    }

    fun setupUI() {
        // Exactly one of the two layouts is visible: an empty result shows the placeholder, and
        // one or more records show the list.
        if (notifications.isEmpty()) {
            placeholderLayout.show()
            haveDataLayout.hide()
        } else {
            placeholderLayout.hide()
            haveDataLayout.show()
        }
        // The placeholder text differs by one word depending on whether the session user type is
        // HOME.
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.HOME) {
            placeholderdescriptionTextView.text = "Nantikan info terkait promosi terbaru, serta\nnotifikasi tagihan dan order Kamu di sini"
        } else {
            placeholderdescriptionTextView.text = "Nantikan info terkait promosi terbaru, serta\nnotifikasi tagihan dan order Anda di sini"
        }
    }

    override fun onResume() {
        super.onResume()
        // Fires whenever the stored notifications change, for example after a delete on the
        // details screen. The null check skips the refresh when the view lookup yields no
        // RecyclerView.
        notifications.addChangeListener { elements, changeSet ->
            if (recyclerView != null) {
                recyclerView.adapter!!.notifyDataSetChanged()
                setupUI()
            }
        }

        // Also refreshes once directly, since changes made while paused had no listener attached
        // to report them.
        recyclerView.adapter!!.notifyDataSetChanged()
        setupUI()
    }

    override fun onPause() {
        super.onPause()
        // Removes every listener on the results, so each onResume starts over with exactly one
        // attached.
        notifications.removeAllChangeListeners()
    }

    fun closeIconOnClick(view: View) {
        finish()
    }
}
