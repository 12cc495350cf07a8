/*
 * Builds a fixed list of service rows, with an "Internet" header followed by the internet products
 * and an "Internet dan TV Kabel" header followed by the combo products. Each row is shown with a
 * header or product layout chosen from its type. Tapping a product row passes that product's id
 * and name to listener. Callers do not supply any data; only the order set up in init decides what
 * appears.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.core.Utils
import melvilia.id.android.models.Product

class ServiceSelectionAdapter(val context: Context, val listener: (String, String) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * header is used only for header rows. Product rows carry an empty header and a product, which
     * binding asserts is non-null.
     */
    class Item constructor(val header: String, val product: Product? = null, val type: Int)

    enum class Type (val value: Int) {
        HEADER(1),
        ITEM(2);
    }

    /**
     * Filled once in init, and list positions index straight into it. For example, with 2 internet
     * products and 3 combo products there are 7 rows: a header at 0, items at 1–2, a header at 3
     * and items at 4–6.
     */
    val packages = ArrayList<Item>()

    init {
        packages.add(Item(header = "Internet", type = Type.HEADER.value))

        for (product in Product.Companion.getInternetPackages()) {
            packages.add(Item(header = "", product = product, type = Type.ITEM.value))
        }

        packages.add(Item(header = "Internet dan TV Kabel", type = Type.HEADER.value))
        for (product in Product.Companion.getComboPackages()) {
            packages.add(Item(header = "", product = product, type = Type.ITEM.value))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any viewType other than HEADER.value gets the product layout.
        if (viewType == Type.HEADER.value) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)
            return HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_packages, parent, false)
            return ViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return packages[position].type
    }

    override fun getItemCount(): Int {
        return packages.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = packages[position]

        if (getItemViewType(position) == Type.HEADER.value) {
            (holder as HeaderViewHolder).name.text = item.header
        } else {
            (holder as ViewHolder).apply {
                val product = item.product!!

                // Stored for the click listener set up in init, which reads the product bound when
                // the tap happens.
                this.product = product
                this.name.text = product.name
                this.speed.text = product.bandWith
                // Unlike the price, the bandwidth is shown as given, and the price has no
                // per-month suffix.
                this.price.text = "Rp ${Utils.addThousandSeparator(product.price)}"
            }
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var product: Product

        val name: TextView = itemView.findViewById(R.id.packageTitle)
        val speed: TextView = itemView.findViewById(R.id.speedDescTextView)
        val price: TextView = itemView.findViewById(R.id.priceDescTextView)

        init {
            itemView.setOnClickListener {
                // Both id and name are asserted non-null when the row is tapped, so a product
                // missing either one throws here instead of reaching listener.
                this@ServiceSelectionAdapter.listener(product.id!!, product.name!!)
            }
        }
    }


    inner class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.title)
    }
}
