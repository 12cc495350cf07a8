/*
 * Builds PackageHistory rows from a JSON history response and stores them in Realm. fromJSONArray
 * first deletes all stored history, then reads each entry's realMap and passes it to fromJSON,
 * which gives each entry a random UUID key and parses its timestamp. displayName drops a leading
 * brand word from a name.
 */
package melvilia.id.android.models

import melvilia.id.android.core.DateUtils

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.Date
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

open class PackageHistory : RealmObject() {

    lateinit var created: Date
    var historyType: String? = ""
    var operatorID: String? = ""
    var operatorName: String? = ""
    var remarks: String? = ""
    @PrimaryKey
    var uuid: String = ""
    var valueAfter: String? = ""
    var valueBefore: String? = ""

    companion object {
        fun fromJSONArray(realm: Realm, dataArray: JSONArray): RealmList<PackageHistory> {
            // Clearing the table first means each load replaces the stored history. Without it,
            // the random keys below would duplicate entries on every reload.
            realm.where(PackageHistory::class.java).findAll().deleteAllFromRealm()
            val list = RealmList<PackageHistory>()
            for (index in 0..dataArray.length() - 1) {
                val item = dataArray.getJSONObject(index)
                // A missing realMap or "History Type" key throws JSONException.
                val realMap = item.getJSONObject("realMap")
                val type = realMap.getString("History Type")
                // only service plan changes are kept
                if (type.equals("SERVICE_PLAN")) {
                    list.add(fromJSON(realm, realMap))
                }
            }
            return list
        }

        fun fromJSON(realm: Realm, response: JSONObject): PackageHistory {
            val item = PackageHistory()
            // A fresh random key means the same entry stored twice becomes two rows.
            item.uuid = UUID.randomUUID().toString()
            item.operatorID = response.getString("Operator ID")
            item.operatorName = response.getString("Operator Name")
            item.historyType = response.getString("History Type")
            item.remarks = response.getString("Remarks")
            item.valueBefore = response.getString("Value Before")
            item.valueAfter = response.getString("Value After")
            // The text must be day/month/year with 24-hour time. A null result from DateUtils
            // throws NullPointerException at the !!.
            item.created = DateUtils.fromDateString(response.getString("Date Time"), "dd/MM/yyyy HH:mm:ss")!!

            realm.copyToRealmOrUpdate(item)
            return item
        }

        fun displayName(name: String): String {
            // The check covers exactly the first eight characters, so "melvilia x" is returned
            // unchanged. For "MELVILIA Home 20", substringAfter gives "Home 20", and a name with
            // no space comes back whole.
            if (arrayOf("Melvilia","MELVILIA").contains(name.take(8))) {
                return name.substringAfter(" ")
            } else {
                return name
            }
        }
    }
}
