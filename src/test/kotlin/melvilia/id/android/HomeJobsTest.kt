/*
 * Drives the logged-in home screen through the JobTest helpers. Each test logs in against the stub
 * server, then checks one area: tab content, banners, the notification list, push handling, or an
 * order opened from a notification. Push messages enter through push(), which turns key/value
 * pairs into a bundle and hands it to the app's FCM service, so stored and posted notifications
 * can be asserted right after. Navigation is checked in two ways: by the fragment in
 * R.id.contentLayout, or by follow(), which launches the activity the last screen started and
 * fails if it has another type.
 */
package melvilia.id.android

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.RecyclerView
import melvilia.id.android.activities.Notifications.NotificationDetailsActivity
import melvilia.id.android.activities.Notifications.NotificationIndexActivity
import melvilia.id.android.activities.WebviewActivity
import melvilia.id.android.activities.banners.BannerDetailActivity
import melvilia.id.android.activities.change_packages.ChangePackageIndex
import melvilia.id.android.activities.orders.OrderDetailsActivity
import melvilia.id.android.core.Preferences
import melvilia.id.android.fragments.tabs.AccountFragment
import melvilia.id.android.fragments.tabs.HomeFragment
import melvilia.id.android.fragments.tabs.MyPackageFragment
import melvilia.id.android.fragments.tabs.MySubscription
import melvilia.id.android.models.Notification
import melvilia.id.android.models.TrackingEngineerLocation
import melvilia.id.android.services.FirebaseCloudMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home tab, banners, notifications, push messages, an order opened from a notification. */
class HomeJobsTest : JobTest() {
    /**
     * The pairs fill FCM's sender, message id and notification keys plus a title and body. The
     * message id is the same on every call, yet two calls still give two stored notifications.
     */
    private fun message(title: String, body: String) =
        push("from", "702351845720", "google.message_id", "0:1", "gcm.n.e", "1", "gcm.notification.title", title, "gcm.notification.body", body)

    /** Taps a tab of the bottom navigation (only the selected tab shows its label). */
    private fun tab(main: MainActivity, id: Int) {
        // The click only queues the fragment switch. It and any server answers it triggers run
        // when idle() drains the main looper.
        main.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Checks the header, the banner list and the unread dot, then that each home shortcut either
     * swaps the content fragment or starts the notification list.
     */
    @Test
    fun homeShowsTheAccountAndItsShortcutsLeadOn() {
        val main = logIn()
        assertEquals("Budi", text(main, R.id.customerName))
        assertEquals("1000123401", text(main, R.id.accountNumberTextView))
        assertEquals("Internet 50 Mbps", text(main, R.id.serviceInstanceName))
        // createdFromResId is Robolectric's record of the drawable resource an image was built
        // from, so the logo is compared by resource id, not by pixels.
        assertEquals(R.drawable.ic_logo_biznethome, shadowOf(main.findViewById<ImageView>(R.id.iconMelvilia).drawable).createdFromResId)
        // Two descriptions are read while the adapter below holds three banners; the banner test
        // scrolls to position 2 before tapping the third.
        assertEquals(listOf("Lebih cepat untuk semua perangkat di rumah", "Perpanjang 3, 6 atau 12 bulan sekaligus"),
            texts(main.findViewById(R.id.recyclerViewNews), R.id.description))
        assertEquals(3, main.findViewById<RecyclerView>(R.id.recyclerViewNews).adapter!!.itemCount)
        // The dot starts hidden and becomes visible after one push, without reloading the screen.
        assertEquals(View.GONE, main.findViewById<View>(R.id.dots).visibility)
        message("Tagihan terbit", "Tagihan bulan ini sudah terbit.")
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dots).visibility)

