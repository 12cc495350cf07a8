/*
 * Starting screen that asks whether the user already has login details. Yes opens login; no opens
 * the password recovery screen with the fromIntroduction flag, which makes it show the other
 * title. The register option is hidden only when the server type is PRODUCTION.
 */
package melvilia.id.android.auth

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.core.Server

import kotlinx.android.synthetic.main.activity_introduction.*

class IntroductionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introduction)

        if (Server.serverType == Server.EnvironmentType.PRODUCTION){
            registerLayout.visibility = View.GONE
        }else{
            registerLayout.visibility = View.VISIBLE
        }
    }

    fun yesOnClick(view: View) {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    fun noOnClick(view: View) {
        val intent = Intent(this, ForgetPasswordActivity::class.java)
        intent.putExtra("fromIntroduction", true)
        startActivity(intent)
    }

    fun registerOnClick(view: View) {
        startActivity(Intent(this, RegistrationActivity::class.java))
    }
}
