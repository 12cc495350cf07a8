/*
 * Displays rewards from a Realm query as tappable rows, each opening RewardDetailActivity for that
 * reward. onCreateViewHolder inflates item_reward. onBindViewHolder copies the reward's id, name,
 * image URL and stamp count into the holder, and the click listener sends the stored id as the
 * "id" extra. The click path casts the context to RewardIndexActivity, so the adapter must be
 * created with that activity as its context.
 */
package melvilia.id.android.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import melvilia.id.android.R
import melvilia.id.android.activities.rewards.RewardDetailActivity
import melvilia.id.android.activities.rewards.RewardIndexActivity
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Utils
import melvilia.id.android.models.Reward

import com.facebook.drawee.view.SimpleDraweeView

import io.realm.RealmResults

class RewardAdapter(
    val context: Context,
    val rewards: RealmResults<Reward>

) : RecyclerView.Adapter<RewardAdapter.ViewHolder>() {
    var preferences = Preferences(context)

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Stays 0 until bound and is overwritten on each bind, so a recycled row opens the reward
        // it currently shows.
        var id = 0
        var nameTextView = view.findViewById<TextView>(R.id.nameTextView)
        var pointTextView = view.findViewById<TextView>(R.id.pointTextView)
        // A Fresco SimpleDraweeView, which is given the reward's image URI in onBindViewHolder.
        var imageView = view.findViewById<SimpleDraweeView>(R.id.rewardImage)

        init {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(context, RewardDetailActivity::class.java)
                    intent.putExtra("id", id)
                    (context as RewardIndexActivity).startActivity(intent)
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_reward, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int = rewards.count()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val reward = rewards[position]

        // The !! throws if the results give no object at this position, and the later lines rely
        // on the smart cast it provides.
        holder.id = reward!!.id
        holder.nameTextView.text = reward.name
        holder.imageView.setImageURI(reward.imageUrl)
        // stampsToRedeem passes through the same Utils.addThousandSeparator helper that formats
        // payment totals.
        holder.pointTextView.text = Utils.addThousandSeparator(reward.stampsToRedeem)
    }

}
