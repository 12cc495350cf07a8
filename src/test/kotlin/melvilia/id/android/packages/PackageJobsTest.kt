/*
 * Drives the package screens end to end under Robolectric. Each test logs in through the base
 * class, switches bottom tabs, taps entries by their visible text and follows the activity each
 * tap starts, then asserts what the next screen shows. Results between these activities are
 * returned by hand, so choosePayment peeks the request, runs the picker and feeds its result back;
 * it has to run before any confirm or order tap. Expected dates come from day(), counted from
 * today. catalogueTab restarts the stub server from an edited seed to reach the lapsed-service
 * catalogue.
 */
package melvilia.id.android.packages

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import melvilia.id.android.JobTest
import melvilia.id.android.MainActivity
import melvilia.id.android.R
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.activities.addons.AddOnDetailsActivity
import melvilia.id.android.activities.addons.AddOnIndexActivity
import melvilia.id.android.activities.change_packages.ChangePackageConfirmation
import melvilia.id.android.activities.change_packages.ChangePackageIndex
import melvilia.id.android.activities.multiple_renewals.DetailMultipleRenewalActivity
import melvilia.id.android.activities.multiple_renewals.MultipleRenewalIndex
import melvilia.id.android.activities.packages.AvailablePackageActivity
import melvilia.id.android.activities.packages.PackageDetailActivity
import melvilia.id.android.activities.packages.PackageHistoryActivity
import melvilia.id.android.activities.packages.PackageIndexActivity
import melvilia.id.android.activities.payments.PaymentMethodSelectionActivity
import melvilia.id.android.activities.relocations.RelocationActivity
import melvilia.id.android.activities.relocations.RelocationDetailActivity
import melvilia.id.android.models.PackageHistory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

/** My package, the catalogue, renewals, add-ons, change package, relocation, package history. */
class PackageJobsTest : JobTest() {
    /**
     * Toast text that every confirmed order is expected to show; assertPaymentStarted compares the
     * latest toast with it.
     */
    private val ordered = "Pesanan Kamu sudah Kami terima. Silahkan langsung melakukan pembayaran"

