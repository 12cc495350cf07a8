/*
 * Synchronizes rewards from a JSON array into Realm and queries them back. fromJSONArray marks
 * every stored reward inactive, then has fromJSON upsert each entry as active, and finally deletes
 * whatever is still inactive, so the store holds only the rewards in the latest response.
 * getActiveRewards and byId read through the default Realm instance, and getActiveRewards also
 * filters by today's date.
 */
package melvilia.id.android.models

import melvilia.id.android.core.DateUtils
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.PrimaryKey
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

open class Reward: RealmObject() {

    @PrimaryKey
    var id: Int = 0
    lateinit var name: String
    var description: String? = ""
    var imageUrl: String? = null
    var startDate: Date? = null
    var endDate: Date? = null
    var termsAndConditions: String? = ""
    var stampsToRedeem: Int = 0
    var isActive: Boolean = false

    companion object {

        /**
         * Needs an open write transaction on the given realm, because it updates, inserts and
         * deletes rows.
         */
        fun fromJSONArray(realm: Realm, responses: JSONArray): RealmList<Reward> {
            // Rewards missing from the response stay inactive and are removed afterwards
            realm.where(Reward::class.java).findAll().setBoolean("isActive", false)

            val rewards = RealmList<Reward>()
            for (i in 0 until responses.length()) {
                rewards.add(Reward.fromJSON(realm, responses.getJSONObject(i)))
            }

            // This deletion must come after the loop, since running it earlier would remove
            // rewards that the response is about to restore.
            realm.where(Reward::class.java).equalTo("isActive", false).findAll().deleteAllFromRealm()

            return rewards
        }

        fun fromJSON(realm: Realm, response: JSONObject): Reward {
            val reward = Reward()

            // id is the primary key, so an existing reward with this id is overwritten by the
            // upsert below.
            reward.id = response.getInt("id")
            reward.name = response.getString("name")
            reward.stampsToRedeem = response.getInt("stamps_to_redeem")
            reward.isActive = true

            if (!response.isNull("start_date"))
                reward.startDate = DateUtils.fromDateString(response.getString("start_date"))
            if (!response.isNull("end_date"))
                reward.endDate = DateUtils.fromDateString(response.getString("end_date"))
            // When description or terms is null in the JSON, the field keeps its empty-string
            // default, so previously stored text is replaced by "" rather than kept.
            if (!response.isNull("description"))
                reward.description = response.getString("description")
            if (!response.isNull("image_url"))
                reward.imageUrl = response.getString("image_url")
            if (!response.isNull("terms"))
                reward.termsAndConditions = response.getString("terms")

            realm.copyToRealmOrUpdate(reward)

            return reward
        }

        /**
         * A missing start or end date counts as open-ended, and both bounds are inclusive, so a
         * reward whose endDate equals now is still returned.
         */
        fun getActiveRewards(limit: Long? = 0): RealmResults<Reward> {
            val now = DateUtils.getToday()
            val query = Realm.getDefaultInstance()
                    .where(Reward::class.java)
                    .equalTo("isActive", true)
                    .beginGroup()
                        .isNull("startDate")
                        .or()
                        .lessThanOrEqualTo("startDate", now)
                    .endGroup()
                    .beginGroup()
                        .isNull("endDate")
                        .or()
                        .greaterThanOrEqualTo("endDate", now)
                    .endGroup()

            // A limit of 0 means no limit
            return when (limit) {
                0L -> query.findAll()
                else -> query.limit(limit!!).findAll()
            }
        }

        /**
         * Returns null when no stored reward has this id.
         */
        fun byId(id: Int): Reward? {
            return Realm.getDefaultInstance().where(Reward::class.java).equalTo("id", id).findFirst()
        }

    }
}
