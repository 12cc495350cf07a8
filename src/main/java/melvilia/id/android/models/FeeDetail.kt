/*
 * Turns a JSON array of invoice charges into Realm rows linked to an Order. fromJSONArray calls
 * fromJSON for each element, and fromJSON upserts each row at once, so a write transaction must be
 * open on the realm. The returned list holds the unmanaged objects built here.
 */
package melvilia.id.android.models

import melvilia.id.android.core.Utils

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import org.json.JSONArray
import org.json.JSONObject

open class FeeDetail : RealmObject {
    @PrimaryKey
    var invoiceNumber: String = ""
    var order: Order? = null
    var productCode: String = ""
    var chargeName: String = ""
    var chargePlmId: String = ""
    var chargeCategory: String = ""
    var chargeAmount: Double = 0.0

    constructor() {
        this.invoiceNumber = ""
        this.chargeName = ""
        this.chargePlmId = ""
        this.chargeCategory = ""
        this.productCode = ""
    }

    companion object {
        fun fromJSONArray(realm: Realm, jsonArray: JSONArray, order: Order): RealmList<FeeDetail> {
            val data = RealmList<FeeDetail>()
            val count = jsonArray.length() - 1

            if (count >= 0) {
                (0..count).mapTo(data) { fromJSON(realm, jsonArray.getJSONObject(it), order) }
            }

            return data
        }

        fun fromJSON(realm: Realm, data: JSONObject, order: Order): FeeDetail {
            val feeDetail = FeeDetail()
            // The key joins invoice number and charge id, so "I9" and "C2" give "I9-C2". Each
            // invoice keeps one row per charge, and a repeated charge replaces the earlier row.
            feeDetail.invoiceNumber = data.getString("invoice_no") + "-" + data.getString("charge_plm_id")
            feeDetail.productCode = data.getString("productcode")
            feeDetail.chargeName = Utils.getProductName(data.getString("charge_name"))
            feeDetail.chargePlmId = data.getString("charge_plm_id")
            feeDetail.chargeCategory = data.getString("charge_category")
            // getDouble accepts a number or a numeric string and throws JSONException otherwise.
            feeDetail.chargeAmount = data.getDouble("charge_amount")
            feeDetail.order = order
            realm.copyToRealmOrUpdate(feeDetail)
            return feeDetail
        }
    }
}
