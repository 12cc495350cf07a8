package melvilia.id.android.core

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog

object Alert {
    /**
     * A dialog with the message and an OK button that closes it. Nothing is shown when the
     * context is an activity that is already finishing, as an answer arriving after the user left
     * the screen would otherwise crash the app.
     */
    fun dialog(context: Context, message: String) {
        if (context is Activity && (context.isFinishing || context.isDestroyed)) {
            return
        }
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
