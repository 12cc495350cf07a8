/*
 * Shows a confirmation dialog for redeeming one reward, looked up by id, with its image, name and
 * stamp cost. The redeem button posts the stored mobile number and the reward id to CRMAPI. On
 * success, the dialog saves the returned stamp balance in preferences, closes the loading dialog
 * and itself, then notifies the listener. Callers must create it through instantiate, which sets
 * rewardID and the shared listener before show.
 */
package melvilia.id.android.activities.rewards

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import melvilia.id.android.R
import melvilia.id.android.core.API
import melvilia.id.android.core.CRMAPI
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Utils
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.Reward
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.facebook.drawee.view.SimpleDraweeView
import org.json.JSONObject

class RedemptionConfirmationDialog: DialogFragment() {

    interface RedemptionListener { fun onSuccess() }

    /**
     * Set only by instantiate; a dialog created any other way keeps 0 and is looked up with
     * Reward.byId(0).
     */
    var rewardID: Int? = 0
    lateinit var preferences: Preferences
    lateinit var loadingDialog: LoadingDialog

    companion object {
        /**
         * Held in the companion object, so every instance shares one listener and each instantiate
         * call replaces it for all of them.
         */
        lateinit var listener: RedemptionListener

        fun instantiate(id: Int, redeemListener: RedemptionListener): DialogFragment {
            val dialog = RedemptionConfirmationDialog()
            this.listener = redeemListener
            dialog.rewardID = id
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.redemption_confirmation_dialog, container, false)
    }

    /**
     * Setup happens here because the view from onCreateView already exists, which the view!!
     * lookups rely on.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        preferences = Preferences(context!!)
        loadingDialog = LoadingDialog(context!!)

        // A transparent window background leaves only the inflated layout's own shape visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // A dialog the system rebuilt without instantiate has no reward and closes itself.
        val reward = Reward.byId(rewardID!!) ?: return dismiss()

        view!!.findViewById<SimpleDraweeView>(R.id.rewardImage).setImageURI(reward.imageUrl)
        view!!.findViewById<TextView>(R.id.rewardNameTextView).text = reward.name
        view!!.findViewById<TextView>(R.id.pointTextView).text = Utils.addThousandSeparator(reward.stampsToRedeem)

        // The safe calls mean that if the dialog or the button is missing, no click handler is
        // attached.
        dialog?.findViewById<CardView>(R.id.redeemButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The loading dialog is shown before the request and closed in both callbacks.
                loadingDialog.show()
                val mobileNumber = preferences.getString("mobileNumber")
                val body = JSONObject()
                // The merchant and store values are fixed and sent with every redemption.
                body.put("merchant", "562076")
                body.put("store", "916")
                body.put("user", mobileNumber)
                body.put("reward", rewardID!!)

                CRMAPI.createPostRequest(context!!, "redemptions/redeem-reward", body).getAsJSONObject(object: JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        // The new balance comes from membership.stamps and is stored before the
                        // listener runs, so code reading "stamps" afterwards sees the updated
                        // value.
                        preferences.set("stamps", response.getJSONObject("membership").getInt("stamps"))
                        loadingDialog.dismissIfNeeded()
                        dismiss()
                        listener.onSuccess()
                    }

                    override fun onError(anError: ANError?) {
                        loadingDialog.dismissIfNeeded()
                        // On error the confirmation dialog stays open, so the user can press
                        // redeem again or cancel.
                        API.handleErrorResponse(context!!, anError!!)
                    }
                })
            }
        })

        dialog?.findViewById<RelativeLayout>(R.id.cancelButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }
}
