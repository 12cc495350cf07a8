/*
 * Lists country codes from a Realm query in a RecyclerView, showing each as "country
 * (callingCode)" on the payment-method item layout. Tapping a row passes that row's calling code
 * to the listener.
 */
package melvilia.id.android.activities.country_codes

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.models.CountryCode

import io.realm.RealmResults

class CountryCodeAdapter(val context: Context, val countryCodes: RealmResults<CountryCode>, val listener: (String) -> Unit): RecyclerView.Adapter<CountryCodeAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_payment_method, parent, false))

    override fun getItemCount(): Int = countryCodes.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The row at this position is assumed to exist, since positions only go up to the size
        // that getItemCount reported.
        val countryCode = countryCodes[position]!!
        holder.nameTextView.text = "${countryCode.country} (${countryCode.callingCode})"
        // The calling code is stored on the holder at bind time because the click listener is set
        // only once per holder, in init. This way a recycled holder reports the row it currently
        // shows.
        holder.selectedCountryCode = countryCode.callingCode
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTextView: TextView = view.findViewById(R.id.name)
        var selectedCountryCode: String = ""

        init {
            view.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    listener(selectedCountryCode)
                }
            })
        }
    }
}
