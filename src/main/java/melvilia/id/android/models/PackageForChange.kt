/*
 * Turns JSON package offers into stored Realm rows keyed by id and reads them back in groups.
 * fromJSON fills an unmanaged object from one offer and upserts it with copyToRealmOrUpdate, so a
 * caller must already be inside a Realm write transaction. The companion getters query the default
 * Realm instance and split the rows two ways: by whether "combo" appears in the name, and by the
 * statusBuy ordinal into rent and buy lists. saveCostDetails later adds the cost breakdown to a
 * package and upserts it again.
 */
package melvilia.id.android.models

import io.realm.Case
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.Sort
import io.realm.annotations.PrimaryKey

import org.json.JSONArray
import org.json.JSONObject

open class PackageForChange : RealmObject() {

    @PrimaryKey
    var id = ""
    var name = ""
    var cost: Double = 0.0
    var description = ""
    var chargingPattern = ""
    var addOnTypeValue = ""
    var bandwith: Int = 0
    var bestUsedFor = ""
    var wifiModem = false
    var ipDynamicPrivate = false
    var ipDynamicPublic = false
    var freeMelviliaWifi = false
    var freeMelviliaVideo = false
    var isPromo = false

    var stampDuty = 0.0
    var tax = 0.0
    var subTotal = 0.0
    var grandTotal = 0.0

    /**
     * Holds a StatusBuy ordinal (NULL 0, BUY 1, RENT 2), not its text, so reordering the enum
     * constants would change what stored rows mean.
     */
    var statusBuy = 0

    enum class StatusBuy(val value: String) {
        NULL("null"),BUY("Buy"), RENT("Rent");
    }


    companion object {
        fun fromJSON(realm: Realm, data: JSONObject): PackageForChange {
            val item = PackageForChange()
            // getString and getDouble throw JSONException when a key is missing, so
            // productOfferId, productName, pacakgeCost, promo, addonTypeValue and chargingPattern
            // are required.
            item.id = data.getString("productOfferId")
            item.name = data.getString("productName")
            item.cost = data.getDouble("pacakgeCost")
            // The match is exact and case-sensitive: "yes" or "YES" leaves isPromo false.
            item.isPromo = data.getString("promo") == "Yes"

            // An absent or null status_buy leaves 0 (NULL), so the package shows in neither
            // rentPackages nor buyPackages. Any unrecognised text counts as BUY.
            if (data.has("status_buy") && !data.isNull("status_buy")) {
                val typeBuy = data.getString("status_buy")
                // Trimming and lowercasing let " Rent " and "RENT" both map to RENT.
                when (typeBuy.toLowerCase().trim()) {
                    "rent" -> {
                        item.statusBuy = StatusBuy.RENT.ordinal
                    }
                    "buy" -> {
                        item.statusBuy = StatusBuy.BUY.ordinal
                    }
                    else -> {
                        item.statusBuy = StatusBuy.BUY.ordinal
                    }
                }
            }

            if (data.has("description")) {
                item.description = data.getString("description")
            }
            item.addOnTypeValue = data.getString("addonTypeValue").toLowerCase()
            item.chargingPattern = data.getString("chargingPattern")
            // org.json's isNull is also true for an absent key, so a missing bandwith keeps 0 and
            // a missing best_use_for keeps "".
            if (!data.isNull("bandwith")) {
                item.bandwith = data.getInt("bandwith")
            }
            if (!data.isNull("best_use_for")) {
                item.bestUsedFor = data.getString("best_use_for")
            }
            // Only the integer 1 turns a flag on; 0, 2, null or an absent key give false.
            if (!data.isNull("wifi_modem") && data.getInt("wifi_modem") == 1) {
                item.wifiModem = true
            } else {
                item.wifiModem = false
            }
            if (!data.isNull("ip_dynamic_private") && data.getInt("ip_dynamic_private") == 1) {
                item.ipDynamicPrivate = true
            } else {
                item.ipDynamicPrivate = false
            }
            if (!data.isNull("ip_dynamic_public") && data.getInt("ip_dynamic_public") == 1) {
                item.ipDynamicPublic = true
            } else {
                item.ipDynamicPublic = false
            }
            if (!data.isNull("free_melvilia_wifi") && data.getInt("free_melvilia_wifi") == 1) {
                item.freeMelviliaWifi = true
            } else {
                item.freeMelviliaWifi = false
            }
            if (!data.isNull("free_melvilia_video") && data.getInt("free_melvilia_video") == 1) {
                item.freeMelviliaVideo = true
            } else {
                item.freeMelviliaVideo = false
            }



            // The stored row is a managed copy, and the returned item stays unmanaged, so later
            // edits to it persist only when it is upserted again.
            realm.copyToRealmOrUpdate(item)
            return item
        }

        /**
         * An empty array gives an empty list, and each element is saved through fromJSON as it is
         * read.
         */
        fun fromJSONArray(realm: Realm, data: JSONArray): RealmList<PackageForChange> {
            val list = RealmList<PackageForChange>()
            for (i in 0..data.length() - 1) {
                list.add(fromJSON(realm, data.getJSONObject(i)))
            }
            return list
        }

        /**
         * Returns null when no stored package has this id.
         */
        fun byId(id: String): PackageForChange? {
            return Realm.getDefaultInstance()
                    .where(PackageForChange::class.java)
                    .equalTo("id", id)
                    .findFirst()
        }

        /**
         * Matches "combo" anywhere in the name in any case, so "Super COMBO 50" counts. The
         * results are not sorted.
         */
        fun getComboPackages(): RealmResults<PackageForChange> {
            return Realm.getDefaultInstance()
                    .where(PackageForChange::class.java)
                    .contains("name", "combo", Case.INSENSITIVE)
                    .findAll()
        }

        /**
         * This is the complement of getComboPackages, sorted from cheapest to dearest.
         */
        fun getInternetPackages(): RealmResults<PackageForChange> {
            return Realm.getDefaultInstance()
                    .where(PackageForChange::class.java)
                    .not()
                    .contains("name", "combo", Case.INSENSITIVE)
                    .sort("cost", Sort.ASCENDING)
                    .findAll()
        }

        /**
         * The getter runs a fresh query on every access. Rows whose status_buy was absent or null
         * hold 0 and appear in neither this list nor buyPackages.
         */
        val rentPackages: RealmResults<PackageForChange> get() {
            return Realm.getDefaultInstance()
                    .where(PackageForChange::class.java)
                    .equalTo("statusBuy", StatusBuy.RENT.ordinal)
                    .sort("cost", Sort.ASCENDING)
                    .findAll()
        }

        val buyPackages: RealmResults<PackageForChange> get() {
            return Realm.getDefaultInstance()
                    .where(PackageForChange::class.java)
                    .equalTo("statusBuy", StatusBuy.BUY.ordinal)
                    .sort("cost", Sort.ASCENDING)
                    .findAll()
        }


    }

    /**
     * The upsert by id overwrites every stored field with this object's values, not just the four
     * totals, and it needs a write transaction.
     */
    fun saveCostDetails(data: JSONObject) {
        this.subTotal = data.getDouble("subTotalCost")
        this.stampDuty = data.getDouble("totalStampCost")
        this.tax = data.getDouble("totalTaxAmount")
        this.grandTotal = data.getDouble("finalAmount")

        Realm.getDefaultInstance().copyToRealmOrUpdate(this)
    }
}
