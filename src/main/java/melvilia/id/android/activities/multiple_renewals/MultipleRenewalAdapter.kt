/*
 * Lists the available multiple-month renewal bills in a RecyclerView, one row per bill showing its
 * name and benefit. Tapping a row opens DetailMultipleRenewalActivity with that bill's period as
 * the "period" extra. The detail screen uses that number to look the bill up again.
 */
package melvilia.id.android.activities.multiple_renewals

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.models.MultipleRenewalBill

import java.util.ArrayList

class MultipleRenewalAdapter(val context: Context, val renewals: ArrayList<MultipleRenewalBill>) : RecyclerView.Adapter<MultipleRenewalAdapter.ViewHolder>() {
    override fun getItemCount() = renewals.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.multiple_renewal_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemModel = renewals[position]
        // The period is stored on every bind because holders are reused for other positions. The
        // click listener, created once in init, reads this field when tapped, so it sends the
        // period of the row currently shown.
        holder.period = itemModel.period
        holder.nameTextView.text = itemModel.name
        holder.benefitTextView.text = itemModel.benefit
    }

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var nameTextView: TextView
        var benefitTextView: TextView
        var period = 0

        init {
            nameTextView = view.findViewById(R.id.nameTextView)
            benefitTextView = view.findViewById(R.id.benefitTextView)

            view.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // The activity is started from the adapter's context rather than the clicked
                    // view's.
                    val intent = Intent(this@MultipleRenewalAdapter.context, DetailMultipleRenewalActivity::class.java)
                    intent.putExtra("period", period)
                    this@MultipleRenewalAdapter.context.startActivity(intent)
                }

            })
        }
    }
}
