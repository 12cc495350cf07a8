/*
 * Lists the active rewards stored in Realm and refreshes them from the CRM "rewards/" endpoint
 * when a sync is due, when nothing is stored yet, or when the user pulls to refresh. The
 * RealmResults queried in onCreate is the same object given to RewardAdapter. syncRewards writes
 * the response into Realm inside a transaction, records the sync time and tells the adapter to
 * redraw, so the network data reaches the list through that shared result set. The stamp count
 * from preferences is shown on create and shown again on each resume.
 */
package melvilia.id.android.activities.rewards

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import melvilia.id.android.R
import melvilia.id.android.adapters.RewardAdapter
import melvilia.id.android.core.API
import melvilia.id.android.core.CRMAPI
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Sync
import melvilia.id.android.core.Utils
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.Reward

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_reward_index.*

import org.json.JSONObject

class RewardIndexActivity : AppCompatActivity() {
    lateinit var preferences: Preferences
    lateinit var loadingDialog: LoadingDialog
    lateinit var rewards : RealmResults<Reward>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_reward_index)

        preferences = Preferences(this)

        loadingDialog = LoadingDialog(this)

        recyclerView.isFocusable = false
        recyclerView.layoutManager = LinearLayoutManager(this)

        // This must be assigned before the sync check and syncRewards, which read its size;
        // reading a lateinit property before assignment throws.
        rewards = Reward.getActiveRewards()

        // both conditions are always evaluated
        if (Sync.isNeeded(this, "rewards", 10) or (rewards.size == 0)) {
            syncRewards()
        }

        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                swipeRefreshLayout.isRefreshing = true
                syncRewards()
            }
        })

        pointTextView.text = Utils.addThousandSeparator(preferences.getInt("stamps"))

        recyclerView.adapter = RewardAdapter(this, rewards)
    }

    fun backOnClick(view: View){
        this.finish()
    }

    private fun syncRewards(){
        // The blocking dialog appears only when nothing is stored locally; with stored rewards the
        // list stays usable while the request runs.
        if (rewards.size == 0) loadingDialog.show()
        var params = JSONObject()
        params.put("merchant", "562076")
        CRMAPI.createGetRequest(this, "rewards/", params, true).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                loadingDialog.dismissIfNeeded()
                swipeRefreshLayout.isRefreshing = false
                val realm = Realm.getDefaultInstance()
                realm.executeTransaction {
                    Reward.fromJSONArray(realm, response.getJSONArray("rewards"))
                }

                Sync.setSyncTime(this@RewardIndexActivity, "rewards")
                // The adapter holds the same live RealmResults, so a notify is enough to show the
                // rows written above; no new data set is passed in.
                recyclerView.adapter!!.notifyDataSetChanged()
            }

            override fun onError(anError: ANError?) {
                API.handleErrorResponse(this@RewardIndexActivity, anError!!)
                // Both progress indicators are cleared on error as well, so a failed
                // pull-to-refresh does not leave the spinner running.
                swipeRefreshLayout.isRefreshing = false
                loadingDialog.dismissIfNeeded()
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // The count set in onCreate is not otherwise updated, so it is reread from preferences
        // every time the screen comes back to the front.
        pointTextView.text = Utils.addThousandSeparator(preferences.getInt("stamps"))
    }
}
