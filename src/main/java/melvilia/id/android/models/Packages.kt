/*
 * Holds a product group, an optional product and an integer type together.
 */
package melvilia.id.android.models

class Packages(val group: ProductGroup,
               val product: Product?,
               val type: Int)
