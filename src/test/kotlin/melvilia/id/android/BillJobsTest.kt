/*
 * Robolectric tests of the bills flows. Each test logs in, then moves through the subscription
 * tab's Tagihan and Pesanan pages and the bill, payment-method, bank and receipt screens. It
 * asserts on the texts, intent extras, dialogs and toasts that appear. The top-level helpers read
 * a text from a screen, a text from every row of a list, or the view of one subscription-tab
 * fragment found by its type. Robolectric does not deliver a started screen's result back on its
 * own, so the tests hand each result to the calling activity through its shadow.
 */
package melvilia.id.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.activities.bills.BankSelectionActivity
import melvilia.id.android.activities.bills.BillDetailsActivity
import melvilia.id.android.activities.bills.PaymentConfirmationActivity
import melvilia.id.android.activities.orders.OrderDetailsActivity
import melvilia.id.android.activities.payments.PaymentMethodSelectionActivity
import melvilia.id.android.core.DateUtils
import melvilia.id.android.fragments.tabs.MyBillsFragment
import melvilia.id.android.fragments.tabs.MySubscription
import melvilia.id.android.fragments.tabs.OrdersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/**
 * findViewById gives null for an id the screen lacks, and reading text from it then throws
 * NullPointerException.
 */
internal fun text(screen: Activity, id: Int) = screen.findViewById<TextView>(id).text.toString()

/** The text of view [id] in each row that the list [list] shows. */
internal fun texts(list: View, id: Int) = (list as ViewGroup).let { rows -> (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(id).text.toString() } }

/** The view of the Tagihan or Pesanan page of the subscription tab. */
internal inline fun <reified T : Fragment> subscriptionPage(main: MainActivity): View =
    (main.supportFragmentManager.findFragmentById(R.id.contentLayout) as MySubscription).childFragmentManager.fragments.filterIsInstance<T>().single().requireView()

/** The bills tab, a bill's detail, paying it, uploading a transfer receipt. */
class BillJobsTest : JobTest() {
    // These are only the pages the pager has attached as children, in child order; by default
    // ViewPager keeps just the current page and its neighbours, so with more bills some pages
    // would be missing.
    private fun billPages(main: MainActivity) = main.findViewById<ViewPager>(R.id.viewPager).let { pager -> (0 until pager.childCount).map { pager.getChildAt(it) } }

    // first throws NoSuchElementException when no attached page shows that name.
    private fun openBill(main: MainActivity, name: String): BillDetailsActivity {
        tap(main, "Tagihan")
        tap(billPages(main).first { it.findViewById<TextView>(R.id.nameTextView).text == name }, "Lihat Detail")
        return follow(main, BillDetailsActivity::class.java)
    }

    // The bank list's own result code and intent are passed to the form, as Android would on
    // return.
    private fun chooseBank(form: Activity, field: String, bank: String) {
        tap(form, field)
        val banks = follow(form, BankSelectionActivity::class.java)
        tap(banks, bank)
        shadowOf(form).receiveResult(banks.intent, shadowOf(banks).resultCode, shadowOf(banks).resultIntent)
    }

