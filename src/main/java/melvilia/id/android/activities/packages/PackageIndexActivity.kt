/*
 * Lists the products of the group named by the "groupName" extra in one horizontally scrolling
 * row, with a subtitle and an adapter that depend on the session's user type.
 */
package melvilia.id.android.activities.packages

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.adapters.PackageIndexAdapter
import melvilia.id.android.core.Session
import melvilia.id.android.models.ProductGroup
import melvilia.id.android.models.ServiceInstance

import kotlinx.android.synthetic.main.activity_package_index.*

class PackageIndexActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_package_index)

        recyclerView.isFocusable = false
        packageTitle.text = intent.getStringExtra("groupName")

        // METRONET users get the formal "Anda", and all other user types get the informal "Kamu".
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
            subTitleTextView.text = "Pilih paket berdasarkan kebutuhan Anda:"
        } else {
            subTitleTextView.text = "Pilih paket berdasarkan kebutuhan Kamu:"
        }

        val products = ProductGroup.getProducts(intent.getStringExtra("groupName"))
        // One span with horizontal orientation gives a single row of cards that scrolls sideways.
        recyclerView.layoutManager = GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false)
        // The adapter also receives the user type read from Session.
        recyclerView.adapter = PackageIndexAdapter(this, products, Session.getUserType(this))
    }

    fun backOnClick(view: View) {
        finish()
    }
}
