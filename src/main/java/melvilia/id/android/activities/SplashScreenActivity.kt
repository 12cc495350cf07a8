/*
 * Routes the app's first screen without showing a layout. A valid session goes to MainActivity.
 * Otherwise the "successLogin" preference sends returning users to LoginActivity and new users to
 * IntroductionActivity.
 */
package melvilia.id.android.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import melvilia.id.android.MainActivity
import melvilia.id.android.auth.IntroductionActivity
import melvilia.id.android.auth.LoginActivity
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session

class SplashScreenActivity : AppCompatActivity() {
    lateinit var preferences: Preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = Preferences(this)

        val destinationIntent = if (Session.isAuthenticated(this)) {
            Intent(this, MainActivity::class.java)
        } else {
            val successLogin = preferences.getBoolean("successLogin")

            if (successLogin) {
                Intent(this, LoginActivity::class.java)
            } else {
                Intent(this, IntroductionActivity::class.java)
            }
        }

        startActivity(destinationIntent)
        // Finishing removes the splash screen from the back stack, so Back from the next screen
        // does not return here.
        finish()
    }
}
