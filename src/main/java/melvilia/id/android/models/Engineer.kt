/*
 * Stores one engineer's location, customer address and work-order times as a Realm row keyed by
 * the from string. fromJSON parses a server JSON object and save takes a flat string map. Both
 * build an unmanaged object and upsert it, so a row with the same key is replaced, and callers
 * need an open write transaction. byOrderID reads a row back by order id, and getImageBitmap turns
 * the stored Base64 image into a bitmap.
 */
package melvilia.id.android.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import melvilia.id.android.core.DateUtils

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date

import org.json.JSONObject

open class Engineer : RealmObject {
    @PrimaryKey
    lateinit var from: String
    var code: String? = null
    var name: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var address: String? = null
    var addressLatitude: Double? = null
    var addressLongitude: Double? = null
    var woStartTime: Date? = null
    var woEndTime: Date? = null
    var woStatus: String? = null
    var orderId: String? = null
    var image: String? = null

    /**
     * Coordinates start at 0.0, so fromJSON leaves 0.0 where the JSON value is null. save can
     * store null instead, because it assigns the parsed map value directly.
     */
    constructor() {
        this.code = ""
        this.name = ""
        this.latitude = 0.0
        this.longitude = 0.0
        this.address = ""
        this.addressLatitude = 0.0
        this.addressLongitude = 0.0
        this.woStatus = ""
        this.orderId = ""
        this.image = ""
    }

    fun getImageBitmap(): Bitmap? {
        // Base64.decode throws IllegalArgumentException if image holds text that is not valid
        // Base64.
        val decodedString = Base64.decode(this.image, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
    }


    companion object {
        fun fromJSON(realm: Realm, data: JSONObject) {
            val engineer = Engineer()
            engineer.code = data.getString("order_id")
            // The key comes from the order id: order "A1" gives "/from/engineer_detail-A1", so
            // fetching the same order again overwrites its row.
            engineer.from = "/from/engineer_detail-${data.getString("order_id")}"
            engineer.name = data.getString("engineer_name")
            if (!data.isNull("engineer_latitude")) {
                engineer.latitude = data.getDouble("engineer_latitude")
            }
            if (!data.isNull("engineer_longitude")) {
                engineer.longitude = data.getDouble("engineer_longitude")
            }
            // Customer coordinates may arrive as the literal text "null"
            if (data.getString("cust_latitude") != "null") engineer.addressLatitude = data.getDouble("cust_latitude")
            if (data.getString("cust_longitude") != "null") engineer.addressLongitude = data.getDouble("cust_longitude")
            engineer.address = data.getString("address")
            // Both times must follow this day, short month name, year and time pattern; what a
            // mismatching string yields rests on DateUtils.
            engineer.woStartTime = DateUtils.fromDateString(data.getString("wo_start_time") ?: throw NullPointerException(), "dd-MMM-yyyy HH:mm:ss")
            engineer.woEndTime = DateUtils.fromDateString(data.getString("wo_end_time") ?: throw NullPointerException(), "dd-MMM-yyyy HH:mm:ss")
            engineer.woStatus = data.getString("wo_status")
            engineer.orderId = data.getString("order_id")
            // Without an image the field stays "", for which getImageBitmap gives no bitmap.
            if (!data.isNull("engineer_image")) engineer.image = data.getString("engineer_image")
            realm.copyToRealmOrUpdate(engineer)
        }

        fun save(realm: Realm, from: String, data: Map<String, String>) {
            val engineer = Engineer()
            engineer.from = from
            engineer.name = data["engineer_name"]
            engineer.latitude = data["engineer_latitude"]?.toDouble()
            engineer.longitude = data["engineer_longitude"]?.toDouble()
            engineer.address = data["address"]
            engineer.addressLatitude = data["cust_latitude"]?.toDouble()
            engineer.addressLongitude = data["cust_longitude"]?.toDouble()
            // Unlike the other keys, a missing start or end time throws, so the map must carry
            // both.
            engineer.woStartTime = DateUtils.fromDateString(data["wo_start_time"] ?: throw NullPointerException(), "dd-MMM-yyyy HH:mm:ss")
            engineer.woEndTime = DateUtils.fromDateString(data["wo_end_time"] ?: throw NullPointerException(), "dd-MMM-yyyy HH:mm:ss")
            engineer.woStatus = data["wo_status"]
            engineer.orderId = data["order_id"]
            realm.copyToRealmOrUpdate(engineer)
        }

        fun byOrderID(orderID: String): Engineer? {
            return Realm.getDefaultInstance().where(Engineer::class.java).equalTo("orderId", orderID).findFirst()
        }
    }
}
