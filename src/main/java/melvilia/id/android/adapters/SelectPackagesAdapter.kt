/*
 * Shows a list of header rows and package rows, picking each row's layout from the type stored in
 * its Item. The caller supplies the list with headers already in place. Tapping a package row
 * opens PackageDetailDialog for that package. The type picked in the dialog is then passed,
 * together with the package, to onItemClick.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.auth.register.packages.SelectPackagesActivity
import melvilia.id.android.core.Constants
import melvilia.id.android.core.Utils
import melvilia.id.android.dialogs.PackageDetailDialog
import melvilia.id.android.models.RegisterPackages

class SelectPackagesAdapter(val context: Context, val packages: ArrayList<Item>, val onItemClick: (RegisterPackages, Constants.PackageType?) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Only header rows use header. Any row whose type is not HEADER.value must carry a
     * registerPackage, because binding asserts it is non-null. type holds the raw Type.value, not
     * the enum.
     */
    class Item constructor(val header: String, val registerPackage: RegisterPackages? = null, val type: Int)

    enum class Type (val value: Int) {
        HEADER(1),
        ITEM(2);
    }

    /**
     * Any viewType other than HEADER.value gets the package layout, including numbers that are not
     * in Type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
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
                // Throws if an item row was built without a package.
                val pack = item.registerPackage!!

                // The click listener is set once in the holder's init and reads this field when
                // the row is tapped. Rebinding a recycled holder replaces it, so a tap always acts
                // on the package now shown.
                this.homePackage = pack
                this.name.text = pack.name
                this.speed.text = Utils.addThousandSeparator(pack.speed)
                // The price is shown with thousand separators, a "Rp " prefix and a " / bulan"
                // suffix.
                this.price.text = "Rp ${Utils.addThousandSeparator(pack.price)} / bulan"
            }
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var homePackage: RegisterPackages

        val name: TextView = itemView.findViewById(R.id.packageTitle)
        val speed: TextView = itemView.findViewById(R.id.speedDescTextView)
        val price: TextView = itemView.findViewById(R.id.priceDescTextView)

        init {
            itemView.setOnClickListener {
                // The dialog only reports the chosen type. The package comes from this holder, so
                // onItemClick receives the row's package along with the dialog's choice.
                val dialog = PackageDetailDialog.instantiate(homePackage, object : PackageDetailDialog.SelectedPackageListener {
                    override fun onSelected(type: Constants.PackageType?) {
                        onItemClick(homePackage, type)
                    }
                })

                // The cast requires that the adapter was created with a SelectPackagesActivity as
                // its context. Any other context throws ClassCastException on the first tap.
                dialog.show((context as SelectPackagesActivity).supportFragmentManager, dialog.tag)
            }
        }
    }


    inner class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.title)
    }
}
