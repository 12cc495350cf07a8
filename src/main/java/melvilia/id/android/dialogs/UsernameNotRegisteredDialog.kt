package melvilia.id.android.dialogs

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import melvilia.id.android.R
import melvilia.id.android.core.MelviliaButtonLayout

/**
 * Tells the user that the username typed on the forgot-password screen has no account. OK only
 * closes it, so the user can correct the username.
 */
class UsernameNotRegisteredDialog : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.username_not_registered_dialog, container, false)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.findViewById<MelviliaButtonLayout>(R.id.okButtonOnClick)?.setOnClickListener {
            dismiss()
        }
    }

}
