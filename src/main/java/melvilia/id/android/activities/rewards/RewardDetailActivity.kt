/*
 * Displays one reward, chosen by the intent's "id" extra, with its image, name and stamp cost, and
 * opens RedemptionConfirmationDialog when redemption is requested. After a successful redemption
 * it shows a toast and closes itself.
 */
package melvilia.id.android.activities.rewards

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import melvilia.id.android.R
import melvilia.id.android.core.Utils
import melvilia.id.android.models.Reward
import com.facebook.drawee.view.SimpleDraweeView

class RewardDetailActivity : AppCompatActivity() {

    lateinit var reward: Reward

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_detail)

        // A missing extra defaults to 0; if Reward.byId returns null, the !! throws
        // NullPointerException and the activity fails to start.
        reward = Reward.byId(intent.getIntExtra("id", 0))!!

        findViewById<SimpleDraweeView>(R.id.rewardImage).setImageURI(reward.imageUrl)
        findViewById<TextView>(R.id.nameTextView).text = reward.name
        findViewById<TextView>(R.id.pointTextView).text = Utils.addThousandSeparator(reward.stampsToRedeem)
    }

    fun backOnClick(view: View) { finish() }

    fun redeemOnClick(view: View) {
        // The listener closes this screen once the dialog reports a successful redemption.
        val dialog = RedemptionConfirmationDialog.instantiate(reward.id, object: RedemptionConfirmationDialog.RedemptionListener {
            override fun onSuccess() {
                Toast.makeText(this@RewardDetailActivity, "Reward Successfully Redeemed", Toast.LENGTH_LONG).show()
                finish()
            }
        })

        dialog.show(supportFragmentManager, dialog.tag)
    }
}
