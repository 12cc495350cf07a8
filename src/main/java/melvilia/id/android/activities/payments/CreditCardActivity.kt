/*
 * Shows the credit card autodebit registration instructions, themed blue for METRONET sessions and
 * orange for every other user type. onCreate picks drawables and strings by user type, renders the
 * HTML instruction text, then turns the email address inside that text into a link that opens an
 * email app chooser. The two click handlers open the authorization form PDF in an external viewer
 * or close the screen.
 */
package melvilia.id.android.activities.payments

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.core.Session
import melvilia.id.android.models.ServiceInstance

import kotlinx.android.synthetic.main.activity_credit_card.*

class CreditCardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credit_card)

        // Only METRONET gets the blue drawables and the metronet string resources; any other user
        // type falls through to the orange defaults below.
        if (Session.getUserType(this@CreditCardActivity) == ServiceInstance.lineBusinessType.METRONET) {
            val colorBlue = resources.getColor(R.color.colorPrimary)

            backIcon.setImageResource(R.drawable.ic_back_blue)
            circle1.setBackgroundResource(R.drawable.blue_background_circle)
            circle2.setBackgroundResource(R.drawable.blue_background_circle)
            circle3.setBackgroundResource(R.drawable.blue_background_circle)
            circle4.setBackgroundResource(R.drawable.blue_background_circle)
            circle5.setBackgroundResource(R.drawable.blue_background_circle)

            descriptionTextView.text = resources.getString(R.string.cc_info_metronet)

            // The two-argument Html.fromHtml exists only from API 24 (N), so older devices use the
            // deprecated one-argument form with the same markup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                creditCardText.text = Html.fromHtml("Kirimkan form ini beserta foto tampak depan kartu kredit Anda melalui email ke <b>cc_auto@provider.example</b> dengan judul email \"Pendaftaran Kartu Kredit Autodebit [<i>ID Akun Billing</i>].\"", Html.FROM_HTML_MODE_COMPACT)
            } else {
                creditCardText.text = Html.fromHtml("Kirimkan form ini beserta foto tampak depan kartu kredit Anda melalui email ke <b>cc_auto@provider.example</b> dengan judul email \"Pendaftaran Kartu Kredit Autodebit [<i>ID Akun Billing</i>].\"")
            }
            // This colour is applied to the clickable span that makeLinks attaches later, not to
            // the plain text.
            creditCardText.setLinkTextColor(colorBlue)

            creditCard5TextView.text = resources.getString(R.string.cc_5_metronet)
        } else {
            val colorOrange = resources.getColor(R.color.orange)

            backIcon.setImageResource(R.drawable.ic_back_orange)
            circle1.setBackgroundResource(R.drawable.circle)
            circle2.setBackgroundResource(R.drawable.circle)
            circle3.setBackgroundResource(R.drawable.circle)
            circle4.setBackgroundResource(R.drawable.circle)
            circle5.setBackgroundResource(R.drawable.circle)

            descriptionTextView.text = resources.getString(R.string.cc_info)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                creditCardText.text = Html.fromHtml("Kirimkan form ini beserta foto tampak depan kartu kredit kamu melalui email ke <b>cc_auto@provider.example</b> dengan judul email \"Pendaftaran Kartu Kredit Autodebit [<i>ID Akun Billing</i>].\"", Html.FROM_HTML_MODE_COMPACT)
            } else {
                creditCardText.text = Html.fromHtml("Kirimkan form ini beserta foto tampak depan kartu kredit kamu melalui email ke <b>cc_auto@provider.example</b> dengan judul email \"Pendaftaran Kartu Kredit Autodebit [<i>ID Akun Billing</i>].\"")
            }
            creditCardText.setLinkTextColor(colorOrange)

            creditCard5TextView.text = resources.getString(R.string.cc_5)
        }

        // This must run after creditCardText is set in either branch, because makeLinks builds its
        // spans from the current text. The search matches the rendered text, where the bold tags
        // are already gone.
        creditCardText.makeLinks(Pair("cc_auto@provider.example", View.OnClickListener {
            // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:cc_auto@provider.example")
            startActivity(Intent.createChooser(emailIntent, "Pendaftaran Kartu Kredit"))
        }))
    }

    // SpannableString copies the existing spans, so the bold and italic styling from fromHtml
    // survives. Each pair links the first match of its phrase only: if the phrase appears twice,
    // only the earlier one becomes clickable.
    fun TextView.makeLinks(vararg links: Pair<String, View.OnClickListener>) {
        val spannableString = SpannableString(text)
        for (link in links) {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Clear the selection left by the click
                    Selection.setSelection((widget as TextView).text as Spannable, 0)
                    widget.invalidate()

                    // Handle the click
                    link.second.onClick(widget)
                }
            }

            val startIndexOfLink = text.toString().indexOf(link.first)

            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.first.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Without LinkMovementMethod the TextView does not pass touches to ClickableSpan, and the
        // link would not respond.
        movementMethod = LinkMovementMethod.getInstance()
        setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    fun downloadOnClick(view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        // ACTION_VIEW hands the PDF URL to whichever installed app handles it.
        intent.data = Uri.parse("https://www.provider.example/assets/doc/forms/credit-card-authorization-form.pdf")
        startActivity(intent)
    }

    fun backOnClick(view: View) {
        // Closing the activity returns to the previous screen on the back stack.
        finish()
    }
}
