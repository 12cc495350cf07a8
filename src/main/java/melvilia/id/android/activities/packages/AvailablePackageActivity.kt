/*
 * Shows the packages list by placing a new PackagesFragment into this screen's contentLayout
 * container when the screen is created.
 */
package melvilia.id.android.activities.packages

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.fragments.tabs.PackagesFragment

class AvailablePackageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_available_package)

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.contentLayout, PackagesFragment())
        // Commits even if the activity state was already saved, so after a restore the fragment
        // may be missing.
        transaction.commitAllowingStateLoss()
    }
}