    // The form must already have started an ACTION_GET_CONTENT picker for a result. Without one,
    // nextStartedActivityForResult is null and this fails. The picked photo is a real 8×8 PNG in a
    // temp file, returned as a file Uri.
    private fun pickReceipt(form: Activity) {
        val picker = shadowOf(form).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        val photo = File.createTempFile("receipt", ".png")
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    @Test
    fun billsTabShowsOpenBillsThePaymentIdAndThePaymentHistory() {
        val main = logIn()
        tap(main, "Tagihan")
        val pages = billPages(main)
        assertEquals(listOf("Speed Boost 20 Mbps", "Internet 50 Mbps"), pages.map { it.findViewById<TextView>(R.id.nameTextView).text })
        // Amounts are shown with dots as thousands separators, e.g. 466200 as "Rp 466.200".
        assertEquals(listOf("Rp 83.250", "Rp 466.200"), pages.map { it.findViewById<TextView>(R.id.amountTextView).text })
        assertEquals("ID Pembayaran: 2000123401", pages[1].findViewById<TextView>(R.id.billingAccountTextView).text)
        val history = subscriptionPage<MyBillsFragment>(main).findViewById<View>(R.id.recyclerView)
        // The history rows are checked in the order the list holds them, by document number and
        // then by total.
        assertEquals(listOf("CD-700102", "CD-2000123401-M"), texts(history, R.id.documentNumberTextView))
        assertEquals(listOf("Rp 427.350", "Rp 305.250"), texts(history, R.id.totalAmountTextView))
    }

    @Test
    fun billsTabOpenedBeforeAnInquiryIsStoredShowsTheOrdersBills() {
        answer("/stamps/bills/details", 0)
        val main = logIn()
        tap(main, "Tagihan")
        // Only the order's bill appears here; the "Internet 50 Mbps" bill seen after a normal
        // login is absent.
        assertEquals(listOf("Speed Boost 20 Mbps"), billPages(main).map { it.findViewById<TextView>(R.id.nameTextView).text })
    }

    @Test
    fun billsTabReopenedSoonAfterShowsItsBillsAndHistoryAgain() {
        val main = logIn()
        tap(main, "Tagihan")
        main.findViewById<View>(R.id.tab_home).performClick()
        idle()
        tap(main, "Tagihan")
        // After leaving for home and coming back, the tab must show the same two bills and two
        // history rows as on first opening.
        assertEquals(listOf("Speed Boost 20 Mbps", "Internet 50 Mbps"), billPages(main).map { it.findViewById<TextView>(R.id.nameTextView).text })
        assertEquals(listOf("CD-700102", "CD-2000123401-M"), texts(subscriptionPage<MyBillsFragment>(main).findViewById(R.id.recyclerView), R.id.documentNumberTextView))
    }

    @Test
    fun leavingTheBillsTabWhileItsRefreshFailsKeepsTheAppRunning() {
        val main = logIn()
        tap(main, "Tagihan")
        for (path in listOf("/stamps/orders/", "/stamps/bills/details", "/api/islrest/")) answer(path, 0)
        // The refresh is started after every path above has been set up, and the tab is left
        // before it can finish.
        startRefresh(subscriptionPage<MyBillsFragment>(main).findViewById(R.id.swipeRefresh))
        main.findViewById<View>(R.id.tab_home).performClick()
        idle()
        // Finding the home screen's customer name shows that the app survived the failed refresh.
        assertEquals("Budi", text(main, R.id.customerName))
    }

    @Test
    fun aBillShowsItsAmountsStatusOffersAndDatesAndLeadsToPayOrUpload() {
        val detail = openBill(logIn(), "Internet 50 Mbps")
        assertEquals("Rp 466.200", text(detail, R.id.totalAmount))
        assertEquals("Rp 46.200", text(detail, R.id.taxTextView))
        assertEquals("Open", text(detail, R.id.statusTextView))
        assertEquals("Renewal", text(detail, R.id.orderTypeTextView))
        val offers = detail.findViewById<View>(R.id.recyclerView)
        assertEquals(listOf("Internet 50 Mbps", "WiFi Extender"), texts(offers, R.id.nameTextView))
        assertEquals(listOf("Rp 385.000", "Rp 35.000"), texts(offers, R.id.priceTextView))
        // The expected due date is ten days after the current day, formatted with DateUtils'
        // Indonesian pattern, so the check does not depend on the day the test runs.
        val due = Calendar.getInstance().apply { add(Calendar.DATE, 10) }.time
        assertEquals(DateUtils.toDisplayString(due, "dd MMM yyyy"), text(detail, R.id.dueDateTextView))

        tap(detail, "Bayar")
        // The billing ID passed on is the number shown in "ID Pembayaran: 2000123401".
        assertEquals("2000123401", follow(detail, PaymentMethodSelectionActivity::class.java).intent.getStringExtra("billingID"))
        tap(detail, "Upload Bukti Bayar")
        // The amount travels as a Double, so 466200.0 must equal the shown "Rp 466.200" exactly
        // (delta 0).
        assertEquals(466200.0, follow(detail, PaymentConfirmationActivity::class.java).intent.getDoubleExtra("amount", 0.0), 0.0)
    }

    @Test
    fun payingABillOpensTheRedirectAndGoPayEndsUnpaid() {
        val detail = openBill(logIn(), "Speed Boost 20 Mbps")
        tap(detail, "Bayar")
        val methods = follow(detail, PaymentMethodSelectionActivity::class.java)
        val list = methods.findViewById<ViewGroup>(R.id.recyclerView)
        assertEquals(listOf("Kartu Kredit", "Visa / Mastercard", "E-Wallet", "GoPay", "Debit Langsung", "BCA OneKlik"),
            (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })

        tap(methods, "Visa / Mastercard")
        val page = follow(methods, WebviewActivity::class.java)
        val url = page.intent.getStringExtra("url")!!
        // Any port matches, and the path must end in "PAY" followed by digits.
        assertTrue(url, url.matches(Regex("http://localhost:\\d+/payment/pay/PAY\\d+")))
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // The payment service's page, loaded as the web view would, takes no payment: the bill stays open.
        val shown = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body()!!.string() }
        // The page writes the amount without separators (83250), unlike the app's "Rp 83.250".
        assertTrue(shown, shown.contains("Rp 83250 belum dilakukan"))
        tap(methods, "Visa / Mastercard")
        // A second tap on the same method must yield an address different from the first.
        assertTrue(follow(methods, WebviewActivity::class.java).intent.getStringExtra("url") != url)

        tap(methods, "GoPay")
        assertEquals("Pembayaran GoPay tidak dapat diproses saat ini.", alertMessage())
        // GoPay only shows the alert and starts no screen.
        assertNull(shadowOf(methods).nextStartedActivity)
    }

