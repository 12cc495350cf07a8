/*
 * Keeps Realm's Banner records in step with the server's banner list and serves the ones to
 * display. fromJSONArray marks every stored banner inactive, upserts each response item through
 * fromJSON as active, then deletes whatever stayed inactive, so after a sync only banners in the
 * latest response remain. getActiveBanners filters by today's date window and orders by position,
 * and isShowButton uses the numeric action type to decide whether a banner offers an action
 * button. Writes go through copyToRealmOrUpdate, so the sync needs an open write transaction.
 */
package melvilia.id.android.models

import melvilia.id.android.core.DateUtils

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.PrimaryKey

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

open class Banner : RealmObject() {
    @PrimaryKey
    var id : Int = 0
    lateinit var title : String
    var description : String?
    var shortDescription : String?

    var isActive : Boolean = false
    var position : Int = 0
    var imageURL: String?
    lateinit var startDate : Date
    lateinit var endDate : Date

    var actionType : Int = 0
    var actionTarget : String?

    init {
        imageURL = ""
        actionTarget = ""
        description = ""
        shortDescription = ""
    }

    /**
     * Only ordinal positions matter, because actionType is compared against ordinals: NULL is 0,
     * MULTIPLE_RENEWAL 2, ADDON 3 and CHANGE_PACKAGE 4. Reordering the constants changes which
     * stored values match.
     */
    enum class ActionType(value: String) {
        NULL("null"),
        WEBLINK("Weblink"),
        MULTIPLE_RENEWAL("Multiple Renewal"),
        ADDON("Add-ons"),
        CHANGE_PACKAGE("Change Package"),
        REWARD("Reward"),
        NEWS("News")
    }

    companion object {

        fun fromJSONArray(realm: Realm, responses : JSONArray) : RealmList<Banner> {

            // Deactivate all stored banners; those not in the response stay inactive and are deleted below
            realm.where(Banner::class.java).findAll().setBoolean("isActive", false)

            val items = RealmList<Banner>()
            val last = responses.length() - 1

            (0..last).forEach { i ->
                val item = Banner.fromJSON(realm, responses.getJSONObject(i))
                items.add(item)
            }

            realm.where(Banner::class.java).equalTo("isActive", false).findAll().deleteAllFromRealm()

            return items
        }

        fun fromJSON(realm: Realm, response: JSONObject) : Banner {
            val banner = Banner()

            banner.id = response.getInt("id")
            banner.title = response.getString("title")
            banner.description = response.getString("description")
            banner.shortDescription = response.getString("short_description")
            banner.isActive = true

            banner.position = response.getInt("position")
            if (!response.isNull("image")) {
                banner.imageURL = response.getString("image")
            }
            // Both dates are forced non-null, so a date string for which DateUtils.fromDateString
            // returns null makes this throw; the end date also goes through toMidnightDate before
            // it is stored.
            banner.startDate = DateUtils.fromDateString(response.getString("start_date"))!!
            banner.endDate = DateUtils.toMidnightDate(DateUtils.fromDateString(response.getString("end_date"))!!)

            if (!response.isNull("action_type")) {
                banner.actionType = response.getInt("action_type")
            }
            if (!response.isNull("action_targets")) {
                val action_targets = response.getJSONArray("action_targets")

                var actionTarget = ""
                // Joins the targets with commas and no trailing separator, e.g. ["7","9"] becomes
                // "7,9"; an empty array leaves an empty string.
                val last = action_targets.length()
                (0..last - 1).forEach { i ->
                    val target = action_targets.getString(i)
                    if (i != action_targets.length() - 1)
                        actionTarget += "$target,"
                    else
                        actionTarget += target
                }
                banner.actionTarget = actionTarget
            }

            realm.copyToRealmOrUpdate(banner)
            return banner
        }

        /**
         * Returns banners that are active with startDate <= today <= endDate, sorted by ascending
         * position.
         */
        fun getActiveBanners() : RealmResults<Banner> {
            val now = DateUtils.getToday()

            val realm = Realm.getDefaultInstance()

            return realm.where(Banner::class.java)
                    .equalTo("isActive", true)
                    .lessThanOrEqualTo("startDate", now)
                    .greaterThanOrEqualTo("endDate", now)
                    .findAll()
                    .sort("position", Sort.ASCENDING)
        }

        fun get(id: Int) : Banner? {
            val realm = Realm.getDefaultInstance()
            return realm.where(Banner::class.java).equalTo("id", id).findFirst()
        }
    }

    /**
     * True for actionType 2, 3 or 4, the ordinals of the three listed constants.
     */
    fun isShowButton() : Boolean {
        return arrayOf(Banner.ActionType.MULTIPLE_RENEWAL.ordinal, Banner.ActionType.ADDON.ordinal, Banner.ActionType.CHANGE_PACKAGE.ordinal).contains(actionType)
    }
}
