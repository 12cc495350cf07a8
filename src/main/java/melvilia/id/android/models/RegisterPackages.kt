/*
 * Holds one internet package offer: fixed plan attributes and included extras are read-only, while
 * month counts, charge names, fees, taxes and category stay mutable, alongside a promotion list.
 */
package melvilia.id.android.models

import java.util.ArrayList

data class RegisterPackages(
    val id : String,
    val name : String,
    val speed : Int,
    val price : Int,
    val bestUseFor : String,
    val wifiModem : Boolean,
    val ipDynamic : Boolean,
    val freeMelviliaWifi : Boolean,
    val freeMelviliaVideo : Boolean,
    var monthQty : Int,
    var monthQtyFree : Int,
    var totalMonthQty : Int,
    var setupRentChargeName : String,
    var setupBuyChargeName : String,
    var hardwareRentChargeName : String,
    var hardwareBuyChargeName : String,
    var hardwareFee : Int,
    var hardwareFeeRent : Int,
    var hardwareFeeBuy : Int,
    var monthlyChargeName : String,
    var installationCost : Int,
    var tax : Int,
    var stampDuty : Int,
    var packageCategoryID : Int,
    val promos : ArrayList<PackagePromotion>
)