    /**
     * Reads a view's current text as a String for assertEquals; an id missing from the layout ends
     * the test with an exception.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Builds the expected text for a date offset days from today in the Indonesian locale, so
     * month names match the app's; day(10, "dd MMMM yyyy") is the expiry date ten days ahead with
     * the full month name.
     */
    private fun day(offset: Int, pattern: String): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, offset)
        return SimpleDateFormat(pattern, Locale("in", "ID")).format(calendar.time)
    }

    /** Logs in as Budi and opens the packages tab. */
    private fun packagesTab(): MainActivity {
        val main = logIn()
        main.findViewById<View>(R.id.tab_packages).performClick()
        idle()
        return main
    }

    /** Taps an entry of the packages tab and opens the screen it starts. */
    private fun <T : Activity> open(main: MainActivity, entry: String, type: Class<T>): T {
        tap(main, entry)
        return follow(main, type)
    }

    /** Picks [method] on the payment method screen and hands the choice back to [screen]. */
    private fun choosePayment(screen: Activity, method: String) {
        tap(screen, "Pilih Metode Pembayaran")
        // Peeked, not taken, so the launch stays queued for follow; receiveResult needs this same
        // intent to match the result to its request.
        val request = shadowOf(screen).peekNextStartedActivityForResult().intent
        val picker = follow(screen, PaymentMethodSelectionActivity::class.java)
        tap(picker, method)
        // The picker's result code and intent are passed back to screen explicitly, since
        // separately built activities under Robolectric do not hand results to each other.
        shadowOf(screen).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
    }

    /** Accepts the date the installation date picker offers, moved by [days] days. */
    private fun pickDate(days: Int) {
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        val picker = dialog.datePicker
        val chosen = Calendar.getInstance()
        // Starts from the date the dialog offers, not from today, so days counts from that
        // default; the add-on test's pickDate(7) expects day(14) and relocation's pickDate(0)
        // expects day(7), so both dialogs open a week ahead.
        chosen.set(picker.year, picker.month, picker.dayOfMonth)
        chosen.add(Calendar.DAY_OF_MONTH, days)
        picker.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH))
        // The positive button fires the dialog's date-set listener, which writes the date into the
        // screen; updateDate alone only moves the picker.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** After a confirmed order: the payment page opens in the web view, the toast shows and the screen closes. */
    private fun assertPaymentStarted(screen: Activity) {
        // nextStartedActivity removes the launch it returns, so this check consumes the payment
        // page; if nothing was started the !! below fails the test.
        val page = shadowOf(screen).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra("url")!!.contains("/payment/pay/PAY"))
        assertEquals(ordered, ShadowToast.getTextOfLatestToast())
    }

    /**
     * The expiry line is expected ten days after today; each open call below taps one entry on the
     * same main screen and checks only which screen it starts.
     */
    @Test
    fun myPackageShowsThePlanAndItsEntries() {
        val main = packagesTab()
        assertEquals("Internet 50 Mbps", text(main, R.id.packageNameTextView))
        assertEquals("Aktif sampai: " + day(10, "dd MMMM yyyy"), text(main, R.id.expiryDateTextView))
        open(main, "Perpanjang Sekaligus", MultipleRenewalIndex::class.java)
        open(main, "Lihat paket lain", AvailablePackageActivity::class.java)
        open(main, "Layanan Tambahan", AddOnIndexActivity::class.java)
        open(main, "Ganti Paket", ChangePackageIndex::class.java)
        open(main, "Pindah Alamat", RelocationActivity::class.java)
    }

    @Test
    fun browseTheCatalogueDownToOnePackage() {
        val catalogue = open(packagesTab(), "Lihat paket lain", AvailablePackageActivity::class.java)
        tap(catalogue, "Internet 100 Mbps")
        val group = follow(catalogue, PackageIndexActivity::class.java)
        assertEquals("Produk Dasar", text(group, R.id.typeNameTextView))
        assertEquals("Rp 525.000", text(group, R.id.priceDescTextView))
        tap(group, "Internet 100 Mbps")
        val detail = follow(group, PackageDetailActivity::class.java)
        assertEquals("Internet 100 Mbps", text(detail, R.id.nameTextView))
        assertEquals("100", text(detail, R.id.bandwithTextView))
        assertEquals("Gaming & streaming 4K", text(detail, R.id.descriptionTextView))
        assertEquals("Rp 525.000", text(detail, R.id.priceTextView))
    }

    /**
     * The grand total Rp 2.564.100 is the Rp 2.310.000 price plus 11 % (254.100).
     */
    @Test
    fun extendTheSubscriptionBySixMonths() {
        val periods = open(packagesTab(), "Perpanjang Sekaligus", MultipleRenewalIndex::class.java)
        tap(periods, "Beli 6 Bulan")
        val renewal = follow(periods, DetailMultipleRenewalActivity::class.java)
        assertEquals("Perpanjangan masa aktif untuk 6 bulan", text(renewal, R.id.totalPeriodTextView))
        assertEquals("Rp 2.310.000", text(renewal, R.id.priceTextView))
        assertEquals("Rp 2.564.100", text(renewal, R.id.grandTotalTextView))
        // The confirm button stays hidden until a payment method is picked, so the Konfirmasi tap
        // below depends on choosePayment coming first.
        assertEquals(View.GONE, renewal.findViewById<View>(R.id.confirmButton).visibility)
        choosePayment(renewal, "Visa / Mastercard")
        // The field shows the method's code, not the label tapped in the picker.
        assertEquals("CREDIT_CARD", text(renewal, R.id.paymentMethodTextView))
        tap(renewal, "Konfirmasi")
        // Advances the main looper by two seconds of fake time so work the confirm tap posted with
        // a delay runs before the payment page is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertPaymentStarted(renewal)
        assertTrue(renewal.isFinishing)
    }

    /**
     * Rp 55.500 is the Rp 50.000 price plus 11 %; this add-on asks for an installation date.
     */
    @Test
    fun orderAnAddOnThatNeedsAVisit() {
        val addOns = open(packagesTab(), "Layanan Tambahan", AddOnIndexActivity::class.java)
        tap(addOns, "Tambahan Set-Top Box")
        val addOn = follow(addOns, AddOnDetailsActivity::class.java)
        assertEquals("Rp 50.000", text(addOn, R.id.priceTextView))
        assertEquals("Rp 55.500", text(addOn, R.id.grandTotalTextView))
        tap(addOn, "Tanggal Instalasi (ketuk untuk pilih)")
        pickDate(7)
        // pickDate(7) on a dialog offering a date a week ahead gives day(14), in the short month
        // format this field uses.
        assertEquals(day(14, "dd MMM yyyy"), text(addOn, R.id.installationDateTextView))
        choosePayment(addOn, "Visa / Mastercard")
        tap(addOn, "Pesan")
        assertPaymentStarted(addOn)
        assertTrue(addOn.isFinishing)
    }

    @Test
    fun changeToACheaperPackage() {
        val plans = open(packagesTab(), "Ganti Paket", ChangePackageIndex::class.java)
        tap(plans, "Internet 20 Mbps")
        // The plan tap opens a DialogFragment sheet, not an activity; single() fails if any other
        // dialog fragment is attached.
        val sheet = (plans as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        // The sheet's button lives in the dialog's own window, outside the activity's view tree,
        // so it is looked up from that decor view.
        tap(sheet.dialog!!.window!!.decorView, "Pilih Paket Ini")
        val confirmation = follow(plans, ChangePackageConfirmation::class.java)
        assertEquals("Internet 50 Mbps", text(confirmation, R.id.currentPackageTextView))
        assertEquals("Internet 20 Mbps", text(confirmation, R.id.nameTextView))
        // Rp 305.250 is the Rp 275.000 price of the 20 Mbps plan, as the lapsed-service test reads
        // it, plus 11 %.
        assertEquals("Rp 305.250", text(confirmation, R.id.grandTotalTextView))
        choosePayment(confirmation, "Visa / Mastercard")
        tap(confirmation, "Konfirmasi")
        // A downgrade asks before ordering; only the positive button goes on to the payment page.
        assertEquals("Kamu menurunkan layanan Kamu. Tanggal aktif Kamu yang tersisa akan hangus", alertMessage())
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertPaymentStarted(confirmation)
        assertTrue(confirmation.isFinishing)
    }

    @Test
    fun relocateTheServiceToKemang() {
        val main = packagesTab()
        val search = open(main, "Pindah Alamat", RelocationActivity::class.java)
        type(search, R.id.addressEditText, "Kemang")
        // Waits in real time and then in looper time before the result list is read; every address
        // search in this class uses the same pair of waits.
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(search, "Kemang Village Residence, Jl. Pangeran Antasari No.36, Bangka, Mampang Prapatan, Jakarta Selatan")
        val detail = follow(search, RelocationDetailActivity::class.java)
        // Rp 388.500 is Rp 350.000 plus 11 %.
        assertEquals("Rp 388.500", text(detail, R.id.grandTotalTextView))
        tap(detail, "Pilih Tanggal Instalasi")
        pickDate(0)
        assertEquals(day(7, "dd MMM yyyy"), text(detail, R.id.installationDateEditText))
        choosePayment(detail, "Visa / Mastercard")
        tap(detail, "Konfirmasi")
        // The detail screen starts the home screen and then the payment page, so the home screen
        // is followed first and the payment page checked after it.
        val home = follow(detail, MainActivity::class.java)
        assertPaymentStarted(detail)
        assertEquals(R.id.tab_packages, home.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        assertEquals("Internet 50 Mbps", text(home, R.id.packageNameTextView))
    }

    @Test
    fun packageHistoryListsLastYearsPlanChanges() {
        val main = logIn()
        main.findViewById<View>(R.id.tab_account).performClick()
        idle()
        tap(main, "Riwayat Paket")
        val history = follow(main, PackageHistoryActivity::class.java)
        // The history row shows a plan change twenty days before today, from 20 to 50 Mbps.
        assertEquals(day(-20, "dd MMM yyyy"), text(history, R.id.created))
        assertEquals("Internet 20 Mbps", text(history, R.id.valueBeforeTextView))
        assertEquals("Internet 50 Mbps", text(history, R.id.valueAfterTextView))
    }

    @Test
    fun emptyHistoryBrowsesToThePackagesTabWhereMetronetHasNoRelocation() {
        // Logs in as the second test account, whose package history is empty.
        val main = logIn("1000123402", "Metronet2024")
        main.findViewById<View>(R.id.tab_account).performClick()
        idle()
        tap(main, "Riwayat Paket")
        // Peeked before following, as in choosePayment, so the history screen's result can be
        // returned to main by hand.
        val request = shadowOf(main).peekNextStartedActivityForResult().intent
        val history = follow(main, PackageHistoryActivity::class.java)
        tap(history, "Lihat Paket")
        // The result of the empty history's Lihat Paket button makes main show its packages tab,
        // which is checked below.
        shadowOf(main).receiveResult(request, shadowOf(history).resultCode, shadowOf(history).resultIntent)
        idle()
        assertEquals("Metronet Dedicated 100 Mbps", text(main, R.id.packageNameTextView))
        assertEquals("Perpanjang masa aktif Anda sekaligus dalam sekali pembayaran.", text(main, R.id.multipleRenewalSubtitile))
        // For this account the subtitle uses the formal Anda and the relocation entry is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.relocationLayout).visibility)
    }

    @Test
    fun relocationSearchAndTheWrongAreaAnswer() {
        val search = open(packagesTab(), "Pindah Alamat", RelocationActivity::class.java)
        type(search, R.id.addressEditText, "Sorong")
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // An address outside the service area shows the not-covered text instead of results.
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.notCoveredTextView).visibility)
        type(search, R.id.addressEditText, "Bekasi")
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        tap(search, "Bekasi Timur Regency, Jl. Cut Meutia, Margahayu, Bekasi Timur, Kota Bekasi")
        val detail = follow(search, RelocationDetailActivity::class.java)
        choosePayment(detail, "Visa / Mastercard")
        tap(detail, "Konfirmasi")
        // Confirming before a date is picked is refused with an alert.
        assertEquals("Silakan pilih tanggal instalasi terlebih dahulu.", alertMessage())
        tap(detail, "Pilih Tanggal Instalasi")
        pickDate(0)
        tap(detail, "Konfirmasi")
        // Even with a date, the answer refuses a move to this area, and no screen is started.
        assertTrue(alertMessage().startsWith("Mohon maaf, Kami tidak dapat memproses permohonan relokasi Kamu dikarenakan lokasi baru"))
        assertEquals(null, shadowOf(detail).nextStartedActivity)
    }

    @Test
    fun declinedDowngradeOrdersNothingAndAnUpgradeAsksNothing() {
        val plans = open(packagesTab(), "Ganti Paket", ChangePackageIndex::class.java)
        assertEquals(View.VISIBLE, plans.findViewById<View>(R.id.recyclerView).visibility)
        // Tries a downgrade and then an upgrade on the same plans screen; warned marks the pass
        // that must show the downgrade alert.
        for ((plan, warned) in listOf("Internet 20 Mbps" to true, "Internet 100 Mbps" to false)) {
            tap(plans, plan)
            // last() picks the sheet just shown even if the previous pass's sheet is still
            // attached.
            val sheet = (plans as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
            tap(sheet.dialog!!.window!!.decorView, "Pilih Paket Ini")
            val confirmation = follow(plans, ChangePackageConfirmation::class.java)
            choosePayment(confirmation, "Visa / Mastercard")
            confirmation.findViewById<View>(R.id.confirmButton).performClick()
            // Declining the alert with the negative button starts nothing; the upgrade has no
            // alert, shows the loading dialog at once and starts the payment page once the looper
            // runs.
            if (warned) {
                (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                idle()
                assertEquals(null, shadowOf(confirmation).nextStartedActivity)
            } else {
                assertTrue(confirmation.loadingDialog.isShowing)
                idle()
                assertPaymentStarted(confirmation)
            }
            sheet.dismiss()
            idle()
        }
    }

    @Test
    fun bannerAddOnsAndTheInstallationDateAVisitNeeds() {
        val main = packagesTab()
        // Launched with a bannerActionData code, the add-on list holds just the matching add-on.
        val banner = launch(AddOnIndexActivity::class.java, android.content.Intent(main, AddOnIndexActivity::class.java).putExtra("bannerActionData", "ADD-SB20"))
        assertEquals(1, banner.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        tap(banner, "Speed Boost 20 Mbps")
        val service = follow(banner, AddOnDetailsActivity::class.java)
        // This add-on needs no visit, so its detail hides the installation date; the set-top box
        // below needs one and refuses an order without a date.
        assertEquals(View.GONE, service.findViewById<View>(R.id.installationDateLayout).visibility)
        val addOns = open(main, "Layanan Tambahan", AddOnIndexActivity::class.java)
        tap(addOns, "Tambahan Set-Top Box")
        val visit = follow(addOns, AddOnDetailsActivity::class.java)
        choosePayment(visit, "Visa / Mastercard")
        tap(visit, "Pesan")
        assertEquals("Silakan pilih tanggal instalasi terlebih dahulu.", alertMessage())
        assertEquals(null, shadowOf(visit).nextStartedActivity)
    }

    @Test
    fun aRefreshOfAddOnsReportingFailureIsToldAndStopsTheSpinner() {
        val addOns = open(packagesTab(), "Layanan Tambahan", AddOnIndexActivity::class.java)
        // Overrides the add-on list reply with HTTP 200 and success false, so the failure comes
        // from the body rather than the status.
        answer("/api/islrest/rest/CustomerPackageOperationRestService/getAddontobeSubscribed", 200, """{"success":false,"message":"Daftar tidak tersedia"}""")
        val swipe = addOns.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // The spinner is switched on by hand so the check below proves the failure path turns it
        // off.
        swipe.isRefreshing = true
        pullToRefresh(swipe)
        assertEquals("Daftar tidak tersedia", alertMessage())
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun anAddOnsCostAnswerReportingFailureIsTold() {
        val addOns = open(packagesTab(), "Layanan Tambahan", AddOnIndexActivity::class.java)
        // Set before the tap, so the detail screen's cost request gets the failing answer and
        // shows its message.
        answer("/api/islrest/rest/CustomerOrderRestService/getSiPackageCost", 200, """{"success":false,"message":"Harga tidak tersedia"}""")
        tap(addOns, "Tambahan Set-Top Box")
        val addOn = follow(addOns, AddOnDetailsActivity::class.java)
        assertEquals("Harga tidak tersedia", alertMessage())
        assertFalse(addOn.loadingDialog.isShowing)
    }

    @Test
    fun historyKeepsOnlyPlanChangesOfTheLastAnswer() {
        // Builds one history entry shaped like the server's answer, with its fields inside a
        // realMap object.
        fun entry(type: String, before: String) = org.json.JSONObject().put("realMap", org.json.JSONObject()
            .put("History Type", type).put("Operator ID", "SELFCARE").put("Operator Name", "Self Care").put("Remarks", "")
            .put("Value Before", before).put("Value After", "Melvilia Internet 50").put("Date Time", "01/02/2024 10:00:00"))
        val realm = io.realm.Realm.getDefaultInstance()
        realm.executeTransaction { PackageHistory.fromJSONArray(it, org.json.JSONArray().put(entry("SERVICE_PLAN", "A")).put(entry("ADDON", "B"))) }
        // Each call replaces what the previous answer stored and keeps only SERVICE_PLAN entries,
        // so of A, B and C only C is left.
        realm.executeTransaction { PackageHistory.fromJSONArray(it, org.json.JSONArray().put(entry("SERVICE_PLAN", "C"))) }
        val rows = realm.where(PackageHistory::class.java).findAll()
        assertEquals(listOf("C"), rows.map { it.valueBefore })
        // displayName shortens the stored after-value to the name the screen shows.
        assertEquals("Internet 50", PackageHistory.displayName(rows[0]!!.valueAfter!!))
    }

    @Test
    fun leavingMyPackageWhileItsRefreshFailsKeepsTheAppRunning() {
        val main = packagesTab()
        // From here requests under the API prefix are answered with status 0, so the refresh
        // started next fails.
        answer("/api/islrest/", 0)
        startRefresh(main.findViewById(R.id.swipeRefreshLayout))
        // Leaves the tab while its refresh is still pending; the home tab must still show the
        // customer's name afterwards.
        main.findViewById<View>(R.id.tab_home).performClick()
        idle()
        assertEquals("Budi", text(main, R.id.customerName))
    }

    @Test
    fun aLapsedServiceTurnsThePackagesTabIntoTheCatalogue() {
        // With the service lapsed, the packages tab lists plans, and the 20 Mbps group costs Rp
        // 275.000.
        val main = catalogueTab()
        tap(main, "Internet 20 Mbps")
        val group = follow(main, PackageIndexActivity::class.java)
        assertEquals("Rp 275.000", text(group, R.id.priceDescTextView))
    }

    @Test
    fun leavingTheCatalogueBeforeItsRefreshAnswersKeepsTheAppRunning() {
        val main = catalogueTab()
        startRefresh(main.findViewById(R.id.swipeRefresh))
        main.findViewById<View>(R.id.tab_home).performClick()
        idle()
        assertEquals("Budi", text(main, R.id.customerName))
    }

    /** Logs in as Budi, lets the service lapse on the server and opens the packages tab, now the catalogue. */
    private fun catalogueTab(): MainActivity {
        val main = packagesTab()
        // Copies the stub's seed and marks the first customer's first service instance Suspended.
        val seed = org.json.JSONObject(java.io.File(StubServer.SEED).readText())
        seed.getJSONArray("customers").getJSONObject(0).getJSONArray("serviceInstances").getJSONObject(0).put("serviceStatus", "Suspended")
        val lapsed = java.io.File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
        StubServer.start(0, lapsed.path)
        // Leaves and re-enters the packages tab twice after the restart; callers then expect the
        // catalogue in it.
        for (tab in listOf(R.id.tab_home, R.id.tab_packages, R.id.tab_home, R.id.tab_packages)) {
            main.findViewById<View>(tab).performClick()
            idle()
        }
        return main
    }
}