        // Shortcuts are tapped by their visible label. The home tab is tapped again before each
        // next shortcut, because the shortcuts live only on the home view.
        tap(main, "Tagihan")
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.contentLayout) is MySubscription)
        tab(main, R.id.tab_home)
        tap(main, "Paket Saya")
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.contentLayout) is MyPackageFragment)
        tab(main, R.id.tab_home)
        tap(main, "Notifikasi")
        // "Notifikasi" starts an activity rather than swapping a fragment, so follow() checks that
        // the started intent targets NotificationIndexActivity.
        follow(main, NotificationIndexActivity::class.java)
    }

    @Test
    fun leavingHomeWhileItsRequestsFailKeepsTheAppRunning() {
        val main = logIn()
        tab(main, R.id.tab_account)
        // Code 0 makes the recording proxy close each of these connections unanswered, so every
        // home request fails.
        for (path in listOf("/api/feedback/", "/api/islrest/", "/stamps/banners/")) answer(path, 0)
        // performClick without idle(), followed by executePendingTransactions(), attaches
        // HomeFragment at once while request results stay queued.
        main.findViewById<View>(R.id.tab_home).performClick()
        main.supportFragmentManager.executePendingTransactions()
        // startRefresh() runs the refresh listener without idling, so its failures are still
        // pending when the tab is left.
        startRefresh((main.supportFragmentManager.findFragmentById(R.id.contentLayout) as HomeFragment).requireView().findViewById(R.id.swipeRefresh))
        // tab() idles, delivering the failures after HomeFragment has been replaced. The test
        // passes if that delivery does not throw and AccountFragment is shown.
        tab(main, R.id.tab_account)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.contentLayout) is AccountFragment)
    }

    @Test
    fun aBannerOpensItsWebLinkOrItsOfferWithItsTargets() {
        val main = logIn()
        val news = main.findViewById<RecyclerView>(R.id.recyclerViewNews)
        // tap() searches only the current view tree, so the third banner has to be scrolled into
        // the laid-out rows first.
        news.scrollToPosition(2)
        idle()
        tap(news, "Baca tips agar WiFi tetap kencang")
        // A banner with a web link starts WebviewActivity with the link in the "url" extra.
        assertEquals("https://www.provider.example/tips/wifi", follow(main, WebviewActivity::class.java).intent.getStringExtra("url"))

        news.scrollToPosition(0)
        idle()
        tap(news, "Lebih cepat untuk semua perangkat di rumah")
        val detail = follow(main, BannerDetailActivity::class.java)
        assertEquals("Upgrade ke 100 Mbps", text(detail, R.id.titleTextView))
        tap(detail, "Lihat Penawaran")
        // Separately built activities are not linked, so receiveResult hands the detail's result
        // code and intent back to MainActivity by hand.
        shadowOf(main).receiveResult(detail.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        // MainActivity answers that result by starting ChangePackageIndex with the offer target in
        // "bannerActionData" and selecting the packages tab.
        assertEquals("PLN-H100", follow(main, ChangePackageIndex::class.java).intent.getStringExtra("bannerActionData"))
        assertEquals(R.id.tab_packages, main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
    }

    @Test
    fun notificationsAreListedReadAndDeleted() {
        val main = logIn()
        tap(main, "Notifikasi")
        val index = follow(main, NotificationIndexActivity::class.java)
        assertEquals(View.VISIBLE, index.findViewById<View>(R.id.placeholderLayout).visibility)
        // Only the end of the placeholder text is matched.
        assertTrue(text(index, R.id.placeholderdescriptionTextView).endsWith("order Kamu di sini"))
        // Both pushes arrive while the index is open, so the hidden placeholder shows that the
        // list follows stored notifications live.
        message("Tagihan terbit", "Tagihan bulan ini sudah terbit.")
        message("Promo akhir pekan", "Speed Boost 20 Mbps hanya Rp75.000.")
        assertEquals(View.GONE, index.findViewById<View>(R.id.placeholderLayout).visibility)
        val list = index.findViewById<RecyclerView>(R.id.recyclerView)
        // icon() finds a laid-out row by its title and returns the resource its status icon was
        // built from, so read state is checked per row.
        fun icon(title: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.nameTextView).text == title }
            .findViewById<View>(R.id.iconStatus).background.let { shadowOf(it).createdFromResId }
        assertEquals(R.drawable.ic_notif_unread, icon("Tagihan terbit"))

        tap(index, "Tagihan terbit")
        val detail = follow(index, NotificationDetailsActivity::class.java)
        assertEquals("Tagihan bulan ini sudah terbit.", text(detail, R.id.descriptionTextView))
        // Opening the detail marks only that notification read; idle() lets the index list rebind
        // before the icons are read again.
        idle()
        assertEquals(R.drawable.ic_notif_read, icon("Tagihan terbit"))
        assertEquals(R.drawable.ic_notif_unread, icon("Promo akhir pekan"))

        // "Hapus" deletes the notification and finishes the detail. The store and the still-open
        // index list then both hold one entry.
        tap(detail, "Hapus")
        assertTrue(detail.isFinishing)
        assertEquals(listOf("Promo akhir pekan"), Notification.all().map { it.title })
        assertEquals(1, list.adapter!!.itemCount)
    }

    @Test
    fun pushMessagesAreStoredShownAndTheTokenIsSent() {
        // single() also proves exactly one stored notification and one posted notification, the
        // latter on channel "Melvilia".
        message("Pembayaran diterima", "Terima kasih, pembayaran Anda sudah kami terima.")
        assertEquals("Terima kasih, pembayaran Anda sudah kami terima.", Notification.all().single().body)
        val shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Pembayaran diterima", shown.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("Melvilia", shown.channelId)

        // A data push on an engineer_location topic carries coordinates and no title. It is saved
        // under the topic name without "/topics/" and, as the count shows, is not stored as a
        // notification.
        push("from", "/topics/engineer_location-700105", "google.message_id", "0:2", "engineer_latitude", "-6.2031", "engineer_longitude", "106.8204")
        val location = TrackingEngineerLocation.getLocation("engineer_location-700105")!!
        assertEquals(-6.2031, location.latitude!!, 0.0)
        assertEquals(106.8204, location.longitude!!, 0.0)
        assertEquals(1, Notification.all().size)

        // onNewToken only stores the token here, since no one has logged in yet; sending it to the
        // server is checked at the next login.
        Robolectric.buildService(FirebaseCloudMessagingService::class.java).create().get().onNewToken("fcm-9f2c71")
        assertEquals("fcm-9f2c71", Preferences(RuntimeEnvironment.getApplication()).getString("fcmToken"))
        // Recording starts before logIn so the proxy sees the login's requests. The path is
        // matched with a trailing space, because recordRequests() puts one between path and body.
        val sent = recordRequests()
        val registered = { sent.any {
            it.startsWith("/stamps/auth/register-fcm-key ") && it.contains("\"fcm_token\":\"fcm-9f2c71\"") && it.contains("\"account_number\":\"1000123401\"")
        } }
        val main = logIn()
        assertTrue(sent.toString(), registered())

        // Logging out clears the account's key on the server; the next login registers the device's token again.
        tab(main, R.id.tab_account)
        tap(main, "Keluar")
        // Clearing after logout leaves only the second login's requests to match.
        sent.clear()
        logIn()
        assertTrue(sent.toString(), registered())
    }

    @Test
    fun anOrderNotificationOpensThatOrderAfterSyncingOrders() {
        val home = logIn()
        // With these extras, MainActivity opens the order's detail once orders are synced; its
        // total of Rp 388.500 matches the order detail test.
        val intent = Intent(home, MainActivity::class.java).putExtra("openOrderDetailFromNotification", true).putExtra("orderID", "700103")
        val main = launch(MainActivity::class.java, intent)
        val detail = follow(main, OrderDetailsActivity::class.java)
        assertEquals("700103", text(detail, R.id.numberTextView))
        assertEquals("Rp 388.500", text(detail, R.id.totalAmountTextView))
    }
}
