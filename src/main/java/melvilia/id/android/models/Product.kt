/*
 * Parses product data from JSON into Realm and answers queries about the stored products. fromJSON
 * first builds a ProductGroup from an entry's own fields. It then saves up to two base products
 * and, when promotions are on, any number of promo products, each with its charges through
 * Charge.fromJSONArray. Every parse method calls copyToRealmOrUpdate, so it must run inside a
 * write transaction on the Realm instance it is given. The queries and computed properties read
 * the default Realm instance, not the one passed to the parsers.
 */
package melvilia.id.android.models

import io.realm.Case
import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmResults
import io.realm.annotations.PrimaryKey

import org.json.JSONArray
import org.json.JSONObject

open class Product : RealmObject() {

    /**
     * Only the ordinal is stored in the type field, so reordering or inserting entries changes the
     * meaning of saved rows. NULL sits at ordinal 0, which matches the field's default.
     */
    enum class Type(val value: String) {
        NULL("null"),
        PRODUCT("Produk Dasar"),
        PRODUCT_PROMO("Promo"),
        PRODUCT_RENT("Sewa Router"),
        PRODUCT_PROMO_RENT("Promo Sewa")
    }

    companion object {
        /**
         * Parses the elements in index order. A non-object element makes getJSONObject throw and
         * stops the loop, and the elements before it stay written.
         */
        fun fromJSONArray(realm: Realm, jsonArray: JSONArray, usePromotion: Boolean = false) {
            for (i in 0 until jsonArray.length()) {
                val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                fromJSON(realm, jsonObject, usePromotion)
            }
        }

        /**
         * Every element shares the same type code and group JSON, so each call saves that group
         * again before saving its product.
         */
        fun fromJSONArrayProducts(realm: Realm, jsonArray: JSONArray, type: Int, jsonGroup: JSONObject) {
            for (i in 0 until jsonArray.length()) {
                val jsonObject: JSONObject = jsonArray.getJSONObject(i)
                fromJSONProduct(realm, jsonObject, type, jsonGroup)
            }
        }

        /**
         * The detail object must contain both product and product_rent, because detail.get throws
         * when either key is absent. A value that is not an object only skips that branch.
         */
        fun fromJSON(realm: Realm, jsonObject: JSONObject, usePromotion: Boolean) {
            val detail = jsonObject.getJSONObject("detail")

            // group_name wins over name when both exist. The result becomes the group's primary
            // key, so entries with the same value overwrite one group.
            val name = when {
                jsonObject.has("group_name") -> jsonObject.getString("group_name")
                else -> jsonObject.getString("name")
            }

            val bestUseFor = when {
                jsonObject.has("best_use_for") -> jsonObject.getString("best_use_for")
                else -> ""
            }

            val bandwith = when {
                jsonObject.has("bandwith") -> jsonObject.getString("bandwith")
                else -> ""
            }

            // Missing numeric features fall back to 0 and missing text to an empty string, because
            // ProductGroup.fromJSON reads every key and would throw otherwise.
            val totalChannel = if (jsonObject.has("total_channel")) jsonObject.getInt("total_channel") else 0
            val wifiModem = if (jsonObject.has("wifi_modem")) jsonObject.getInt("wifi_modem") else 0
            val ipDynamicPrivate = if (jsonObject.has("ip_dynamic_private")) jsonObject.getInt("ip_dynamic_private") else 0
            val ipDynamicPublic = if (jsonObject.has("ip_dynamic_public")) jsonObject.getInt("ip_dynamic_public") else  0
            val freeMelviliaWifi = if (jsonObject.has("free_melvilia_wifi")) jsonObject.getInt("free_melvilia_wifi") else 0
            val freeMelviliaVideo = if (jsonObject.has("free_melvilia_video")) jsonObject.getInt("free_melvilia_video") else 0

            // The keys here are the camelCase names ProductGroup.fromJSON expects, not the
            // snake_case input keys. best_use_for is stored under description.
            val groupObject = JSONObject()
            groupObject.put("name", name)
            groupObject.put("bandwith", bandwith)
            groupObject.put("description", bestUseFor)
            groupObject.put("totalChannel", totalChannel)
            groupObject.put("wifiModem", wifiModem)
            groupObject.put("ipDynamicPrivate", ipDynamicPrivate)
            groupObject.put("ipDynamicPublic", ipDynamicPublic)
            groupObject.put("freeMelviliaWifi", freeMelviliaWifi)
            groupObject.put("freeMelviliaVideo", freeMelviliaVideo)

            val group: ProductGroup = ProductGroup.fromJSON(realm, groupObject)

            // An empty object counts as no product, so only a populated one is saved, keyed by
            // productid.
            if (detail.get("product") is JSONObject && detail.getJSONObject("product").length() != 0) {
                val productJson: JSONObject = detail.getJSONObject("product")
                val product: Product = Product()
                product.id = productJson.getString("productid")
                product.group = group
                product.name = productJson.getString("productname")
                product.type = Type.PRODUCT.ordinal

                // The product is saved before its charges so that Charge.fromJSONArray can link
                // them to it.
                realm.copyToRealmOrUpdate(product)

                val jsonArray = productJson.getJSONArray("charge")

                Charge.fromJSONArray(realm, jsonArray, product)
            }

            if (detail.get("product_rent") is JSONObject && detail.get("product_rent") is JSONObject && detail.getJSONObject("product_rent").length() != 0) {
                val productRentJson: JSONObject = detail.getJSONObject("product_rent")
                val product: Product = Product()
                product.id = productRentJson.getString("productid")
                product.group = group
                product.name = productRentJson.getString("productname")
                product.type = Type.PRODUCT_RENT.ordinal

                realm.copyToRealmOrUpdate(product)

                val jsonArray = productRentJson.getJSONArray("charge")

                Charge.fromJSONArray(realm, jsonArray, product)
            }

            // The promo arrays are read only when requested, and a value that is not an array is
            // ignored.
            if (usePromotion) {
                if (detail.get("product_promo") is JSONArray) {
                    val jsonArray = detail.getJSONArray("product_promo")

                    fromJSONArrayProducts(realm, jsonArray, Type.PRODUCT_PROMO.ordinal, groupObject)
                }

                if (detail.get("product_promo_rent") is JSONArray) {
                    val jsonArray = detail.getJSONArray("product_promo_rent")

                    fromJSONArrayProducts(realm, jsonArray, Type.PRODUCT_PROMO_RENT.ordinal, groupObject)
                }
            }

        }

        fun fromJSONProduct(realm: Realm, jsonObject: JSONObject, type: Int, jsonGroup: JSONObject) {
            val group: ProductGroup = ProductGroup.fromJSON(realm, jsonGroup)
            val product: Product = Product()
            product.id = jsonObject.getString("productid")
            product.group = group
            product.name = jsonObject.getString("productname")
            product.type = type

            realm.copyToRealmOrUpdate(product)

            val jsonArray = jsonObject.getJSONArray("charge")

            Charge.fromJSONArray(realm, jsonArray, product)
        }

        /**
         * Throws NullPointerException rather than returning null when no product has this id.
         */
        fun get(id: String): Product {
            return Realm.getDefaultInstance()
                    .where(Product::class.java)
                    .equalTo("id", id)
                    .findFirst() ?: throw NullPointerException()
        }

        /**
         * This is a case-insensitive substring match, so a name such as "Super COMBO 20" counts as
         * combo. getInternetPackages returns exactly the products this excludes.
         */
        fun getComboPackages(): RealmResults<Product> {
            return Realm.getDefaultInstance().where(Product::class.java)
                    .contains("name", "combo", Case.INSENSITIVE)
                    .findAll()
        }

        fun getInternetPackages(): RealmResults<Product>  {
            return Realm.getDefaultInstance().where(Product::class.java)
                    .not().contains("name", "combo", Case.INSENSITIVE)
                    .findAll()
        }
    }

    @PrimaryKey
    var id: String? = ""
    var group: ProductGroup? = null
    var name: String? = ""
    var type: Int = 0

    /**
     * The price comes from the group, not from this product: it is the first rental charge of the
     * group's base PRODUCT entry. Promo and rent products in the same group therefore report the
     * same value. Throws NullPointerException if no such charge or price exists.
     */
    val price: Double get() {
        val charge: Charge = Realm.getDefaultInstance()
                .where(Charge::class.java)
                .equalTo("product.group.name", this.group?.name)
                .equalTo("product.type", Type.PRODUCT.ordinal)
                .equalTo("type", Charge.Type.RENTAL.ordinal)
                .findFirst() ?: throw NullPointerException()

        return charge.price ?: throw NullPointerException()
    }

    /**
     * Strips the unit text after the number: "20 Mbps" gives "20", cut at the first space. Values
     * without MBPS or Mbps are returned unchanged. Throws if the group or its bandwith is null.
     */
    val bandWith: String get() {
        var bandwith = group?.bandwith ?: throw NullPointerException()

        if (bandwith.contains("MBPS") || bandwith.contains("Mbps")) {
           val index = bandwith.indexOf(" ")
            bandwith = bandwith.substring(0, index)
        }

        return bandwith

    }
}
