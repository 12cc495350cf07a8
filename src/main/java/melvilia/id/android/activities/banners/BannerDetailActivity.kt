/*
 * Shows one banner's title, validity, HTML description and image, all taken from the launching
 * intent's extras, and returns the banner id to the caller when its action button is tapped.
 * onCreate builds a CSS prefix and loads the Banner that matches the id extra before it calls
 * setupUI. setupUI reads both css and banner, so it has to run after them.
 */
package melvilia.id.android.activities.banners

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.core.MelviliaButtonLayout
import melvilia.id.android.core.Session
import melvilia.id.android.core.hide
import melvilia.id.android.core.show
import melvilia.id.android.models.Banner
import melvilia.id.android.models.ServiceInstance

import com.facebook.drawee.view.SimpleDraweeView

class BannerDetailActivity : AppCompatActivity() {

    lateinit var banner: Banner
    /**
     * Holds the style block that setupUI prepends to the description HTML; it stays empty until
     * onCreate assigns it.
     */
    var css = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_banner_detail)

        css = "<style>@font-face { font-family: futura; src: url('file:///android_res/font/nunito_regular.ttf'); }html, body, div, span, applet, object, iframe, h1, h2, h3, h4, h5, h6, p, \n" +
            "blockquote, pre, a, abbr, acronym, address, big, cite, code, del, dfn, em, img, \n" +
            "ins, kbd, q, s, samp, small, strike, strong, sub, sup, tt, var, b, u, i, center, \n" +
            "dl, dt, dd, ol, ul, li, fieldset, form, label, legend, table, caption, tbody, \n" +
            "tfoot, thead, tr, th, td, article, aside, canvas, details, embed, figure, figcaption, \n" +
            "footer, header, hgroup, menu, nav, output, ruby, section, summary, time, mark, audio, \n" +
            "video { margin: 0; padding: 0; border: 0; font-size: 100%; font: inherit;\n" +
            "vertical-align: baseline;} article, aside, details, figcaption, figure, footer, \n" +
            "header, hgroup, menu, nav, section { display: block; } body { line-height: 1; font-family:futura; p { font-family: futura; } }\n" +
            "ol, ul { list-style: none; } blockquote, q { quotes: none; } blockquote:before, \n" +
            "blockquote:after, q:before, q:after { content: ''; content: none; } table {\n" +
            "border-collapse: collapse; border-spacing: 0; } p, li { color: #2B131A; font-size: 14px;\n" +
            "line-height: 1.7; font-family: futura; } p { padding-bottom: 10px; }\n" +
            "a { color: #00A79D; font-size: 14px; text-decoration: none; } em { font-style: italic; }\n" +
            "strong { font-weight: 900; } ul { list-style: circle; padding: 0 0 10px 27px; }\n" +
            "ol { list-style-type: decimal; padding: 0 0 10px 27px; }</style>"

        val bannerId = intent.getIntExtra("id", 0)
        // A missing id extra falls back to 0, and the !! throws NullPointerException when
        // Banner.get finds no match, so the activity fails during launch.
        banner = Banner.get(bannerId)!!
        setupUI()
    }

    private fun setupUI() {
        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = intent.getStringExtra("title")

        val validUntilTextView = findViewById<TextView>(R.id.validUntilTextView)
        // If the validity extra is missing, the string template yields the text Valid until null.
        validUntilTextView.text = "Valid until ${intent.getStringExtra("validity")}"

        val webView = findViewById<WebView>(R.id.webView)
        // The base URL and history URL are both empty; if the description extra is missing,
        // concatenation appends the text null after the CSS.
        webView.loadDataWithBaseURL("", css + intent.getStringExtra("description"), "text/html", "UTF-8", "")

        val imageView = findViewById<SimpleDraweeView>(R.id.imageView)
        imageView.setImageURI(intent.getStringExtra("image"))

        // The back icon's color follows the line-of-business type: blue for METRONET users and
        // orange for every other type.
        if (Session.getUserType(this) == ServiceInstance.lineBusinessType.METRONET) {
            val ivButton = findViewById<ImageView>(R.id.ic_back)
            ivButton.background = resources.getDrawable(R.drawable.ic_back_blue)
        } else {
            val ivButton = findViewById<ImageView>(R.id.ic_back)
            ivButton.background = resources.getDrawable(R.drawable.ic_back_orange)
        }

        // Whether the button layout is shown comes from the stored Banner, not from an intent
        // extra.
        if (banner.isShowButton()) {
            val buttonLayout = findViewById<MelviliaButtonLayout>(R.id.buttonLayout)
            show(buttonLayout)
        } else {
            val buttonLayout = findViewById<MelviliaButtonLayout>(R.id.buttonLayout)
            hide(buttonLayout)
        }
    }

    /**
     * Finishing without calling setResult leaves the caller with RESULT_CANCELED.
     */
    fun backOnClick(view: View) {
        finish()
    }

    fun buttonLayoutOnClick(view: View) {
        // The launching intent is reused as the result, so the caller gets back its original
        // extras plus the banner id, along with RESULT_OK.
        intent.putExtra("id", banner.id)
        setResult(Activity.RESULT_OK, intent)

        finish()
    }
}
