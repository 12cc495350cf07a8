/*
 * Turns the raw packages response into RegisterPackages objects and builds the JSON pieces of the
 * registration request. The activity first calls parsePackages, which pushes the parsed list back
 * through the View callback. It then calls attachAddressData, and attachSelectedPackage on each
 * pick. attachAddressData reads the installation address straight from
 * SelectPackagesActivity.responsePackages, so that companion field must be set first. Every key is
 * read with getString, getInt or getJSONObject, which throw JSONException when a key is missing or
 * has the wrong type, so one malformed package or address aborts the whole call.
 */
package melvilia.id.android.auth.register.packages

import android.content.Context

import melvilia.id.android.core.Constants
import melvilia.id.android.models.PackagePromotion
import melvilia.id.android.models.RegisterPackages

import com.google.android.gms.maps.model.LatLng

import org.json.JSONObject

class SelectPackagesPresenter(val context: Context) {

    interface View {
        fun onSuccessParseData(items: ArrayList<RegisterPackages>)
    }

    /**
     * The context must implement View; otherwise this cast throws ClassCastException when the
     * presenter is constructed.
     */
    val view = context as View

    /**
     * Expects data.packages to be an array. Each entry becomes one RegisterPackages in the same
     * order, and the list is delivered only after every entry has parsed.
     */
    fun parsePackages(response: JSONObject) {
        val packages  = arrayListOf<RegisterPackages>()
        val packageArray = response
                .getJSONObject("data")
                .getJSONArray("packages")

        for (i in 0 until packageArray.length()) {
            val packageObject = packageArray.getJSONObject(i)
            val id = packageObject.getString("reference_melvilia_id_rent")
            val name = packageObject.getString("name_rent")
            val speed = packageObject.getInt("speed")
            val price = packageObject.getInt("price")
            val bestUseFor = packageObject.getString("best_use_for")
            // The flags arrive as ints: only 1 means true, and any other value means false.
            val wifiModem = packageObject.getInt("wifi_modem") == 1
            val ipDynamicPrivate = packageObject.getInt("ip_dynamic_private") == 1
            val freeWifi = packageObject.getInt("free_melvilia_wifi") == 1
            val freeVideo = packageObject.getInt("free_melvilia_video") == 1
            val monthQty = packageObject.getInt("month_qty")
            val monthQtyFree = packageObject.getInt("month_qty_free")
            val totalMonthQty = packageObject.getInt("total_month_qty")
            val setupChargeNameRent = packageObject.getString("setup_charge_name_rent")
            val setupChargeNameBuy = packageObject.getString("setup_charge_name_buy")
            val hardwareChargeNameRent = packageObject.getString("hardware_charge_name_rent")
            val hardwareChargeNameBuy = packageObject.getString("hardware_charge_name_buy")
            val hardwareFee = packageObject.getInt("hardware_fee")
            val hardwareFeeRent = packageObject.getInt("hardware_fee_rent")
            val hardwareFeeBuy = packageObject.getInt("hardware_fee_buy")
            val monthlyChargeName = packageObject.getString("monthly_charge_name_rent")
            val installationCost = packageObject.getInt("installation_cost")
            val packageCategoryID = packageObject.getInt("package_category_id")
            val tax = packageObject.getInt("tax_total_rent")
            val stampDuty =  packageObject.getInt("stamp_duty_rent")
            val promotionsArray = packageObject.getJSONArray("package_promotions")
            // Promotions are parsed per package; whether the list is empty later decides if the
            // promotions screen is shown.
            val promos: ArrayList<PackagePromotion> = PackagePromotion.getPromos(promotionsArray)

            // The arguments are positional, so their order must match the RegisterPackages
            // constructor. Tax, stamp duty and category id are passed in a different order than
            // they are read above.
            packages.add(RegisterPackages(
                    id,
                    name,
                    speed,
                    price,
                    bestUseFor,
                    wifiModem,
                    ipDynamicPrivate,
                    freeWifi,
                    freeVideo,
                    monthQty,
                    monthQtyFree,
                    totalMonthQty,
                    setupChargeNameRent,
                    setupChargeNameBuy,
                    hardwareChargeNameRent,
                    hardwareChargeNameBuy,
                    hardwareFee,
                    hardwareFeeRent,
                    hardwareFeeBuy,
                    monthlyChargeName,
                    installationCost,
                    tax,
                    stampDuty,
                    packageCategoryID,
                    promos
            ))
        }
        // Calls back synchronously, before parsePackages returns.
        view.onSuccessParseData(packages)
    }