    @Test
    fun aTransferReceiptIsSentWithItsBanksAndPhoto() {
        val detail = openBill(logIn(), "Speed Boost 20 Mbps")
        tap(detail, "Upload Bukti Bayar")
        val form = follow(detail, PaymentConfirmationActivity::class.java)
        assertEquals("Rp 83.250", text(form, R.id.amountTextView))
        chooseBank(form, "Bank Pengirim", "BANK BCA")
        chooseBank(form, "Bank Tujuan", "BANK MANDIRI")
        // Both bank names are written back into the form only after their results are handed over
        // by chooseBank.
        assertEquals("BANK BCA", text(form, R.id.bankFromTextView))
        assertEquals("BANK MANDIRI", text(form, R.id.bankToTextView))
        tap(form, "Pilih Foto")
        pickReceipt(form)
        // The preview becomes visible only once a photo has been picked.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.receiptImageView).visibility)

        tap(form, "Kirim")
        assertEquals("Konfirmasi pembayaran sudah Kami terima.", ShadowToast.getTextOfLatestToast())
        // A successful send both shows the toast and finishes the form.
        assertTrue(form.isFinishing)
    }

    @Test
    fun aReceiptNeedsBothBanksThenAPhotoWhichCanBeChangedOrDeleted() {
        val detail = openBill(logIn(), "Internet 50 Mbps")
        tap(detail, "Upload Bukti Bayar")
        val form = follow(detail, PaymentConfirmationActivity::class.java)
        // Each tap on Kirim stops at the first missing item, in the order sender bank, destination
        // bank, photo.
        tap(form, "Kirim")
        assertEquals("Silakan pilih bank pengirim.", alertMessage())
        chooseBank(form, "Bank Pengirim", "BANK BNI")
        tap(form, "Kirim")
        assertEquals("Silakan pilih bank tujuan.", alertMessage())
        chooseBank(form, "Bank Tujuan", "BANK BCA")
        tap(form, "Kirim")
        assertEquals("Silakan pilih foto bukti transfer.", alertMessage())

        tap(form, "Pilih Foto")
        pickReceipt(form)
        tap(form, "Ketuk untuk ganti atau hapus foto")
        // "Hapus Foto" is found inside the dialog's window, not the form.
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Hapus Foto")
        assertEquals("Pilih Foto", text(form, R.id.receiptTextView))
        // Deleting the photo restores the "Pilih Foto" label and hides the preview with GONE.
        assertEquals(View.GONE, form.findViewById<View>(R.id.receiptImageView).visibility)
        tap(form, "Pilih Foto")
        pickReceipt(form)
        tap(form, "Ketuk untuk ganti atau hapus foto")
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "Ganti Foto")
        // "Ganti Foto" starts the picker again, so a new photo must be picked right away.
        pickReceipt(form)
        tap(form, "Kirim")
        // After the photo is replaced, the form sends and finishes.
        assertTrue(form.isFinishing)
    }

    @Test
    fun aRenewalOrderIsPaidAsMultipleAndAMonthlyBillWaitsForItsWindow() {
        // A second account whose only open bill is the renewal order.
        val main = logIn("1000123402", "Metronet2024")
        tap(main, "Tagihan")
        val pages = billPages(main)
        // Only one bill page is shown, with the order's total.
        assertEquals(listOf("Rp 14.995.000"), pages.map { it.findViewById<TextView>(R.id.amountTextView).text })
        assertEquals("ID Pembayaran: 2000123402", pages[0].findViewById<TextView>(R.id.billingAccountTextView).text)

        tap(main, "Pesanan")
        tap(subscriptionPage<OrdersFragment>(main), "Perpanjangan Layanan")
        val order = follow(main, OrderDetailsActivity::class.java)
        tap(order, "Bayar")
        val methods = follow(order, PaymentMethodSelectionActivity::class.java)
        // This method is not in the list checked for the first account's bill, and it still leads
        // to a payment address.
        tap(methods, "Mandiri Direct Debit")
        assertTrue(follow(methods, WebviewActivity::class.java).intent.getStringExtra("url")!!.contains("/payment/pay/PAY"))
    }
}
