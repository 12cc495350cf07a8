/*
 * Shows the email from the "email" extra, masked by Utils, as the address where reset information
 * was sent. The OK handler returns to the login screen.
 */
package melvilia.id.android.auth

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.core.Utils

import kotlinx.android.synthetic.main.activity_reset_confimation.*

class ResetConfimationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_confimation)

        instrucstionTextView.text = "Kami telah mengirimkan informasi ke email Anda: ${Utils.maskEmail(intent.getStringExtra("email"))}"
    }

    fun okOnClick(view: View) {
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK clears the current task, so login becomes its only activity and
        // back does not return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
}
