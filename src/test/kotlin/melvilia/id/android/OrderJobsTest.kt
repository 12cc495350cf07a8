/*
 * Exercises the orders screens against the stub server: the orders page inside the subscription
 * tab, an order's detail, cancelling, the progress log, the engineer tracking map and the feedback
 * sheet. Most tests log in, reach the list with ordersTab(), then move screen by screen with tap()
 * and follow(). Others first replace the orders answer with answerOrders(), whose JSON rows come
 * from order() and log(), to fix sorting, merging of repeated steps and time display. The class
 * runs at a 891dp height; one test drops it to 400dp so the log list has to scroll and recycle
 * rows.
 */
package melvilia.id.android

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import melvilia.id.android.activities.orders.OrderDetailsActivity
import melvilia.id.android.activities.orders.OrderLogsActivity
import melvilia.id.android.activities.tracking.TrackingEngineerActivity
import melvilia.id.android.core.Constants
import melvilia.id.android.core.DateUtils
import melvilia.id.android.dialogs.FeedbackDialog
import melvilia.id.android.fragments.tabs.OrdersFragment
import melvilia.id.android.models.Feedback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The orders tab, an order's detail, cancelling, its progress log, tracking the engineer, feedback. */
@Config(qualifiers = "w411dp-h891dp")
class OrderJobsTest : JobTest() {
    /**
     * The list sits on the "Pesanan" page of the "Tagihan" tab, so both taps are needed. The
     * returned view is that page's RecyclerView.
     */
    private fun ordersTab(main: MainActivity): View {
        tap(main, "Tagihan")
        tap(main, "Pesanan")
        return subscriptionPage<OrdersFragment>(main).findViewById(R.id.recyclerView)
    }

    @Test
    fun leavingTheOrdersTabWhileItsRefreshFailsKeepsTheAppRunning() {
        // Mirrors the home test: the orders request is dropped with code 0, and the refresh starts
        // without idling. The tab is left before the failure is delivered, and the home header
        // shows the app kept running.
        val main = logIn()
        ordersTab(main)
        answer("/stamps/orders/", 0)
        startRefresh(subscriptionPage<OrdersFragment>(main).findViewById(R.id.swipeRefresh))
        main.findViewById<View>(R.id.tab_home).performClick()
        idle()
        assertEquals("Budi", text(main, R.id.customerName))
    }

    /**
     * The row is found by any visible text in it, such as its package name.
     */
    private fun openOrder(main: MainActivity, rowText: String): OrderDetailsActivity {
        tap(ordersTab(main), rowText)
        return follow(main, OrderDetailsActivity::class.java)
    }

    private fun openLogs(detail: OrderDetailsActivity): OrderLogsActivity {
        tap(detail, "Lihat Riwayat")
        return follow(detail, OrderLogsActivity::class.java)
    }

    /**
     * Reads GoogleMap's private "markers" list by reflection and returns each Marker's position,
     * in list order.
     */
    private fun markers(map: GoogleMap) =
        (GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(map) as List<*>).map { (it as Marker).position }

    /** Rates the shown feedback sheet as a user taps the stars, then sends it. */
    private fun rate(sheet: Dialog, customerCare: Float, engineer: Float) {
        // Ratings are set directly instead of by touch. A 0 rating counts as empty, which the
        // feedback tests use to trigger the alert.
        sheet.findViewById<RatingBar>(R.id.ratingBar).rating = customerCare
        sheet.findViewById<RatingBar>(R.id.ratingBarEngineer).rating = engineer
        tap(sheet.window!!.decorView, "Kirim")
    }

