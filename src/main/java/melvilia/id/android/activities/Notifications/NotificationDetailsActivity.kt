/*
 * Shows one stored notification and lets the user delete it. onCreate looks the record up by the
 * "uuid" intent extra, marks it read and fills the title, date and body views. The delete handler
 * removes that same record inside a Realm transaction and then closes the screen, while the back
 * handler only closes it.
 */
package melvilia.id.android.activities.Notifications

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.core.DateUtils
import melvilia.id.android.models.Notification

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_notification_details.*

class NotificationDetailsActivity : AppCompatActivity() {
    lateinit var notification: Notification

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_details)

        val uuid: String = intent.getStringExtra("uuid")
        // byId must return a record for the given extra; the !! throws when it returns null, so
        // this screen needs a matching uuid on launch.
        notification = Notification.byId(uuid)!!

        notification.markAsRead()

        titleTextView.text = notification.title
        dateTextView.text = DateUtils.toDisplayString(notification.created, "dd MMM yyyy")
        descriptionTextView.text = notification.body
    }

    fun backIconOnClick(view: View) {
        finish()
    }

    fun deleteIconOnClick(view: View) {
        // Realm allows deleteFromRealm only inside a write transaction, and finish runs only after
        // that transaction returns.
        Realm.getDefaultInstance().executeTransaction {
            notification.deleteFromRealm()
        }
        
        finish()
    }
}
