/*
 * Exercises the support tab and its ticket screens: open tickets sit in a ViewPager, closed ones
 * in a list, and Buat Tiket starts a three-step flow that ends either back on the tab or in a
 * complaint form. texts() flattens any view tree into its visible strings, so rows and pages can
 * be compared as lists. The last tests write tickets straight into Realm through
 * Ticket.fromJSONArray to pin how statuses, priorities, missing engineers and log times are
 * parsed.
 */
package melvilia.id.android.tickets

import android.content.Intent
import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.textfield.TextInputLayout
import melvilia.id.android.JobTest
import melvilia.id.android.MainActivity
import melvilia.id.android.R
import melvilia.id.android.activities.tickets.TicketCreationActivity
import melvilia.id.android.activities.tickets.TicketDetailActivity
import melvilia.id.android.activities.tickets.TicketStepOneActivity
import melvilia.id.android.activities.tickets.TicketStepThreeActivity
import melvilia.id.android.activities.tickets.TicketStepTwoActivity
import melvilia.id.android.dialogs.FeedbackDialog
import melvilia.id.android.fragments.tabs.TicketFragment
import io.realm.Realm
import melvilia.id.android.models.Ticket
import melvilia.id.android.models.TicketLog
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

class SupportJobsTest : JobTest() {

    private fun supportTab(main: MainActivity): MainActivity {
        main.findViewById<View>(R.id.tab_support).performClick()
        idle()
        return main
    }

