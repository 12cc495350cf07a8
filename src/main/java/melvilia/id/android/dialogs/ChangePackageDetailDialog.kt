/*
 * Bottom sheet that shows one package offered for a plan change and leads on to the confirmation
 * screen. instantiate stores the package first, then the framework calls onCreateDialog and
 * setupDialog, and setupDialog inflates the layout and fills it from that package. Each feature
 * row is switched between visible and gone by a package flag, and the wifi modem rows also depend
 * on the user type read from Session. Tapping the select button opens ChangePackageConfirmation
 * with the package id.
 */
package melvilia.id.android.dialogs

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import melvilia.id.android.R
import melvilia.id.android.activities.change_packages.ChangePackageConfirmation
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.core.Session
import melvilia.id.android.core.Utils
import melvilia.id.android.models.PackageForChange
import melvilia.id.android.models.ServiceInstance
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ChangePackageDetailDialog : BottomSheetDialogFragment() {
    /**
     * The dialog handed to setupDialog, kept for later access; it is set only once setupDialog has
     * run.
     */
    lateinit var holder: Dialog
    /**
     * Set only by instantiate, before setupDialog reads it. A sheet the system rebuilds without it
     * closes itself.
     */
    lateinit var packageInstance: PackageForChange

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet is expanded when it is shown because its container view exists only by then; a
        // sheet left peeking would hide the lower rows.
        dialog.setOnShowListener { di ->
            val d = di as BottomSheetDialog
            // design_bottom_sheet is the container created by the Material bottom sheet dialog;
            // the !! throws if it is missing.
            val bottomSheet =
                d.findViewById(R.id.design_bottom_sheet) as FrameLayout?
            val behavior = BottomSheetBehavior.from(
                bottomSheet!!
            )
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        holder = dialog
        super.setupDialog(dialog, style)
        // Rebuilt by the system (rotation, restored process) without instantiate(), the sheet has
        // no package to show, so it closes.
        if (!::packageInstance.isInitialized) {
            dismiss()
            return
        }
        // The layout is inflated with no parent, and every lookup below expects these ids to exist
        // in it; a missing id returns null and throws on access.
        dialog.setContentView(View.inflate(context, R.layout.bottom_sheet_package_for_change, null))
        dialog.findViewById<TextView>(R.id.nameTextView).text = packageInstance.name
        dialog.findViewById<TextView>(R.id.bandwithTextView).text = packageInstance.bandwith.toString()
        // The price is shown as "Rp" plus the dot-grouped cost, so a cost of 350000 reads "Rp
        // 350.000".
        dialog.findViewById<TextView>(R.id.costTextView).text = "Rp ${Utils.addThousandSeparator(packageInstance.cost)}"
        dialog.findViewById<TextView>(R.id.descriptionTextView).text = packageInstance.bestUsedFor
        // The two modem rows show only when the package has a modem and the user type is not
        // METRONET; in every other case both are hidden.
        if (packageInstance.wifiModem) {
            // Hide if Metronet
            if (Session.getUserType(context!!) == ServiceInstance.lineBusinessType.METRONET) {
                dialog.findViewById<TextView>(R.id.wifiModem).visibility = View.GONE
                dialog.findViewById<TextView>(R.id.wifiModem2).visibility = View.GONE
            }
            else {
                dialog.findViewById<TextView>(R.id.wifiModem).visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.wifiModem2).visibility = View.VISIBLE
            }
        } else {
            dialog.findViewById<TextView>(R.id.wifiModem).visibility = View.GONE
            dialog.findViewById<TextView>(R.id.wifiModem2).visibility = View.GONE
        }

        if (packageInstance.ipDynamicPrivate) {
            dialog.findViewById<TextView>(R.id.ipDynamic).visibility = View.VISIBLE
        } else {
            dialog.findViewById<TextView>(R.id.ipDynamic).visibility = View.GONE
        }

        if (packageInstance.ipDynamicPublic) {
            dialog.findViewById<TextView>(R.id.ipDynamicPublic).visibility = View.VISIBLE
        } else {
            dialog.findViewById<TextView>(R.id.ipDynamicPublic).visibility = View.GONE
        }

        if (packageInstance.freeMelviliaWifi) {
            dialog.findViewById<LinearLayout>(R.id.melviliaWifiAccess).visibility = View.VISIBLE
        } else {
            dialog.findViewById<LinearLayout>(R.id.melviliaWifiAccess).visibility = View.GONE
        }

        if (packageInstance.freeMelviliaVideo) {
            dialog.findViewById<LinearLayout>(R.id.melviliaVideoAccess).visibility = View.VISIBLE
        } else {
            dialog.findViewById<LinearLayout>(R.id.melviliaVideoAccess).visibility = View.GONE
        }

        // The sheet stays open after confirmation starts, and only the package id is passed, under
        // the key "id".
        dialog.findViewById<MelviliaButtonLayout>(R.id.selectThisPackageButton).setOnClickListener {
            val intent = Intent(context, ChangePackageConfirmation::class.java)
            intent.putExtra("id", packageInstance.id)
            // context!! throws if the fragment has been detached by the time of the tap.
            context!!.startActivity(intent)
        }
    }

    companion object {
        /**
         * The package goes into a field and not into the fragment arguments, so it is lost when
         * the system recreates the fragment.
         */
        fun instantiate(packageObject: PackageForChange): ChangePackageDetailDialog {
            val fragment = ChangePackageDetailDialog()
            fragment.packageInstance = packageObject
            return fragment
        }
    }
}
