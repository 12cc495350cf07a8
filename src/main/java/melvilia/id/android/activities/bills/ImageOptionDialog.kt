/*
 * Shows a bottom sheet with two image actions and a close row. A tap on an action passes the
 * matching Option to the listener set through instantiate and then closes the sheet. setupDialog
 * builds the content view and wires all three rows.
 */
package melvilia.id.android.activities.bills

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

import melvilia.id.android.R

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ImageOptionDialog : BottomSheetDialogFragment() {
    companion object {
        /**
         * The listener is kept in a field rather than in arguments, so only a sheet made here has
         * one; a sheet the system rebuilds closes itself.
         */
        fun instantiate(listener: ImageOptionListener): ImageOptionDialog {
            val bottomSheet = ImageOptionDialog()
            bottomSheet.optionListener = listener
            return bottomSheet
        }
    }

    interface ImageOptionListener {
        fun onSelected(option: Option)
    }

    /**
     * Each option carries a text label; only the enum constant itself is passed to the listener.
     */
    enum class Option(val value: String) {
        CHANGE_IMAGE("Change Image"),
        DELETE_IMAGE("Delete Image")
    }

    lateinit var holder: Dialog
    lateinit var optionListener: ImageOptionListener

    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        // Kept before the listener check, so holder is set even when the sheet closes at once.
        holder = dialog
        super.setupDialog(dialog, style)
        if (!::optionListener.isInitialized) return dismiss()
        val view = View.inflate(context, R.layout.fragment_image_option_dialog, null)
        dialog.setContentView(view)

        // The listener runs before dismiss, so the caller gets the choice while the sheet is still
        // attached.
        dialog.findViewById<LinearLayout>(R.id.changeImage)!!.setOnClickListener {
            optionListener.onSelected(Option.CHANGE_IMAGE)
            dismiss()
        }

        dialog.findViewById<LinearLayout>(R.id.deleteImage)!!.setOnClickListener {
            optionListener.onSelected(Option.DELETE_IMAGE)
            dismiss()
        }

        // Closes the sheet without calling the listener, so the caller gets no option.
        dialog.findViewById<LinearLayout>(R.id.dismissLayout)!!.setOnClickListener {
            dismiss()
        }
    }
}
