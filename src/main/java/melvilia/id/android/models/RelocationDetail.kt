/*
 * Holds relocation charge totals and product identity as mutable fields, each starting at zero or
 * an empty string until assigned.
 */
package melvilia.id.android.models

class RelocationDetail {

    var grandTotal: Double = 0.0
    var stamp: Double = 0.0
    var tax: Double = 0.0
    var totalAmount: Double = 0.0
    var productCode: String = ""
    var productName: String = ""

}
