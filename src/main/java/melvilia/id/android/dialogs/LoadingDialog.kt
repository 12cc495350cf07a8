/*
 * Non-cancelable, untitled dialog with a transparent window that shows the loading layout while
 * work runs.
 */
package melvilia.id.android.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window

import melvilia.id.android.R

class LoadingDialog(context: Context) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.loading_view)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(false)
    }

    /**
     * Callers may call this in any state; it dismisses only a dialog that is showing.
     */
    fun dismissIfNeeded() {
        if (isShowing)
            dismiss()
    }
}
