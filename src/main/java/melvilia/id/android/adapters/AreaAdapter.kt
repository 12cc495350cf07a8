/*
 * Lists areas in a RecyclerView, showing only each name, and reports a tapped row to the listener.
 * Binding copies an item's fields into its holder, and the click handler builds a new Area from
 * them, so the listener gets a copy rather than the instance held in areas.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R

class AreaAdapter(val context: Context, val areas: ArrayList<Area>, val listener: (Area) -> Unit) : RecyclerView.Adapter<AreaAdapter.ViewHolder>() {
    class Area(val name: String, val latitude: Double, val longitude: Double, val extraData: String)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AreaAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_area, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return areas.size
    }

    override fun onBindViewHolder(holder: AreaAdapter.ViewHolder, position: Int) {
        val model = areas[position]
        holder.addressTextView.text = model.name
        // These values are kept on the holder because the click handler, set once in init, reads
        // them when the row is tapped. A recycled holder therefore reports the row it was last
        // bound to.
        holder.latitude = model.latitude
        holder.longitude = model.longitude
        holder.extraData = model.extraData
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val addressTextView: TextView = view.findViewById(R.id.addressTextView)
        var latitude: Double? = 0.0
        var longitude: Double? = 0.0
        var extraData: String? = ""

        init {
            view.setOnClickListener {
                listener(Area(addressTextView.text.toString(), latitude!!, longitude!!, extraData!!))
            }
        }
    }
}