    /**
     * Collects text depth first in child order; buttons and edit fields count because they are
     * TextViews, and views without text add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun pageTexts(main: MainActivity) = texts(main.findViewById<ViewPager>(R.id.viewPager))

    @Test
    fun supportTabShowsOpenTicketsInThePagerClosedOnesInTheListAndTheAddButton() {
        val main = supportTab(logIn())
        // One open ticket gives one page, whose first three texts are title, number and status.
        assertEquals(1, main.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals(listOf("Internet lambat", "INC000231", "In Progress"), pageTexts(main).take(3))
        // The closed ticket appears in the list below the pager, not in the pager.
        assertEquals(listOf("Internet mati total", "INC000198"), texts(main.findViewById<RecyclerView>(R.id.recyclerView)).take(2))
        assertEquals("Jika Kamu mengalami kesulitan dalam hal koneksi, order dan langganan",
            main.findViewById<TextView>(R.id.subtitleTextView).text.toString())

        tap(main, "Buat Tiket")
        follow(main, TicketStepOneActivity::class.java)
    }

    @Test
    fun aTicketIsCreatedInThreeStepsAndListedOnTheSupportTab() {
        val main = supportTab(logIn())
        tap(main, "Buat Tiket")
        val one = follow(main, TicketStepOneActivity::class.java)
        // Step one lists the problems for this account's product.
        assertEquals(listOf("Internet tidak bisa terhubung", "Internet lambat"), texts(one.findViewById(R.id.recyclerView)))
        tap(one, "Internet lambat")
        val two = follow(one, TicketStepTwoActivity::class.java)
        // Step two asks the follow-up question for the chosen problem.
        assertEquals("Kapan internet terasa lambat?", two.findViewById<TextView>(R.id.titleTextView).text.toString())
        tap(two, "Sepanjang hari")
        val three = follow(two, TicketStepThreeActivity::class.java)
        // Step three's advice is checked by its first step only.
        assertTrue(three.findViewById<TextView>(R.id.stepTextView).text.startsWith("1. Uji kecepatan dengan kabel LAN."))

        // Solved: back to the support tab, nothing created.
        tap(three, "Ya, sudah")
        // Ya, sudah returns to a MainActivity holding only the support tab fragment.
        val solved = follow(three, MainActivity::class.java)
        assertTrue(solved.supportFragmentManager.fragments.single() is TicketFragment)

        // Not solved: the complaint form; empty text is refused.
        tap(three, "Belum, buat tiket")
        // Step three is still usable after the first answer, so its second button is tried on the
        // same screen.
        val form = follow(three, TicketCreationActivity::class.java)
        tap(form, "Kirim")
        // Sending empty text sets the error on the input wrapper.
        assertEquals("Keluhan Anda harus diisi", form.findViewById<TextInputLayout>(R.id.problemWrapper).error)
        type(form, R.id.problemEditText, "Lambat sejak kemarin malam")
        tap(form, "Kirim")
        assertEquals("Ticket successful created", ShadowToast.getTextOfLatestToast())
        val back = follow(form, MainActivity::class.java)
        assertTrue(back.supportFragmentManager.fragments.single() is TicketFragment)

        // The tab synced minutes ago, so the user pulls it down to see the new ticket.
        pullToRefresh(back.findViewById(R.id.swipeRefresh))
        // After the refresh the pager holds two open tickets.
        assertEquals(2, back.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        // The new ticket comes first among open tickets, and its stored problem description
        // reflects the step-two choice.
        val created = Ticket.getOpenTickets().first()!!
        assertEquals("Internet lambat", created.title)
        assertEquals("Lambat sejak kemarin malam", created.description)
        assertEquals("Kecepatan internet di bawah paket sepanjang hari", created.ticketProblemDescription)
        assertEquals(Ticket.STATUS.OPEN.ordinal, created.status)
    }

    @Test
    fun aTicketsDetailShowsItsHistoryAndEngineerAndGoesBackToTheSupportTab() {
        val main = supportTab(logIn())
        tap(main, "Internet mati total")
        val detail = follow(main, TicketDetailActivity::class.java)
        assertEquals("INC000198", detail.findViewById<TextView>(R.id.numberTextView).text.toString())
        assertTrue(detail.findViewById<TextView>(R.id.createdTextView).text.startsWith("Diajukan "))
        assertEquals("Closed", detail.findViewById<TextView>(R.id.statusTextView).text.toString())
        assertEquals("Lampu LOS merah sejak pagi", detail.findViewById<TextView>(R.id.descTextView).text.toString())
        assertEquals("Agus Setiawan", detail.findViewById<TextView>(R.id.engineerNameTextView).text.toString())
        val history = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // Each log row's status, in order, for the closed ticket's seven-entry history.
        val statuses = (0 until history.childCount).map { history.getChildAt(it).findViewById<TextView>(R.id.logStatusTextView).text.toString() }
        assertEquals(listOf("Open", "In Progress", "Scheduled for Visit", "Go to Customer Site", "Start Troubleshoot",
            "Finish Troubleshoot", "Closed"), statuses)
        assertEquals("Perbaikan selesai", history.getChildAt(5).findViewById<TextView>(R.id.logDescTextView).text.toString())

        // The closed ticket's pending rating shows one sheet, which sends and closes.
        val sheet = detail.supportFragmentManager.fragments.filterIsInstance<FeedbackDialog>().single().dialog!!
        sheet.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        sheet.findViewById<RatingBar>(R.id.ratingBarEngineer).rating = 5f
        // Both ratings are set before Kirim; sending shows a toast and closes the sheet.
        tap(sheet.window!!.decorView, "Kirim")
        assertEquals("Successfull submit feedback", ShadowToast.getTextOfLatestToast())
        assertFalse(sheet.isShowing)

        val back = ArrayList<View>()
        // The back control has no text, so it is found by its content description.
        detail.window.decorView.findViewsWithText(back, "Kembali", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        back.single().performClick()
        idle()
        val tab = follow(detail, MainActivity::class.java)
        // The tab is started with clear-task and new-task flags, so it replaces the task rather
        // than stacking on the detail.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, tab.intent.flags)
        assertTrue(tab.supportFragmentManager.fragments.single() is TicketFragment)
    }

    @Test
    fun anOpenTicketsTimelineShowsTheSixStepsWithTheOnesNotReachedYetAsPlaceholders() {
        val main = supportTab(logIn())
        // Lihat Detail on the pager page opens the open ticket.
        tap(main, "Lihat Detail")
        val detail = follow(main, TicketDetailActivity::class.java)
        assertEquals("In Progress", detail.findViewById<TextView>(R.id.statusTextView).text.toString())
        // With no engineer yet, the engineer section is hidden.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.engineerLayout).visibility)
        val history = detail.findViewById<RecyclerView>(R.id.recyclerView)
        val rows = (0 until history.childCount).map { texts(history.getChildAt(it)) }
        // The timeline has six rows: steps already reached show their status and text, and later
        // ones show a - placeholder with the step name.
        assertEquals(6, rows.size)
        assertTrue(rows[0].containsAll(listOf("Open", "Tiket dibuat")))
        assertTrue(rows[1].containsAll(listOf("In Progress", "Tiket ditangani tim jaringan")))
        assertTrue(rows[2].containsAll(listOf("-", "Scheduled for Visit")))
        assertTrue(rows[5].containsAll(listOf("-", "Finish Troubleshoot")))
    }

    @Test
    fun anOpenTicketsTimelineDrawnAgainKeepsEachRowsOwnStep() {
        val main = supportTab(logIn())
        tap(main, "Lihat Detail")
        val history = follow(main, TicketDetailActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView)
        // Without the item animator, changed rows are rebound in place on the next layout, so
        // child indexes stay equal to adapter positions.
        history.itemAnimator = null
        fun redraw() {
            // Measures and lays out at the current size, which rebinds the rows marked changed.
            history.measure(View.MeasureSpec.makeMeasureSpec(history.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(history.height, View.MeasureSpec.EXACTLY))
            history.layout(history.left, history.top, history.right, history.bottom)
        }
        // Rebinding rows 1 and 2, and then all rows, must keep each row's own step text rather
        // than one carried over from another row.
        history.adapter!!.notifyItemRangeChanged(1, 2)
        redraw()
        assertTrue(texts(history.getChildAt(1)).containsAll(listOf("In Progress", "Tiket ditangani tim jaringan")))
        assertTrue(texts(history.getChildAt(2)).containsAll(listOf("-", "Scheduled for Visit")))
        history.adapter!!.notifyDataSetChanged()
        redraw()
        assertTrue(texts(history.getChildAt(1)).containsAll(listOf("In Progress", "Tiket ditangani tim jaringan")))
        assertTrue(texts(history.getChildAt(2)).containsAll(listOf("-", "Scheduled for Visit")))
    }

    @Test
    fun faqAndTicketAnswersFollowTheirParsingRules() {
        // Metronet customers get the Metronet problems (product 1) and formal wording.
        val main = supportTab(logIn("1000123402", "Metronet2024"))
        // This account's wording uses the formal Anda instead of Kamu.
        assertEquals("Jika Anda mengalami kesulitan dalam hal koneksi, order dan langganan",
            main.findViewById<TextView>(R.id.subtitleTextView).text.toString())
        tap(main, "Buat Tiket")
        val one = follow(main, TicketStepOneActivity::class.java)
        assertEquals("Apa masalah Anda?", one.findViewById<TextView>(R.id.questionTitle).text.toString())
        assertEquals(listOf("Link Metronet terputus"), texts(one.findViewById(R.id.recyclerView)))
        // This customer has no tickets: both sections stay empty, the history is hidden.
        assertEquals(0, main.findViewById<ViewPager>(R.id.viewPager).adapter!!.count)
        // With no closed tickets, the history list is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.recyclerView).visibility)

        // A step-2 answer for a problem the server does not know closes nothing and shows its message.
        val unknown = launch(TicketStepTwoActivity::class.java, Intent().putExtra("title", "x").putExtra("productID", 1).putExtra("problemID", 99))
        assertEquals("Masalah tidak ditemukan", alertMessage())
        // The failed answer leaves the choice list empty.
        assertEquals(0, unknown.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        // A step-3 answer without any step text closes the screen.
        val none = launch(TicketStepThreeActivity::class.java, Intent().putExtra("title", "x").putExtra("productID", 1)
            .putExtra("problemID", 3).putExtra("problemChooseID", 9).putExtra("problemTextID", 9))
        assertTrue(none.isFinishing)
    }

    @Test
    fun ticketStatusesSortTicketsIntoOpenAndClosedAndLogTimesReadWithOrWithoutSeconds() {
        // Builds one ticket as the server sends it; only the number, status and logs vary.
        fun ticket(number: String, status: String, logs: String) = JSONObject("""{"ticket_no":"$number","title":"t","description":"d",
            "ticket_trendcall":"Complaint","solution":"","status":"$status","priority":"Urgent","category":"c","sub_category":"s",
            "ticket_problem_description":"p","parent_ticket_no":"","severity":"Level 1","group_issue":"g","issue":"i",
            "created_time":"2024-05-17 14:05:00","engineer_name":null,"logdetail":[$logs]}""")
        // A log with a day-month-year date and a time without seconds.
        val log = """{"log_status":"Close","log_description":"Selesai","date":"17-May-24","time":"14:05"}"""
        Realm.getDefaultInstance().executeTransaction {
            Ticket.fromJSONArray(it, JSONArray().put(ticket("A1", "Solved", log)).put(ticket("A2", "waiting_list", ""))
                .put(ticket("A3", "Cancelled", """{"log_status":"Escalated","log_description":"x","date":"18-May-24","time":"09:30:15"}""")))
        }
        // As parsed here, Solved and waiting_list both count as open and Cancelled as closed.
        assertEquals(listOf("A1", "A2"), Ticket.getOpenTickets().map { it.number }.sorted())
        assertEquals(listOf("A3"), Ticket.getClosedTickets().map { it.number })
        val closing = Ticket.byNumber("A1").logs!!.single()
        // Close maps to the CLOSED log status, and the unrecognised Escalated maps to NULL.
        assertEquals(TicketLog.STATUS.CLOSED.ordinal, closing.status)
        // The date and the seconds-free time read back as the same moment, with seconds at zero.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2024-05-17 14:05:00"), closing.datetime)
        // Urgent is not a recognised priority here, so it is stored as NULL.
        assertEquals(Ticket.PRIORITY.NULL.ordinal, Ticket.byNumber("A1").priority)
        // A null engineer_name is stored as an empty string.
        assertEquals("", Ticket.byNumber("A1").engineerName)
        val unknown = Ticket.byNumber("A3").logs!!.single()
        assertEquals(TicketLog.STATUS.NULL.ordinal, unknown.status)
        // A time with seconds keeps them.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2024-05-18 09:30:15"), unknown.datetime)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aTicketFromTheNoonHourKeepsItsTimeAndItsEngineerShowsWithoutAPhoto() {
        logIn()
        Realm.getDefaultInstance().executeTransaction {
            Ticket.fromJSONArray(it, JSONArray().put(JSONObject("""{"ticket_no":"B1","title":"t","description":"d",
                "ticket_trendcall":"Complaint","solution":"","status":"Closed","priority":"Urgent","category":"c","sub_category":"s",
                "ticket_problem_description":"p","parent_ticket_no":"","severity":"Level 1","group_issue":"g","issue":"i",
                "created_time":"2024-05-17 12:30:00","engineer_name":"Agus Setiawan","engineer_image":null,"logdetail":[]}""")))
        }
        // A created time in the noon hour must read back unchanged at 12:30; a 12-hour hh pattern
        // would turn it into 00:30.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2024-05-17 12:30:00"), Ticket.byNumber("B1").created)
        // Opened by ticket number straight from an intent.
        val detail = launch(TicketDetailActivity::class.java, Intent().putExtra("number", "B1"))
        assertEquals("Agus Setiawan", detail.findViewById<TextView>(R.id.engineerNameTextView).text.toString())
    }
}
