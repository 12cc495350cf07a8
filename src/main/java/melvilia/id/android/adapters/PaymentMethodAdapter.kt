/*
 * Lists payment methods grouped under payment-type headers in one RecyclerView and reports the
 * chosen method to the caller. Each Item in the flat list carries its own view type, and
 * getItemViewType returns it so onCreateViewHolder can inflate item_header or item_payment_method.
 * onBindViewHolder fills the matching holder. Tapping a method row calls listener with the
 * paymentMethod string stored at bind time.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.models.PaymentMethod
import melvilia.id.android.models.PaymentType

class PaymentMethodAdapter(
    val context: Context,
    val items: ArrayList<Item>,
    val listener: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only HEADER's value is ever compared, so any other type value, ITEM or not, is treated as a
     * method row.
     */
    enum class Type(val value: Int) {
        HEADER(value = 1),
        ITEM(value = 2)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Rewritten on every bind, so a recycled row reports the method it currently shows rather
         * than one it showed earlier.
         */
        var paymentMethod: String = ""
        val name = view.findViewById<TextView>(R.id.name)

        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listener(paymentMethod)
                }
            })
        }
    }

    inner class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name = view.findViewById<TextView>(R.id.title)
    }

    /**
     * Header items must carry paymentType, and method items must carry a paymentMethod whose own
     * paymentMethod field is non-null. onBindViewHolder dereferences these with !! and throws
     * otherwise.
     */
    class Item(val paymentType: PaymentType? = null, val paymentMethod: PaymentMethod? = null, val type: Int)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == Type.HEADER.value) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)
            return HeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_payment_method, parent, false)
            return ViewHolder(view)
        }
    }

    override fun getItemCount(): Int = items.count()

    override fun getItemViewType(position: Int): Int = items[position].type

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items.get(position)

        if (getItemViewType(position) == Type.HEADER.value) {
            // The cast holds because onCreateViewHolder built a HeaderViewHolder for this same
            // view type.
            holder as HeaderViewHolder
            holder.name.text = item.paymentType!!.name
        } else {
            holder as ViewHolder
            holder.paymentMethod = item.paymentMethod!!.paymentMethod!!
            // No !! is needed here because the !! on the line above smart-casts item.paymentMethod
            // to non-null.
            holder.name.text = item.paymentMethod.name
        }
    }
}
