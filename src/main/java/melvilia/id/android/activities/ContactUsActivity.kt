/*
 * Shows contact details and links to outside apps, branded by the session's user type. onCreate
 * picks either the METRONET or the home set of logos, colours, phone number and email, and fills
 * telephoneNumber and emailAddress. The click handlers read those two fields. Each social button
 * checks with getPackageInfo whether the app is installed and, if it is not, falls back to the
 * in-app WebviewActivity through openWebView, or for WhatsApp to its store page.
 */
package melvilia.id.android.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import melvilia.id.android.R
import melvilia.id.android.core.Constants
import melvilia.id.android.core.Session
import melvilia.id.android.models.ServiceInstance
import kotlinx.android.synthetic.main.activity_contact_us.*

class ContactUsActivity : AppCompatActivity() {
    // Both lateinit fields are assigned in each branch of onCreate, so they are set before any
    // click handler can read them.
    lateinit var telephoneNumber: String
    lateinit var emailAddress: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)

        val userType = Session.getUserType(this)

        // Every user type other than METRONET, including an unset one, gets the home branding,
        // contacts and visible homeLayout.
        if (userType == ServiceInstance.lineBusinessType.METRONET) {
            icon.setBackgroundResource(R.drawable.ic_logo_biznetmetronet)
            homeLayout.visibility = View.GONE
            telephoneNumber = Constants.METRONET_TELEPHONE
            emailAddress = Constants.METRONET_EMAIL
            melviliaTexView.text = "ACMENET CUSTOMER CARE"
            iconCall.setBackgroundResource(R.drawable.ic_contact_call)
            iconWA.setBackgroundResource(R.drawable.ic_wa_blue)
            iconEmail.setBackgroundResource(R.drawable.ic_contact_email)
            back.setBackgroundResource(R.drawable.ic_back_blue)

        } else {
            icon.setBackgroundResource(R.drawable.ic_logo_biznethome)
            homeLayout.visibility = View.VISIBLE
            telephoneNumber = Constants.HOME_TELEPHONE
            emailAddress = Constants.HOME_EMAIL
            melviliaTexView.text = "ACMENET HOME CARE"
            iconCall.setBackgroundResource(R.drawable.ic_contact_call_oren)
            iconWA.setBackgroundResource(R.drawable.ic_wa_orange)
            iconEmail.setBackgroundResource(R.drawable.ic_contact_email_oren)
            back.setBackgroundResource(R.drawable.ic_back_orange)
        }

        telephoneTextView.text = this.telephoneNumber //Telephone
        email.text = this.emailAddress //Email
    }

    fun buttonBackOnClick(view: View) {
        finish()
    }

    // The message/rfc822 type limits the chooser to apps that handle email. EXTRA_EMAIL must be a
    // String array, even for a single recipient.
    fun openEmailOnClick(view: View) {
        val email = Intent(Intent.ACTION_SEND)
        email.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress)) //email
        email.type = "message/rfc822"
        startActivity(Intent.createChooser(email, "Pilih aplikasi pengirim email"))
    }

    fun buttonFacebookOnClick(view: View) {
        try {
            val versionCode = this.packageManager.getPackageInfo("com.facebook.katana", 0).versionCode
            val facebookUrl = if (versionCode >= 3002850) "fb://facewebmodal/f?href=" + Constants.FACEBOOK_URL else "fb://facewebmodal/f?href=" + Constants.FACEBOOK_URL
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl))
            startActivity(intent)
        } catch (e: PackageManager.NameNotFoundException) {
            openWebView(Constants.FACEBOOK_URL)
        }
    }

    // When WhatsApp is installed, the send link is pinned to its package. Otherwise the Play Store
    // listing opens in whatever app handles it, with no package set.
    fun buttonWhatsAppOnClick(view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        try {
            this.packageManager.getPackageInfo("com.whatsapp", 0)
            intent.data = Uri.parse("https://api.whatsapp.com/send?phone=6280000000000")
            intent.setPackage("com.whatsapp")
        } catch (e: PackageManager.NameNotFoundException) {
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp&hl=en_US")
        }
        startActivity(intent)
    }

    // Like the Facebook button: the profile link is pinned to the Instagram app, and if the app is
    // missing the web page opens in WebviewActivity.
    fun buttonInstagramOnClick(view: View) {
        try {
            this.packageManager.getPackageInfo("com.instagram.android", 0)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Constants.INSTAGRAM_URL))
            intent.setPackage("com.instagram.android")
            startActivity(intent)
        } catch (e: PackageManager.NameNotFoundException) {
            openWebView(Constants.INSTAGRAM_URL)
        }
    }

    // Same pattern for YouTube: open the link in the app if it is installed, otherwise in
    // WebviewActivity.
    fun youtubeOnClick(view: View) {
        try {
            this.packageManager.getPackageInfo("com.google.android.youtube", 0)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Constants.YOUTUBE_URL))
            intent.setPackage("com.google.android.youtube")
            startActivity(intent)
        } catch (e: PackageManager.NameNotFoundException) {
            openWebView(Constants.YOUTUBE_URL)
        }
    }

    // ACTION_DIAL only fills in the dialer and needs no call permission; the user still places the
    // call.
    fun phoneOnClick(view: View) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:" + this.telephoneNumber)
        startActivity(intent)
    }

    // The "url" extra is the one WebviewActivity loads.
    fun openWebView(url: String) {
        val intent = Intent(this, WebviewActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
    }
}
