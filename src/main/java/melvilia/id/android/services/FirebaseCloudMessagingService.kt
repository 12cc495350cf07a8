/*
 * Receives Firebase Cloud Messaging callbacks: it stores each refreshed token in Preferences and
 * routes incoming messages by their sender. Messages whose sender contains "engineer_location"
 * carry a data map, which is written into the default Realm through
 * TrackingEngineerLocation.fromJSON inside a transaction. Every other message is handled as a
 * notification: its title and body are saved through Notification.save and then posted as a
 * high-priority system notification on the "Melvilia" channel.
 */
package melvilia.id.android.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import melvilia.id.android.R
import melvilia.id.android.core.Preferences
import melvilia.id.android.models.Notification
import melvilia.id.android.models.TrackingEngineerLocation

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import io.realm.Realm

import java.util.Date

class FirebaseCloudMessagingService : FirebaseMessagingService() {

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        // The token is kept under the "fcmToken" key, replacing any earlier value each time
        // Firebase issues a new one.
        Preferences(this).set("fcmToken", newToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        when {
            // The sender is matched by substring, and a null sender throws here before any branch
            // runs.
            remoteMessage.from!!.contains("engineer_location") -> {
                val data = remoteMessage.data
                if (data != null) {
                    val defaultInstance = Realm.getDefaultInstance()
                    defaultInstance.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            // The sender string is passed to fromJSON along with the data map.
                            TrackingEngineerLocation.fromJSON(defaultInstance, remoteMessage.from!!, data)
                        }
                    })
                }
            }
            else -> {
                // Both body and title must be present, or the !! throws before anything is saved
                // or shown.
                val body = remoteMessage.notification!!.body!!
                val title = remoteMessage.notification!!.title!!
                Notification.save(title, body)
                val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                // The title is also used as the collapsed content text, so the body is visible
                // only in the expanded big-text style.
                val notificationBuilder = NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.melvilia)
                    .setContentTitle(title)
                    .setColor(0xf8254a)
                    .setContentText(title).setSound(defaultSoundUri).setStyle(NotificationCompat.BigTextStyle().bigText(body)).setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setChannelId("Melvilia")

                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager// Set Notification Channel for Android O
                // Channel "Melvilia" must match setChannelId above; on Android O and later a
                // notification posted to a channel that does not exist is not shown. Re-creating
                // an existing channel is a no-op.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.createNotificationChannel(NotificationChannel("Melvilia", "Melvilia", NotificationManager.IMPORTANCE_DEFAULT)) }

                // The id comes from the low 32 bits of the current time in milliseconds, so
                // messages arriving at different milliseconds get different ids and do not replace
                // each other.
                notificationManager.notify(Date().time.toInt(), notificationBuilder.build())
            }
        }
    }
}
