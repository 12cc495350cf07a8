/*
 * Drives the account tab and the screens it opens through the JobTest helpers: each test logs in
 * as the default customer or as 1000123402, opens the tab, taps entries by their visible text and
 * takes up the activity each tap starts. Endpoint replies come from the stub server, and a test
 * that needs a different reply calls answer before the step that makes the request. Checks read
 * view text and visibility, the intents that were started, toasts, alert messages, activity
 * results and the values stored in Preferences, so one test can follow a save all the way to the
 * profile screen that shows it.
 */
package melvilia.id.android.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import melvilia.id.android.JobTest
import melvilia.id.android.MainActivity
import melvilia.id.android.R
import melvilia.id.android.activities.ContactUsActivity
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.activities.accounts.Home.EditProfileActivity
import melvilia.id.android.activities.accounts.Metronet.EditBillingAccountActivity
import melvilia.id.android.activities.accounts.MyProfileActivity
import melvilia.id.android.activities.country_codes.CountryCodeIndexActivity
import melvilia.id.android.activities.packages.PackageHistoryActivity
import melvilia.id.android.activities.payments.CreditCardActivity
import melvilia.id.android.activities.rewards.RewardIndexActivity
import melvilia.id.android.auth.ChangePasswordActivity
import melvilia.id.android.core.Preferences
import melvilia.id.android.fragments.tabs.AccountFragment
import melvilia.id.android.fragments.tabs.MySubscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AccountJobsTest : JobTest() {

    /**
     * Clicks the bottom-navigation account item, then idles so pending main-looper work runs
     * before the caller reads views. It returns the same activity, so it can wrap logIn() in one
     * expression.
     */
    private fun accountTab(main: MainActivity): MainActivity {
        main.findViewById<View>(R.id.tab_account).performClick()
        idle()
        return main
    }

    /**
     * A missing id makes findViewById return null, and reading .text from it then throws, so a
     * layout change fails here rather than giving an empty string.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Robolectric removes the intent from its queue of started activities as it returns it, so
     * each call gets the next one. When nothing was started, the null fails against the declared
     * non-null Intent type.
     */
    private fun next(activity: Activity): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun accountTabShowsTheCustomerPlanStampsAndVersionAndEachEntryOpensItsScreen() {
        val main = accountTab(logIn())
        assertEquals("Budi", text(main, R.id.nameTextView))
        assertEquals("Internet 50 Mbps", text(main, R.id.packageNameTextView))
        // The value is ten days after the test's current date, printed as day, full month name and
        // year in the Indonesian locale. The check holds only if the app shows the same relative
        // date.
        val expiry = Calendar.getInstance().apply { add(Calendar.DATE, 10) }.time
        assertEquals("Aktif sampai: " + SimpleDateFormat("dd MMMM yyyy", Locale("in", "ID")).format(expiry), text(main, R.id.expiryDateTextView))
        assertEquals("Akun Pelanggan: 1000123401", text(main, R.id.customerIDTextView))
        assertEquals("75", text(main, R.id.pointTextView))
        assertEquals("Version 1.0 (1) DEV", text(main, R.id.versionCodeText))

        // mapOf keeps insertion order, so the entries are tapped in this order. Each tap's intent
        // is taken by next before the following tap, so a tap that starts nothing fails on its own
        // word.
        val screens = mapOf("Profil Saya" to MyProfileActivity::class.java, "Ubah Profil" to EditProfileActivity::class.java,
            "Akun Tagihan" to EditBillingAccountActivity::class.java, "Riwayat Paket" to PackageHistoryActivity::class.java,
            "Ubah Kata Sandi" to ChangePasswordActivity::class.java, "Kartu Kredit" to CreditCardActivity::class.java,
            "Hubungi Kami" to ContactUsActivity::class.java, "Poin" to RewardIndexActivity::class.java)
        for ((word, screen) in screens) {
            tap(main, word)
            // The word is passed as the assertion message so a failure names the entry that opened
            // the wrong screen.
            assertEquals(word, screen.name, next(main).component!!.className)
        }
        // These entries open WebviewActivity with the address in the "url" extra, not as intent
        // data, so the test reads both the component and the extra.
        val pages = mapOf("FAQ" to "https://www.isp.example/faq-home", "Tentang Melvilia" to "https://www.isp.example/company/about-us")
        for ((word, url) in pages) {
            tap(main, word)
            val page = next(main)
            assertEquals(WebviewActivity::class.java.name, page.component!!.className)
            assertEquals(url, page.getStringExtra("url"))
        }
        // This entry starts an intent whose data is the store link and has no component, so
        // dataString is checked instead of a class name.
        tap(main, "Beri Nilai Aplikasi")
        assertEquals("https://play.google.com/store/apps/details?id=melvilia.id.android", next(main).dataString)
    }

    @Test
    fun accountTabOpenedFirstShowsTheStoredProfileWhileTheStampsAreUnknown() {
        val home = logIn()
        // A membership reply whose stamps are null is set before MainActivity is created, so the
        // account fragment's first load gets it.
        answer("/crm/memberships/details", 200, """{"membership":{"stamps":null}}""")
        // The goTo extra makes the account tab the first one shown. The checks that follow require
        // the stored name, plan and version to appear even though the stamps are unknown.
        val main = launch(MainActivity::class.java, Intent(home, MainActivity::class.java).putExtra("goTo", R.id.tab_account))
        assertEquals("Budi", text(main, R.id.nameTextView))
        assertEquals("Internet 50 Mbps", text(main, R.id.packageNameTextView))
        assertEquals("Version 1.0 (1) DEV", text(main, R.id.versionCodeText))
    }

    @Test
    fun leavingTheAccountTabWhileItsRequestsFailKeepsTheAppRunning() {
        val main = logIn()
        tap(main, "Tagihan")
        // Both replies are set only after the "Tagihan" tap, so that earlier loading still gets
        // the normal stub answers and only the account tab's requests get status 0.
        answer("/crm/memberships/details", 0)
        answer("/api/islrest/", 0)
        main.findViewById<View>(R.id.tab_account).performClick()
        // This runs the tab's fragment transaction at once, so findFragmentById returns the
        // AccountFragment for the cast. Without it the lookup gives null and the cast throws.
        main.supportFragmentManager.executePendingTransactions()
        // The refresh is started but not idled, so the failing replies are handled only after the
        // tab switch below. The test passes if nothing throws and MySubscription ends up in the
        // content layout.
        startRefresh((main.supportFragmentManager.findFragmentById(R.id.contentLayout) as AccountFragment).requireView().findViewById(R.id.swipeRefresh))
        main.findViewById<View>(R.id.tab_my_subscription).performClick()
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.contentLayout) is MySubscription)
    }

    @Test
    fun myProfileShowsTheHomeCustomerAndIsRefreshedFromTheServer() {
        val main = accountTab(logIn())
        tap(main, "Profil Saya")
        val profile = follow(main, MyProfileActivity::class.java)
        assertEquals("Budi Santoso", text(profile, R.id.fullNameTextView))
        assertEquals("1000123401", text(profile, R.id.accountNumberTextView))
        assertEquals("62", text(profile, R.id.countryCodeTextView))
        assertEquals("81234567890", text(profile, R.id.phoneNumberTextView))
        assertEquals("3174051205880003", text(profile, R.id.idNumberTextView))
        assertEquals("12 Mei 1988", text(profile, R.id.birthdayTextView))
        // The expected text, including its leading space and the repeated street, pins the exact
        // way the screen joins the address parts; any change to that joining breaks this check.
        assertEquals(" Jl. Kemang Raya Jl. Kemang Raya No. 12, Bangka, Mampang Prapatan, Jakarta Selatan, DKI Jakarta, Indonesia, 12730",
            text(profile, R.id.addressTextView))
        // For this customer the billing-account block is hidden; the other customer's test expects
        // it to be visible.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.billingAccountLayout).visibility)
        assertEquals("budi.santoso@mail.co.id", text(profile, R.id.emailTextView))

        // Customer care changes the email at the provider; the user pulls the screen down.
        val http = URL(System.getProperty("melvilia.server.url") + "api/islrest/rest/CustomerOperationRestService/updateCustomer")
            .openConnection() as HttpURLConnection
        // The POST goes straight to the stub server, at the base URL from the melvilia.server.url
        // system property, without passing through the app.
        http.requestMethod = "POST"
        http.doOutput = true
        http.outputStream.use { it.write("{\"CustomerAccount\":{\"accountNumber\":\"1000123401\",\"customeremail1\":\"budi@kantor.co.id\"}}".toByteArray()) }
        // Requiring 200 here makes a rejected stub write fail at this point, instead of as a stale
        // email after the refresh.
        assertEquals(200, http.responseCode)
        // Only a reload from the server can show the new email, because nothing in the app stored
        // it.
        pullToRefresh(profile.findViewById(R.id.swipeRefreshLayout))
        assertEquals("budi@kantor.co.id", text(profile, R.id.emailTextView))
    }

    @Test
    fun myProfileOfAMetronetCustomerShowsTheBillingAndServiceAccounts() {
        // Logging in with this account and password gives the customer type whose profile has
        // billing and service accounts.
        val main = accountTab(logIn("1000123402", "Metronet2024"))
        tap(main, "Profil Saya")
        val profile = follow(main, MyProfileActivity::class.java)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.billingAccountLayout).visibility)
        assertEquals(View.GONE, profile.findViewById<View>(R.id.birthdayLayout).visibility)
        // Birthday and ID number are hidden for this customer, while NPWP, fax and both accounts
        // are shown.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.idNumberLayout).visibility)
        assertEquals("01.234.567.8-012.000", text(profile, R.id.npwpTextView))
        assertEquals("0215701235", text(profile, R.id.faxTextView))
        assertEquals("2000123402", text(profile, R.id.billingAccountNumberTextView))
        assertEquals("Bagian Keuangan", text(profile, R.id.billingAccountFullNameTextView))
        assertEquals("3000123402", text(profile, R.id.serviceAccountNumberTextView))
        // Two spaces between the name parts are expected, pinning how the screen joins them.
        assertEquals("Andi  Wijaya", text(profile, R.id.serviceAccountFullNameTextView))
        assertEquals("Gedung Graha Niaga Lt. 8 Jl. Jend. Sudirman Jl. Jend. Sudirman Kav. 52-53, Senayan, Kebayoran Baru, Jakarta Selatan, DKI Jakarta, Indonesia, 12190",
            text(profile, R.id.serviceAccountAddressTextView))
    }

    @Test
    fun editProfileChecksTheEmailTakesACountryCodeAndSavesWhatIsShown() {
        val main = accountTab(logIn())
        tap(main, "Ubah Profil")
        val edit = follow(main, EditProfileActivity::class.java)
        val emailError = edit.findViewById<TextInputLayout>(R.id.emailWrapper)
        // A blank of one space counts as empty and gives the required error; "budi.santoso@"
        // passes that check and fails the format check.
        type(edit, R.id.emailEditText, " ")
        tap(edit, "Simpan")
        assertEquals("Email harus diisi", emailError.error)
        type(edit, R.id.emailEditText, "budi.santoso@")
        tap(edit, "Simpan")
        assertEquals("Format email belum sesuai", emailError.error)

        // The country-code field shows "62", so tapping that text opens the picker.
        tap(edit, "62")
        val picker = follow(edit, CountryCodeIndexActivity::class.java)
        tap(picker, "Malaysia (60)")
        // The picker finishes itself once a country is chosen.
        assertTrue(picker.isFinishing)
        // Robolectric does not deliver activity results by itself, so the picker's result code and
        // intent are passed to the edit screen by hand; without this the field stays at 62.
        shadowOf(edit).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("60", text(edit, R.id.countryCodeEditText))

        type(edit, R.id.emailEditText, "budi.baru@mail.co.id")
        tap(edit, "Simpan")
        // A successful save shows the toast, sets RESULT_OK and finishes. Reopening the profile
        // from main then shows both saved values.
        assertEquals("Data profil berhasil diperbarui", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        assertTrue(edit.isFinishing)

        tap(main, "Profil Saya")
        val profile = follow(main, MyProfileActivity::class.java)
        assertEquals("budi.baru@mail.co.id", text(profile, R.id.emailTextView))
        assertEquals("60", text(profile, R.id.countryCodeTextView))
    }

    @Test
    fun editProfileOfAMetronetCustomerAlsoChecksAndSavesTheBillingAccount() {
        val main = accountTab(logIn("1000123402", "Metronet2024"))
        tap(main, "Ubah Profil")
        val edit = follow(main, EditProfileActivity::class.java)
        // An empty last name is refused before the billing email is looked at. With the last name
        // fixed, the billing email's format is the next check.
        type(edit, R.id.lastNameEditText, "")
        tap(edit, "Simpan")
        assertEquals("Last Name harus diisi", edit.findViewById<TextInputLayout>(R.id.lastNameEditWrapper).error)
        type(edit, R.id.lastNameEditText, "Keuangan Pusat")
        type(edit, R.id.billingAccountEmailEditText, "finance@")
        tap(edit, "Simpan")
        assertEquals("Format email belum sesuai", edit.findViewById<TextInputLayout>(R.id.billingAccountEmailWrapper).error)
        type(edit, R.id.billingAccountEmailEditText, "tagihan@sinardata.co.id")
        tap(edit, "Simpan")
        assertTrue(edit.isFinishing)
        // A successful save stores the billing email and last name under these Preferences keys.
        assertEquals("tagihan@sinardata.co.id", Preferences(edit).getString("billingAccountEmail"))
        assertEquals("Keuangan Pusat", Preferences(edit).getString("billingAccountLastName"))
    }

    @Test
    fun editProfileKeepsEditsOverTheCountryPickerAndStaysOpenWhenTheServerRefuses() {
        val main = accountTab(logIn())
        // Both customer and service-account updates get a refusal, so the save is refused
        // whichever endpoint it calls.
        answer("/api/islrest/rest/CustomerOperationRestService/updateCustomer", 200, """{"success":false,"message":"Email tidak dapat diubah"}""")
        answer("/api/islrest/rest/CustomerOperationRestService/updateServiceAccount", 200, """{"success":false,"message":"Email tidak dapat diubah"}""")
        tap(main, "Ubah Profil")
        val edit = follow(main, EditProfileActivity::class.java)
        type(edit, R.id.emailEditText, "budi.baru@mail.co.id")
        tap(edit, "62")
        val picker = follow(edit, CountryCodeIndexActivity::class.java)
        tap(picker, "Malaysia (60)")
        shadowOf(edit).receiveResult(picker.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The email typed before opening the picker must still be in the field after the result
        // comes back.
        assertEquals("budi.baru@mail.co.id", text(edit, R.id.emailEditText))

        tap(edit, "Simpan")
        // After the refusal the loading dialog must be gone and the server's message shown. The
        // screen stays open and the stored email keeps its old value.
        assertFalse(edit.loadingDialog.isShowing)
        assertEquals("Email tidak dapat diubah", alertMessage())
        assertFalse(edit.isFinishing)
        assertEquals("budi.santoso@mail.co.id", Preferences(edit).getString("email"))
    }

    @Test
    fun aRefusedBillingAccountUpdateIsToldAndLeavesBothScreensOpen() {
        val main = accountTab(logIn("1000123402", "Metronet2024"))
        // The stored billing email is read before any edits, so it can be compared after both
        // refused saves.
        val saved = Preferences(main).getString("billingAccountEmail")
        // Both the profile editor and the billing-account editor get this refusal, so one reply
        // covers both halves of the test.
        answer("/api/islrest/rest/CustomerOperationRestService/updateBillingAccount", 200, """{"success":false,"message":"Akun tagihan terkunci"}""")
        tap(main, "Ubah Profil")
        val profile = follow(main, EditProfileActivity::class.java)
        type(profile, R.id.billingAccountEmailEditText, "tagihan@sinardata.co.id")
        tap(profile, "Simpan")
        assertEquals("Akun tagihan terkunci", alertMessage())
        assertFalse(profile.loadingDialog.isShowing)
        assertFalse(profile.isFinishing)

        tap(main, "Akun Tagihan")
        val billing = follow(main, EditBillingAccountActivity::class.java)
        type(billing, R.id.emailEditText, "akuntansi@sinardata.co.id")
        tap(billing, "Simpan")
        assertEquals("Akun tagihan terkunci", alertMessage())
        assertFalse(billing.isFinishing)
        assertEquals(saved, Preferences(billing).getString("billingAccountEmail"))
    }

    @Test
    fun editBillingAccountChecksEmailThenNamesAndSavesToTheServer() {
        val main = accountTab(logIn("1000123402", "Metronet2024"))
        tap(main, "Akun Tagihan")
        val edit = follow(main, EditBillingAccountActivity::class.java)
        assertEquals("Bagian", text(edit, R.id.firstNameEditText))
        // Each entry gives first name, last name, email and the expected alert, in the order the
        // screen checks them: email, then first name, then last name. " K " still fails the length
        // check, and "B" fails as a first name.
        val checks = listOf(Triple("B", "K", "finance@") to "Please enter a valid email address.",
            Triple("B", "K", "finance@sinardata.co.id") to "Please fill in a longer first name.",
            Triple("Bagian", " K ", "finance@sinardata.co.id") to "Please fill in a longer last name.")
        // All three fields are retyped each time, so one case's leftovers do not affect the next.
        // The last case leaves the first name "Bagian", and the save below keeps it.
        for ((input, message) in checks) {
            type(edit, R.id.firstNameEditText, input.first)
            type(edit, R.id.lastNameEditText, input.second)
            type(edit, R.id.emailEditText, input.third)
            tap(edit, "Simpan")
            assertEquals(message, alertMessage())
        }
        type(edit, R.id.lastNameEditText, "Akuntansi")
        type(edit, R.id.emailEditText, "akuntansi@sinardata.co.id")
        tap(edit, "Simpan")
        assertEquals("Billing account data has been updated.", ShadowToast.getTextOfLatestToast())
        assertTrue(edit.isFinishing)

        tap(main, "Profil Saya")
        val profile = follow(main, MyProfileActivity::class.java)
        // The refresh fetches the updated billing account. The full name joins the kept first name
        // with the new last name: "Bagian" + "Akuntansi".
        pullToRefresh(profile.findViewById(R.id.swipeRefreshLayout))
        assertEquals("Bagian Akuntansi", text(profile, R.id.billingAccountFullNameTextView))
        assertEquals("akuntansi@sinardata.co.id", text(profile, R.id.billingAccountEmailTextView))
    }

    @Test
    fun contactUsAndCreditCardShowTheHomeNumbersAddressesAndLinks() {
        val main = accountTab(logIn())
        tap(main, "Hubungi Kami")
        val contact = follow(main, ContactUsActivity::class.java)
        assertEquals("ACMENET HOME CARE", text(contact, R.id.melviliaTexView))
        assertEquals(View.VISIBLE, contact.findViewById<View>(R.id.homeLayout).visibility)
        // The number starts a dial intent with a tel: URI. The email starts a chooser, whose
        // wrapped intent must carry exactly one address, because single() fails on zero or
        // several.
        tap(contact, "1500200")
        assertEquals("tel:1500200", next(contact).dataString)
        tap(contact, "homecare@provider.example")
        val chooser = next(contact).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("homecare@provider.example", chooser.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        tap(contact, "Facebook")
        assertEquals("https://www.facebook.com/provider.example", next(contact).getStringExtra("url"))
        tap(contact, "WhatsApp")
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp&hl=en_US", next(contact).dataString)

        tap(main, "Kartu Kredit")
        val card = follow(main, CreditCardActivity::class.java)
        // The texts are compared with string resources, so changes to the resource wording do not
        // break these checks. The contains checks tell the two customer types apart by "kamu"
        // versus "Anda".
        assertEquals(card.getString(R.string.cc_info), text(card, R.id.descriptionTextView))
        assertEquals(card.getString(R.string.cc_5), text(card, R.id.creditCard5TextView))
        assertTrue(text(card, R.id.creditCardText).contains("kartu kredit kamu melalui email ke cc_auto@provider.example"))
        tap(card, "Unduh Formulir")
        assertEquals("https://www.provider.example/assets/doc/forms/credit-card-authorization-form.pdf", next(card).dataString)
    }

    @Test
    fun contactUsAndCreditCardShowTheMetronetOnesToAMetronetCustomer() {
        val main = accountTab(logIn("1000123402", "Metronet2024"))
        tap(main, "Hubungi Kami")
        val contact = follow(main, ContactUsActivity::class.java)
        assertEquals("ACMENET CUSTOMER CARE", text(contact, R.id.melviliaTexView))
        assertEquals("1500100", text(contact, R.id.telephoneTextView))
        assertEquals("customercare@provider.example", text(contact, R.id.email))
        // For this customer the home block is hidden, and the care name, number and email are the
        // other set.
        assertEquals(View.GONE, contact.findViewById<View>(R.id.homeLayout).visibility)
        tap(contact, "1500100")
        assertEquals("tel:1500100", next(contact).dataString)

        tap(main, "Kartu Kredit")
        val card = follow(main, CreditCardActivity::class.java)
        assertEquals(card.getString(R.string.cc_info_metronet), text(card, R.id.descriptionTextView))
        assertEquals(card.getString(R.string.cc_5_metronet), text(card, R.id.creditCard5TextView))
        assertTrue(text(card, R.id.creditCardText).contains("kartu kredit Anda melalui email ke cc_auto@provider.example"))
    }
}