    /**
     * Writes into the object it was given and returns that same object, not a copy. The address
     * text comes from data.installation_address in the stored response, while the coordinates come
     * from the location argument.
     */
    fun attachAddressData(customerRequestData : JSONObject, location: LatLng) : JSONObject {
        val addressData = SelectPackagesActivity.responsePackages
                .getJSONObject("data")
                .getJSONObject("installation_address")
        customerRequestData.put("state_name", addressData.getString("province"))
        customerRequestData.put("city_name", addressData.getString("city"))
        customerRequestData.put("district_name", addressData.getString("district"))
        customerRequestData.put("sub_district_name", addressData.getString("subdistrict"))
        customerRequestData.put("zip_code", addressData.getString("zipcode"))
        customerRequestData.put("property_type", addressData.getString("property_type"))
        customerRequestData.put("property_type_id", addressData.getString("property_type_id"))
        customerRequestData.put("street_name", addressData.getString("street"))
        customerRequestData.put("property_name", addressData.getString("property"))
        customerRequestData.put("district_id", addressData.getInt("district_id"))
        customerRequestData.put("street_id", addressData.getInt("street_id"))
        customerRequestData.put("lat", location.latitude)
        customerRequestData.put("lon", location.longitude)
        // status_cover is always 1, and sales_code and promo_code are overwritten on every call.
        customerRequestData.put("status_cover", 1)
        customerRequestData.put("address_detail", addressData.getString("full_address"))
        customerRequestData.put("sales_code", "")
        customerRequestData.put("promo_code", "")
        customerRequestData.put("mdu_id", addressData.getString("mdu_id"))
        customerRequestData.put("profit_center", addressData.getString("profit_center"))
        customerRequestData.put("technology", addressData.getString("technology"))

        return customerRequestData
    }

    /**
     * Builds a new object on each call, so it describes exactly one package. type selects the rent
     * or buy charge names and hardware fee; null falls back to the rent names with the package's
     * general hardwareFee.
     */
    fun attachSelectedPackage(data: RegisterPackages, type: Constants.PackageType?) : JSONObject {
        return JSONObject().apply {
            put("product_id", data.id)
            put("pricing_option", "rent")
            put("product_name", data.name)
            put("total_month_qty", data.totalMonthQty)
            put("month_qty_free", data.monthQtyFree)
            put("month_qty", data.monthQty)
            put("monthly_charge_name", data.monthlyChargeName)
            put("package_price", data.price)
            put("installation_cost", data.installationCost)
            put("tax", data.tax)
            put("stamp_duty", data.stampDuty)

            if (type != null) {
                when (type) {
                    Constants.PackageType.RENT -> {
                        put("setup_charge_name", data.setupRentChargeName)
                        put("hardware_charge_name", data.hardwareRentChargeName)
                        // grand_total adds the price, installation cost, the matching hardware
                        // fee, tax and stamp duty. For example, 300000 + 100000 + 50000 + 30000 +
                        // 6000 = 486000.
                        put("grand_total", data.price + data.installationCost + data.hardwareFeeRent + data.tax + data.stampDuty)
                        put("hardware_fee", data.hardwareFeeRent)
                    }

                    Constants.PackageType.BUY -> {
                        put("setup_charge_name", data.setupBuyChargeName)
                        put("hardware_charge_name", data.hardwareBuyChargeName)
                        put("grand_total", data.price + data.installationCost + data.hardwareFeeBuy + data.tax + data.stampDuty)
                        put("hardware_fee", data.hardwareFeeBuy)
                    }
                }
            } else {
                put("setup_charge_name", data.setupRentChargeName)
                put("hardware_charge_name", data.hardwareRentChargeName)
                put("hardware_fee", data.hardwareFee)
                // The same sum as above, using the general hardwareFee instead of the rent or buy
                // fee.
                put("grand_total", data.price + data.installationCost + data.hardwareFee + data.tax + data.stampDuty)
            }
            put("package_category_id", data.packageCategoryID)
            // is_promotion is always 0 in the object built here.
            put("is_promotion", 0)
        }
    }

}
