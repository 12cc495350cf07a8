/*
 * Keeps in-app notifications in Realm. save inserts one with a fresh random uuid and the current
 * time, the query helpers read rows from the default instance, and markAsRead sets the read flag
 * on one row. Both write paths open their own transaction, so the caller does not need one.
 */
package melvilia.id.android.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class Notification : RealmObject() {

    @PrimaryKey
    var uuid: String = ""
    var title: String? = ""
    var body: String? = ""
    var created: Date? = null
    var isRead: Boolean = false

    companion object {

        /**
         * The uuid is new on each call, so every call adds a row rather than replacing one; isRead
         * stays false until markAsRead.
         */
        fun save(title: String, body: String) {
            Realm.getDefaultInstance().executeTransaction(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    val notification = Notification()
                    notification.uuid = UUID.randomUUID().toString()
                    notification.title = title
                    notification.body = body
                    notification.created = Date()
                    realm.copyToRealmOrUpdate(notification)
                }
            })
        }

        fun all(): RealmResults<Notification> {
            return Realm.getDefaultInstance().where(Notification::class.java).findAll()
        }

        /**
         * The results are live, so a notification drops out of this list once markAsRead sets its
         * flag.
         */
        fun getUnread(): RealmResults<Notification> {
            return Realm.getDefaultInstance().where(Notification::class.java).equalTo("isRead", false).findAll()
        }

        fun byId(uuid: String): Notification? {
            return Realm.getDefaultInstance().where(Notification::class.java).equalTo("uuid", uuid).findFirst()
        }

    }

    /**
     * The flag is set inside the transaction because Realm only accepts changes to a managed
     * object during a write.
     */
    fun markAsRead() {
        Realm.getDefaultInstance().executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                isRead = true
                realm.copyToRealmOrUpdate(this@Notification)
            }
        })
    }
}