    @Test
    fun ordersTabListsTheOrdersWithTheirStatus() {
        val list = ordersTab(logIn())
        assertEquals(listOf("Speed Boost 20 Mbps", "Biaya Relokasi Layanan", "Internet 50 Mbps"), texts(list, R.id.packageNameTextView))
        // The due date is today plus two days, formatted with DateUtils, so the check holds on any
        // day the test runs.
        val due = DateUtils.toDisplayString(Calendar.getInstance().apply { add(Calendar.DATE, 2) }.time)
        assertEquals(listOf("Status: Open (Batas Pembayaran $due)", "Status: Scheduled for Visit", "Status: Paid"), texts(list, R.id.statusTextView))
        assertEquals(listOf("Rp 83.250", "Rp 388.500", "Rp 427.350"), texts(list, R.id.amountTextView))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anOrderShowsItsAmountsFeesDatesStatusAndEngineer() {
        val detail = openOrder(logIn(), "Biaya Relokasi Layanan")
        assertEquals("700103", text(detail, R.id.numberTextView))
        // Price plus tax gives the total: 350.000 + 38.500 = 388.500, with dots as thousands
        // separators.
        assertEquals("Rp 350.000", text(detail, R.id.productPriceTextView))
        assertEquals("Rp 38.500", text(detail, R.id.taxTextView))
        assertEquals("Rp 388.500", text(detail, R.id.grandTotalTextView))
        assertEquals(listOf("Biaya Relokasi Layanan"), texts(detail.findViewById(R.id.recyclerView), R.id.nameTextView))
        // The expected creation time is four days ago at 14:10:00, formatted like the screen's
        // text.
        val ordered = Calendar.getInstance().apply { add(Calendar.DATE, -4); set(Calendar.HOUR_OF_DAY, 14); set(Calendar.MINUTE, 10); set(Calendar.SECOND, 0) }.time
        assertEquals(DateUtils.toDisplayString(ordered), text(detail, R.id.createdTextView))
        // The screen shows "-" when the order has no due date.
        assertEquals("-", text(detail, R.id.dueDateTextView))
        assertEquals("Scheduled for Visit", text(detail, R.id.logStatusTextView))
        assertEquals("Agus Setiawan", text(detail, R.id.engineerNameTextView))
        assertEquals(1, (detail.findViewById<ImageView>(R.id.engineerImageView).drawable as BitmapDrawable).bitmap.width)
        assertEquals("Kemang Village Residence, Jl. Pangeran Antasari No.36", text(detail, R.id.installationAddressTextView))
        val visit = Calendar.getInstance().apply { add(Calendar.DATE, 1); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0) }.time
        // The visit is tomorrow at 09:00, formatted with the "kk" pattern, which counts hours 1 to
        // 24.
        assertEquals(DateUtils.toDisplayString(visit, "dd MMM yyyy kk:mm"), text(detail, R.id.installationTextView))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.engineerDetailLayout).visibility)
        // This order shows the engineer section while hiding both the cancel and the pay sections.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.cancelOrderLayout).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.payButtonLayout).visibility)
    }

    /** Cancels the order in [row] from the orders page of the subscription tab and returns the statuses listed after. */
    private fun cancel(user: String, password: String, row: String): List<String> {
        logIn(user, password)
        // Built with "goTo" so it opens straight on the subscription tab instead of home.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("goTo", R.id.tab_my_subscription)).setup()
        idle()
        tap(main.get(), "Pesanan")
        tap(subscriptionPage<OrdersFragment>(main.get()), row)
        val detail = follow(main.get(), OrderDetailsActivity::class.java)
        // main is paused while the detail is in front and resumed after it finishes. The list is
        // read only after resume() and idle(), once it shows the new status.
        main.pause()
        tap(detail, "Batalkan Pesanan")
        assertTrue(detail.isFinishing)
        main.resume()
        idle()
        assertEquals("Order berhasil dibatalkan.", ShadowToast.getTextOfLatestToast())
        return texts(subscriptionPage<OrdersFragment>(main.get()).findViewById(R.id.recyclerView), R.id.statusTextView)
    }

    @Test
    fun cancellingAnOpenOrderShowsItCancelledInTheList() {
        // The home account cancels an open add-on; the first listed status must become Canceled.
        assertEquals("Status: Canceled", cancel("81234567890", "Rumah2024", "Speed Boost 20 Mbps")[0])
    }

    @Test
    fun aRenewalOrderIsCancelledThroughTheRenewalServer() {
        // The same flow for a second account's renewal order.
        assertEquals("Status: Canceled", cancel("1000123402", "Metronet2024", "Perpanjangan Layanan")[0])
    }

    @Test
    fun anOrdersLogShowsItsStepsAndTheTrackingButtonOnTheWay() {
        // Only the first four steps are checked. The fourth, "Instalasi Segera Dilakukan" with
        // "Teknisi menuju lokasi", is the only one of them with a visible tracking button.
        val detail = openOrder(logIn("1000123402", "Metronet2024"), "Change Package")
        val logs = openLogs(detail)
        assertEquals("Metronet Dedicated 200 Mbps", text(logs, R.id.packageNameTextView))
        val rows = logs.findViewById<View>(R.id.recyclerView)
        assertEquals(listOf("Registrasi Berhasil", "Pembayaran Berhasil", "Jadwal Instalasi", "Instalasi Segera Dilakukan"),
            texts(rows, R.id.logStatusTextView).take(4))
        assertEquals("Teknisi menuju lokasi", texts(rows, R.id.logDescTextView)[3])
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE),
            (0..3).map { (rows as android.view.ViewGroup).getChildAt(it).findViewById<View>(R.id.engineerTrackingButton).visibility })
        tap(logs, "Lacak Teknisi")
        // The tracking screen receives the order number in the "orderID" extra.
        assertEquals("700105", follow(logs, TrackingEngineerActivity::class.java).intent.getStringExtra("orderID"))
    }

    @Test
    fun aClosedOrdersLogShowsItsRealStepsUnderTheirLabels() {
        // A closed order lists all six steps under their display labels.
        val detail = openOrder(logIn("1000123402", "Metronet2024"), "Registration")
        val rows = openLogs(detail).findViewById<View>(R.id.recyclerView)
        assertEquals(listOf("Registrasi Berhasil", "Pembayaran Berhasil", "Jadwal Instalasi", "Instalasi Segera Dilakukan", "Proses Instalasi", "Instalasi Selesai"),
            texts(rows, R.id.logStatusTextView))
        assertEquals("Instalasi selesai", texts(rows, R.id.logDescTextView)[5])
    }

    @Test
    @Config(qualifiers = "w411dp-h400dp")
    fun anOrdersLogKeepsEachStepInItsRowWhenScrolledDownAndBackUp() {
        val detail = openOrder(logIn("1000123402", "Metronet2024"), "Change Package")
        val rows = openLogs(detail).findViewById<RecyclerView>(R.id.recyclerView)
        val steps = listOf("Registrasi Berhasil", "Pembayaran Berhasil", "Jadwal Instalasi", "Instalasi Segera Dilakukan", "Proses Instalasi", "Instalasi Selesai")
        for (distance in listOf(5000, -5000, 5000)) {
            rows.scrollBy(0, distance)
            idle()
            for (row in (0 until rows.childCount).map { rows.getChildAt(it) }) {
                val position = rows.getChildAdapterPosition(row)
                assertEquals(steps[position], row.findViewById<TextView>(R.id.logStatusTextView).text.toString())
                assertEquals(if (position == 3) View.VISIBLE else View.GONE, row.findViewById<View>(R.id.engineerTrackingButton).visibility)
            }
        }
    }

    /** Has the orders service answer with these orders (dates as it sends them) in place of the Home customer's own. */
    private fun answerOrders(vararg orders: String) = answer("/stamps/orders/", 200, orders.joinToString(",", "[", "]"))

    /**
     * orderTotalAmount repeats amount and every tax field is "0", so the total equals the amount;
     * visit goes into resourceSpec.
     */
    private fun order(number: String, name: String, status: String, date: String, amount: String, logs: String, visit: String = "no") =
        """{"orderNumber": "$number", "qty": 0, "resourceSpec": "$visit", "orderType": "Addon", "orderStatus": "$status", "orderDetailType": "addon",
            "orderReferenceType": "Invoice", "orderAmount": "$amount", "orderTax": "0", "orderStampDuty": "0", "orderTotalAmount": "$amount",
            "serviceName": "$name", "serviceId": "ADD-$number", "orderDate": "$date", "orderExpired": "-", "logdetail": [$logs]}"""

    /**
     * Every row shares one reference and the date "01-Dec-26", and uses status as both display
     * name and description, so rows differ only by status and time.
     */
    private fun log(status: String, time: String) =
        """{"externalreferenceid": "800201", "log_status": "$status", "status_display": "$status", "log_description": "$status", "date": "01-Dec-26", "time": "$time"}"""

    @Test
    fun ordersOfOneDayListByTheirTimeAndOneWithoutAnAmountStillShows() {
        // Two orders dated 1 Dec list 12:30 before 09:00. The 30 Nov order with an empty amount
        // still appears, last.
        answerOrders(order("800202", "Internet 50 Mbps", "Paid", "2026-12-01 09:00:00", "385000", log("Open", "09:00:00")),
            order("800201", "Speed Boost 20 Mbps", "Open", "2026-12-01 12:30:00", "75000", log("Open", "12:30:00")),
            order("800203", "Blok IP Publik /29", "Open", "2026-11-30 08:00:00", "", log("Open", "08:00:00")))
        assertEquals(listOf("Speed Boost 20 Mbps", "Internet 50 Mbps", "Blok IP Publik /29"), texts(ordersTab(logIn()), R.id.packageNameTextView))
    }

    @Test
    fun aClosedOrdersLogShowsARepeatedStepOnceAndStepsInTheirDateOrder() {
        // The three "Paid" entries merge into one row that keeps the latest time, 12:42:00. The
        // second order's log uses other keys and month-first dates, yet its Open and Closed steps
        // show as Registrasi Berhasil and Instalasi Selesai.
        answerOrders(order("800201", "Speed Boost 20 Mbps", "Closed", "2026-12-01 12:30:00", "75000",
                listOf(log("Open", "12:30:00"), log("Paid", "12:40:00"), log("Paid", "12:41:00"), log("Paid", "12:42:00"), log("Closed", "13:00:00")).joinToString(",")),
            order("800203", "Blok IP Publik /29", "Closed", "2026-11-30 08:00:00", "750000",
                """{"status": "Open", "definition": "Pesanan diterima", "date": "01-15-2026", "time": "10:00:00"},
                   {"status": "Closed", "definition": "Pesanan selesai", "date": "02-03-2026", "time": "11:00:00"}"""))
        val main = logIn()
        val detail = openOrder(main, "Speed Boost 20 Mbps")
        val rows = openLogs(detail).findViewById<View>(R.id.recyclerView)
        assertEquals(listOf("Open", "Paid", "Closed"), texts(rows, R.id.logStatusTextView))
        assertEquals("12:42:00", texts(rows, R.id.logTimeTextView)[1])
        val other = openOrder(main, "Blok IP Publik /29")
        assertEquals(listOf("Registrasi Berhasil", "Instalasi Selesai"),
            texts(openLogs(other).findViewById<View>(R.id.recyclerView), R.id.logStatusTextView))
    }

    @Test
    fun aRescheduledOrdersLogShowsAnAfternoonTimeOnTheDaysClock() {
        // Times show as HH:mm, so 14:30 stays 14:30. The fifth row, after the four logged steps,
        // shows "-" for its time.
        answerOrders(order("800204", "Internet 100 Mbps", "Rescheduled", "2026-12-01 09:00:00", "100000",
            listOf(log("Open", "09:00:00"), log("Paid", "10:00:00"), log("Scheduled for Visit", "11:00:00"), log("Rescheduled", "14:30:00")).joinToString(","), "yes"))
        val detail = openOrder(logIn(), "Internet 100 Mbps")
        val rows = openLogs(detail).findViewById<View>(R.id.recyclerView)
        assertEquals(listOf("09:00", "10:00", "11:00", "14:30", "-"), texts(rows, R.id.logTimeTextView))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anEngineerWithoutAPhotoStillShowsOnTheOrder() {
        // engineer_image is null here; the name must still show.
        answer("/api/engineer_detail", 200, """{"success": true, "data": {"order_id": "700103", "engineer_name": "Agus Setiawan",
            "engineer_latitude": -6.255, "engineer_longitude": 106.81, "cust_latitude": -6.2607, "cust_longitude": 106.8136,
            "address": "Kemang Village Residence", "wo_start_time": "02-Jan-2030 09:00:00", "wo_end_time": "02-Jan-2030 12:00:00",
            "wo_status": "Scheduled", "engineer_image": null}}""")
        val detail = openOrder(logIn(), "Biaya Relokasi Layanan")
        assertEquals("Agus Setiawan", text(detail, R.id.engineerNameTextView))
        // as? with ?.bitmap accepts either a non-bitmap drawable or no drawable at all.
        assertNull((detail.findViewById<ImageView>(R.id.engineerImageView).drawable as? BitmapDrawable)?.bitmap)
    }

    @Test
    fun theMapShowsHomeAndEngineerAndMovesTheEngineerOnAPush() {
        val detail = openOrder(logIn("1000123402", "Metronet2024"), "Change Package")
        val logs = openLogs(detail)
        val app = RuntimeEnvironment.getApplication()
        // Location permission is granted but GPS is off, so the tracking screen asks to enable
        // location through an IntentSender request. The test answers that request with RESULT_OK
        // under Constants.GPS_SERVICES.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        tap(logs, "Lacak Teknisi")
        val tracking = follow(logs, TrackingEngineerActivity::class.java)
        assertEquals("Menara Sinar Data Lt. 12, Jl. Jend. Sudirman Kav. 52", text(tracking, R.id.addressTextView))
        val settings = shadowOf(tracking).lastIntentSenderRequest
        assertEquals(Constants.GPS_SERVICES, settings.requestCode)
        shadowOf(tracking).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, null)
        // The customer's home marker comes first, then the engineer's, and the camera centres on
        // the engineer.
        assertEquals(listOf(LatLng(-6.2088, 106.8229), LatLng(-6.2010, 106.8190)), markers(tracking.googleMap))
        assertEquals(LatLng(-6.2010, 106.8190), tracking.googleMap.cameraPosition.target)

        // A push on the order's topic moves the existing engineer marker rather than adding one,
        // so the list still holds two markers.
        push("from", "/topics/engineer_location-700105", "google.message_id", "0:3", "engineer_latitude", "-6.2049", "engineer_longitude", "106.8211")
        assertEquals(LatLng(-6.2049, 106.8211), tracking.currentEngineerLocation!!.position)
        assertEquals(listOf(LatLng(-6.2088, 106.8229), LatLng(-6.2049, 106.8211)), markers(tracking.googleMap))
    }

    @Test
    fun locationGrantedBeforeTheMapLoadsWaitsForTheMap() {
        val detail = openOrder(logIn("1000123402", "Metronet2024"), "Change Package")
        val logs = openLogs(detail)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        tap(logs, "Lacak Teknisi")
        // Here the activity is only created, not resumed. The permission result is delivered
        // directly, and the camera target after idle() shows the location step waited for the map
        // before centring on the engineer.
        val tracking = Robolectric.buildActivity(TrackingEngineerActivity::class.java, shadowOf(logs).nextStartedActivity).create().get()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        tracking.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(LatLng(-6.2010, 106.8190), tracking.googleMap.cameraPosition.target)
    }

    @Test
    fun aFinishedTicketIsRatedFromHomeWithBothRatingsRequired() {
        // The feedback sheet for ticket INC000198 opens by itself after login. Sending with no
        // rating, then with only one rating, shows the alert. With both ratings, a toast confirms,
        // the sheet closes and no Feedback record remains for the ticket.
        logIn()
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("INC000198", sheet.findViewById<TextView>(R.id.ticketNumberTextView).text)
        tap(sheet.window!!.decorView, "Kirim")
        assertEquals("Rating tidak boleh kosong.", alertMessage())
        rate(sheet, 4f, 0f)
        assertEquals("Rating tidak boleh kosong.", alertMessage())
        rate(sheet, 4f, 5f)
        assertEquals("Successfull submit feedback", ShadowToast.getTextOfLatestToast())
        assertNull(Feedback.getByReferenceID("INC000198"))
        assertFalse(sheet.isShowing)
    }

    @Test
    fun aFinishedOrderIsRatedFromItsDetail() {
        // For a finished order, the detail opens a FeedbackDialog with the customer-care rating
        // hidden, so rate(0, 4) sends with only the engineer rating. The date shown is 31 days
        // ago.
        val detail = openOrder(logIn("1000123402", "Metronet2024"), "Registration")
        assertTrue(detail.supportFragmentManager.fragments.any { it is FeedbackDialog })
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals("700104", sheet.findViewById<TextView>(R.id.ticketNumberTextView).text)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.ratingCS).visibility)
        val closed = Calendar.getInstance().apply { add(Calendar.DATE, -31) }.time
        assertEquals(DateUtils.toDisplayString(closed, "dd MMM yyyy"), sheet.findViewById<TextView>(R.id.dateTextView).text)
        rate(sheet, 0f, 4f)
        assertEquals("Successfull submit feedback", ShadowToast.getTextOfLatestToast())
        assertNull(Feedback.getByReferenceID("700104"))
        assertFalse(sheet.isShowing)
    }
}
