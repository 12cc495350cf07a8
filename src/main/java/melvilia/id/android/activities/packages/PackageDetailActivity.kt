/*
 * Shows one product's name, bandwidth, group description and price, found by the "id" extra of the
 * launching intent, and the back button only closes the screen.
 */
package melvilia.id.android.activities.packages

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.core.Utils
import melvilia.id.android.models.Product

import kotlinx.android.synthetic.main.activity_package_detail.*

class PackageDetailActivity : AppCompatActivity() {
    // Variables
    lateinit var product: Product // This is the selected product
    // End of variables

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_package_detail)

        // The launching intent must carry an "id" string, and the product is loaded before
        // setupUI, which reads it.
        product = Product.get(intent.getStringExtra("id"))

        setupUI()
    }

    private fun setupUI() {
        nameTextView.text = product.name
        bandwithTextView.text = product.bandWith
        // A product with no group passes null text, which leaves the description field empty.
        descriptionTextView.text = product.group?.description
        priceTextView.text = "Rp " + Utils.addThousandSeparator(product.price)
    }

    fun backOnClick(view: View) {
        finish()
    }
}
