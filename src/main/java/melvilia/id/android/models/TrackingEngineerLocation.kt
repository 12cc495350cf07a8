package melvilia.id.android.models

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class TrackingEngineerLocation : RealmObject() {

    @PrimaryKey
    var from: String = ""
    var latitude: Double? = null
    var longitude: Double? = null
    var onTheWay: Boolean? = null

    companion object {
        /**
         * A topic sender arrives as "/topics/engineer_location-<order>"; the prefix is dropped, so
         * getLocation("engineer_location-<order>") finds the row. A missing coordinate is stored as
         * null; a non-numeric one throws NumberFormatException.
         */
        fun fromJSON(realm: Realm, from: String, data: Map<String, String>) {
            val location = TrackingEngineerLocation()
            location.from = from.removePrefix("/topics/")
            location.latitude = data["engineer_latitude"]?.toDouble()
            location.longitude = data["engineer_longitude"]?.toDouble()
            realm.copyToRealmOrUpdate(location)
        }

        fun getLocation(from: String): TrackingEngineerLocation? {
            return Realm.getDefaultInstance().where(TrackingEngineerLocation::class.java).equalTo("from", from).findFirst()
        }
    }
}
