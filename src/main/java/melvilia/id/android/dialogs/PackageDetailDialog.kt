/*
 * Shows one internet package in a bottom sheet and reports the user's hardware choice to the
 * caller. onCreateDialog makes the sheet open fully expanded. setupDialog fills the views from
 * homePackage and picks the starting value of type from the two hardware fees. The buy and rent
 * rows change type and restyle through setupLayoutBuyRent. The select button passes type to
 * optionListener and closes the sheet.
 */
package melvilia.id.android.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import melvilia.id.android.R
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.core.Constants
import melvilia.id.android.core.Utils
import melvilia.id.android.models.RegisterPackages

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet with one package's details and a buy/rent hardware choice. Build it with
 * instantiate(), because setupDialog reads the lateinit optionListener and homePackage; a sheet
 * the system rebuilds without them closes itself.
 */
class PackageDetailDialog: BottomSheetDialogFragment() {

    lateinit var optionListener: SelectedPackageListener
    lateinit var homePackage: RegisterPackages
    /**
     * Null until setupDialog runs. It stays null when both hardware fees are 0, and that null is
     * what onSelected then receives.
     */
    var type: Constants.PackageType? = null
    lateinit var holder: Dialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet view exists only once the dialog is shown, so the expansion waits for the show
        // callback.
        dialog.setOnShowListener { shownDialog ->
            val d = shownDialog as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            // Expanding opens the sheet at full height instead of the collapsed peek height. The
            // !! throws if the Material sheet container id is not in the dialog.
            BottomSheetBehavior.from(bottomSheet!!).state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        // Keeps the dialog that setupDialog received; nothing else in this class reads it.
        holder = dialog
        // The base setup runs before the homePackage check, so even the dialog that dismisses
        // itself is set up normally.
        super.setupDialog(dialog, style)
        // Rebuilt by the system (rotation, restored process) without instantiate(), the sheet has
        // no package to show, so it closes.
        if (!::homePackage.isInitialized) {
            dismiss()
            return
        }
        val contentView = View.inflate(
            context, R.layout.bottom_sheet_package_detail, null
        )
        dialog.setContentView(contentView)

        dialog.findViewById<TextView>(R.id.packageTitle).text = homePackage.name
        // Speed and price go through the same thousand-separator helper; price and the fee fields
        // also get an "Rp " prefix.
        dialog.findViewById<TextView>(R.id.speedDescTextView).text = Utils.addThousandSeparator(homePackage.speed)
        dialog.findViewById<TextView>(R.id.priceDescTextView).text = "Rp " + Utils.addThousandSeparator(homePackage.price)
        dialog.findViewById<TextView>(R.id.descriptionTextView).text = "Dapat digunakan untuk ${homePackage.bestUseFor} perangkat"

        // Show the hardware option the package offers: buy and rent, buy only, or rent only
        if (homePackage.hardwareFeeBuy != 0) {
            // Both fees non-zero shows the two-choice layout with BUY as the starting type. For
            // example, buy 300000 and rent 50000 fill both price rows, and type is BUY until the
            // user taps rent.
            if (homePackage.hardwareFeeRent != 0) {
                type = Constants.PackageType.BUY
                dialog.findViewById<LinearLayout>(R.id.buyRentLayout).visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.buyPriceTextView).text = "Rp " + Utils.addThousandSeparator(homePackage.hardwareFeeBuy)
                dialog.findViewById<TextView>(R.id.rentPriceTextView).text = "Rp " + Utils.addThousandSeparator(homePackage.hardwareFeeRent)
            } else {
                type = Constants.PackageType.BUY
                dialog.findViewById<LinearLayout>(R.id.modemOnlyLayout).visibility = View.VISIBLE
                dialog.findViewById<TextView>(R.id.modemOnlyPriceTextView).text = "Rp " + Utils.addThousandSeparator(homePackage.hardwareFeeBuy)
            }
        } else if (homePackage.hardwareFeeRent != 0) {
            type = Constants.PackageType.RENT
            dialog.findViewById<LinearLayout>(R.id.rentOnlyLayout).visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.rentOnlyPriceTextView).text = "Rp " + Utils.addThousandSeparator(homePackage.hardwareFeeRent)
        }

        // ipDynamic picks between the two label texts instead of hiding the view.
        if (homePackage.ipDynamic) {
            dialog.findViewById<TextView>(R.id.ipDynamic).text = "IP Dynamic Private"
        } else {
            dialog.findViewById<TextView>(R.id.ipDynamic).text = "IP Dynamic Public"
        }

        // Each of these feature rows is set to VISIBLE or GONE both ways, so the layout's default
        // visibility does not matter.
        if (homePackage.wifiModem) {
            dialog.findViewById<TextView>(R.id.wifiModem).visibility = View.VISIBLE
        } else {
            dialog.findViewById<TextView>(R.id.wifiModem).visibility = View.GONE
        }

        if (homePackage.freeMelviliaWifi) {
            dialog.findViewById<LinearLayout>(R.id.melviliaWifiAccess).visibility = View.VISIBLE
        } else {
            dialog.findViewById<LinearLayout>(R.id.melviliaWifiAccess).visibility = View.GONE
        }

        if (homePackage.freeMelviliaVideo) {
            dialog.findViewById<LinearLayout>(R.id.melviliaVideoAccess).visibility = View.VISIBLE
        } else {
            dialog.findViewById<LinearLayout>(R.id.melviliaVideoAccess).visibility = View.GONE
        }

        // Passes whatever type is current: the starting choice, the last tapped row, or null when
        // the package has no hardware fee.
        dialog.findViewById<MelviliaButtonLayout>(R.id.selectThisPackageButton).setOnClickListener {
            optionListener.onSelected(type)
            dismiss()
        }

        // The buy and rent rows sit inside buyRentLayout, which is shown only when both fees are
        // non-zero. A tap stores the choice first, because setupLayoutBuyRent reads type to decide
        // which row to highlight.
        dialog.findViewById<LinearLayout>(R.id.buyLayout).setOnClickListener {
            type = Constants.PackageType.BUY
            setupLayoutBuyRent()
        }

        dialog.findViewById<LinearLayout>(R.id.rentLayout).setOnClickListener {
            type = Constants.PackageType.RENT
            setupLayoutBuyRent()
        }

    }

    /**
     * Highlights the chosen row with the yellow background and white text, and resets the other
     * row to the plain background and black text. Any type other than BUY, null included, takes
     * the rent branch. Each lookup uses safe calls, so nothing happens when the dialog or a view
     * is absent.
     */
    fun setupLayoutBuyRent() {
        if (type == Constants.PackageType.BUY) {
            dialog?.let {
                dialog?.findViewById<LinearLayout>(R.id.buyLayout)?.setBackgroundResource(R.drawable.rounded_yellow)}
            dialog?.let {
                dialog?.findViewById<TextView>(R.id.buyTextView)?.setTextColor(
                    resources.getColor(
                        R.color.white
                    )
                )
            }
            dialog?.let {
                dialog?.findViewById<TextView>(R.id.buyPriceTextView)?.setTextColor(
                    resources.getColor(
                        R.color.white
                    )
                )
            }
            dialog?.let { dialog?.findViewById<LinearLayout>(R.id.rentLayout)?.setBackgroundResource(R.drawable.rounded) }
            dialog?.let {
                dialog?.findViewById<TextView>(R.id.rentTextView)?.setTextColor(
                    resources.getColor(
                        R.color.black
                    )
                )
            }
            dialog?.let {
                dialog?.findViewById<TextView>(R.id.rentPriceTextView)?.setTextColor(
                    resources.getColor(
                        R.color.black
                    )
                )
            }
        } else {
            dialog?.let {
                dialog?.findViewById<LinearLayout>(R.id.rentLayout)?.setBackgroundResource(R.drawable.rounded_yellow)
            }
            dialog?.let {
                dialog?.findViewById<TextView>(R.id.rentTextView)?.setTextColor(
                    resources.getColor(
                        R.color.white
                    )
                )
            }
            dialog?.let {
                dialog?.findViewById<TextView>(R.id.rentPriceTextView)?.setTextColor(
                    resources.getColor(
                        R.color.white
                    )
                )
            }
            dialog?.let {
                dialog?.findViewById<LinearLayout>(R.id.buyLayout)?.setBackgroundResource(R.drawable.rounded)
            }
            dialog?.let {
                dialog?.findViewById<TextView>(R.id.buyTextView)?.setTextColor(
                    resources.getColor(
                        R.color.black
                    )
                )
            }
            dialog?.let {
                dialog?.findViewById<TextView>(R.id.buyPriceTextView)?.setTextColor(
                    resources.getColor(
                        R.color.black
                    )
                )
            }
        }
    }

    /**
     * Implemented by the caller that opens the sheet; it is called once, right before the sheet
     * dismisses itself.
     */
    interface SelectedPackageListener {
        fun onSelected(type: Constants.PackageType?)
    }

    companion object {
        /**
         * Sets the two lateinit fields on a fresh instance. They are plain properties, not
         * fragment arguments.
         */
        fun instantiate(
            packageObject: RegisterPackages,
            listener: SelectedPackageListener
        ): PackageDetailDialog {
            val dialog = PackageDetailDialog()
            dialog.optionListener = listener
            dialog.homePackage = packageObject
            return dialog
        }
    }

}
