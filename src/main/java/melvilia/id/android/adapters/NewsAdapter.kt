/*
 * Lists banners as image-and-description rows in a RecyclerView and hands the tapped Banner to
 * Callback. Binding stores the whole Banner on the holder so that the click listener, attached
 * once per holder, can pass on the object last bound to it.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.models.Banner

import com.facebook.drawee.view.SimpleDraweeView

import io.realm.RealmResults

class NewsAdapter(val context: Context, val banners: RealmResults<Banner>, val callback: Callback) : RecyclerView.Adapter<NewsAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return banners.size
    }

    override fun onBindViewHolder(holder: NewsAdapter.ViewHolder, position: Int) {
        val model = banners[position]

        // Only the last row shows its separator: with four banners, position 3 is visible and
        // positions 0 to 2 are gone. Both branches set the visibility because holders are
        // recycled.
        if (position == (banners.size - 1)) {
            holder.separator.visibility = View.VISIBLE
        } else {
            holder.separator.visibility = View.GONE
        }

        holder.banner = model!!
        holder.id = model.id
        holder.image.setImageURI(model.imageURL)
        holder.description.text = model.shortDescription
    }

    interface Callback {
        fun onClickBanner(banner: Banner)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Assigned on every bind before the row is shown, which the click handler in init relies
         * on.
         */
        lateinit var banner: Banner
        var id: Int = 0
        val image: SimpleDraweeView = view.findViewById(R.id.image)
        val description: TextView = view.findViewById(R.id.description)
        val separator: View = view.findViewById(R.id.separatorView)

        init {
            view.setOnClickListener {
                callback.onClickBanner(banner)
            }
        }
    }
}
