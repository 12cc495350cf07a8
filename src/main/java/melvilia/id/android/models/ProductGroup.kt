/*
 * Stores the shared features of a product package, keyed by name, and offers queries over groups
 * and their products. fromJSON expects the camelCase keys that Product.fromJSON builds and reads
 * each one with a throwing getter. It then saves the group, so it must run inside a write
 * transaction. The query methods use the default Realm instance.
 */
package melvilia.id.android.models

import io.realm.Case
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.PrimaryKey

import org.json.JSONObject

open class ProductGroup : RealmObject() {

    companion object {
        /**
         * Returns the unmanaged object it built, not the managed copy Realm stored, so later
         * changes to the returned value are not saved.
         */
        fun fromJSON(realm: Realm, json: JSONObject): ProductGroup {
            val group: ProductGroup = ProductGroup()
            group.name = json.getString("name")
            group.bandwith = json.getString("bandwith")
            group.description = json.getString("description")
            group.totalChannel = json.getInt("totalChannel")
            group.wifiModem = json.getInt("wifiModem")
            group.ipDynamicPrivate = json.getInt("ipDynamicPrivate")
            group.ipDynamicPublic = json.getInt("ipDynamicPublic")
            group.freeMelviliaWifi = json.getInt("freeMelviliaWifi")
            group.freeMelviliaVideo = json.getInt("freeMelviliaVideo")

            realm.copyToRealmOrUpdate(group)

            return group
        }

        /**
         * Finds products through their group link by exact, case-sensitive name.
         */
        fun getProducts(name: String): RealmResults<Product> {
            return Realm.getDefaultInstance().
                    where(Product::class.java)
                    .equalTo("group.name", name)
                    .findAll()
        }

        /**
         * Applies the same case-insensitive "combo" split as Product's queries, here to group
         * names.
         */
        fun getComboPackages(): RealmResults<ProductGroup> {
            return Realm.getDefaultInstance().where(ProductGroup::class.java)
                    .contains("name", "combo", Case.INSENSITIVE)
                    .findAll()
        }

        fun getInternetPackages(): RealmResults<ProductGroup>  {
            return Realm.getDefaultInstance().where(ProductGroup::class.java)
                    .not().contains("name", "combo", Case.INSENSITIVE)
                    .findAll()
        }
    }

    /**
     * This is the primary key, so saving a group with an existing name replaces all of that
     * group's fields.
     */
    @PrimaryKey
    var name: String = ""

    var bandwith: String? = ""
    var description: String? = ""
    var totalChannel: Int = 0
    var wifiModem: Int = 0
    var ipDynamicPrivate: Int = 0
    var ipDynamicPublic: Int = 0
    var freeMelviliaWifi: Int = 0
    var freeMelviliaVideo: Int = 0
}
