/*
 * Shows a confirmation dialog after a password change, with the account email, and on OK restarts
 * the app at the login screen. instantiate sets email and username. onActivityCreated styles the
 * window, binds the email text and wires the OK button.
 */
package melvilia.id.android.dialogs

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import melvilia.id.android.R
import melvilia.id.android.auth.LoginActivity
import melvilia.id.android.core.MelviliaButtonLayout

class SuccessChangePasswordDialog : DialogFragment() {

    /**
     * Both default to empty and are plain properties, so an instance built without instantiate
     * shows an empty email and passes an empty username.
     */
    var email = ""
    var username = ""
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.successful_change_password,container,false)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With back and outside taps ignored, the OK button is the only way to close the dialog.
        dialog?.setCancelable(false)
        dialog?.findViewById<MelviliaButtonLayout>(R.id.okButtonOnClick)?.setOnClickListener {
            val intent = Intent(context, LoginActivity::class.java)
            // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
            // LoginActivity becomes its root and back cannot return to the password screens.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or  Intent.FLAG_ACTIVITY_NEW_TASK
            // The "username" extra carries the value given to instantiate into LoginActivity.
            intent.putExtra("username", username)
            startActivity(intent)
            dismiss()
        }
        dialog?.findViewById<TextView>(R.id.emailTextView)?.text = email
    }

    companion object {
        fun instantiate(email: String, username: String): DialogFragment {
            val fragment = SuccessChangePasswordDialog()
            fragment.email = email
            fragment.username = username
            return fragment
        }
    }

}
