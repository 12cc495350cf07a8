/*
 * Maps calling-code records from JSON to Realm rows keyed by calling code, and reads one row back.
 * fromJSONArray builds each row through fromJSON and then upserts the whole list, so it needs an
 * open write transaction on the given realm.
 */
package melvilia.id.android.models

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import org.json.JSONArray
import org.json.JSONObject

open class CountryCode : RealmObject {
    @PrimaryKey
    var callingCode: String = ""
    var country: String = ""

    constructor() {
        this.callingCode = ""
        this.country = ""
    }


    companion object {
        fun fromJSONArray(realm: Realm, responses: JSONArray): RealmList<CountryCode> {
            val data = RealmList<CountryCode>()
            // This is the last index, so an empty array gives the empty range 0..-1 and nothing is
            // built or stored.
            val count = responses.length() - 1
            (0..count).map { responses.getJSONObject(it) }.mapTo(data) { fromJSON(it) }
            realm.copyToRealmOrUpdate(data)
            return data
        }

        fun fromJSON(response: JSONObject): CountryCode {
            val data = CountryCode()
            data.callingCode = response.getString("callingcode")
            data.country = response.getString("country")
            return data
        }

        fun byId(code: String): CountryCode {
            return Realm.getDefaultInstance().where(CountryCode::class.java).equalTo("callingCode", code).findFirst() ?: throw NullPointerException()
        }
    }
}
