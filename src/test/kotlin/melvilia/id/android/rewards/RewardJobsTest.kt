/*
 * Checks points redemption. The account tab shows a balance of 75, its Poin entry starts the
 * rewards list, and a reward's detail screen redeems through a confirmation sheet. The rewards
 * list runs under its own controller, so it can be paused and resumed after a redemption to show
 * the lowered balance. A reward above the balance is refused and its sheet stays open.
 */
package melvilia.id.android.rewards

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import melvilia.id.android.JobTest
import melvilia.id.android.R
import melvilia.id.android.activities.rewards.RewardDetailActivity
import melvilia.id.android.activities.rewards.RewardIndexActivity
import melvilia.id.android.core.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class RewardJobsTest : JobTest() {

    /** Logs in, taps the account tab's points and opens the rewards screen it starts. */
    private fun rewards(): ActivityController<RewardIndexActivity> {
        val main = logIn()
        main.findViewById<View>(R.id.tab_account).performClick()
        idle()
        assertEquals("75", main.findViewById<TextView>(R.id.pointTextView).text.toString())
        tap(main, "Poin")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(RewardIndexActivity::class.java.name, intent.component!!.className)
        // Built through a controller rather than follow so the test can pause and resume it later.
        return Robolectric.buildActivity(RewardIndexActivity::class.java, intent).setup().also { idle() }
    }

    /**
     * Names of the rows currently laid out, in screen order.
     */
    private fun names(list: RecyclerView) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.nameTextView).text.toString() }

    /** Taps the reward's redeem button, then [answer] ("Tukar" or "Batal") in the confirmation. */
    private fun redeem(detail: RewardDetailActivity, answer: String): DialogFragment {
        tap(detail, "Tukar")
        // The confirmation is a DialogFragment; its buttons are found in the dialog's own window.
        val confirmation = detail.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        tap(confirmation.dialog!!.window!!.decorView, answer)
        return confirmation
    }

    @Test
    fun theAccountTabsPointsOpenTheRewardsAndARedeemedRewardLowersTheBalance() {
        val controller = rewards()
        val index = controller.get()
        // The rewards list repeats the balance the account tab showed.
        assertEquals("75", index.findViewById<TextView>(R.id.pointTextView).text.toString())
        val list = index.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Voucher Belanja Rp50.000", "Speed Boost 1 Hari", "Tumbler Melvilia"), names(list))

        tap(index, "Voucher Belanja Rp50.000")
        val detail = follow(index, RewardDetailActivity::class.java)
        assertEquals("Voucher Belanja Rp50.000", detail.findViewById<TextView>(R.id.nameTextView).text.toString())
        assertEquals("50", detail.findViewById<TextView>(R.id.pointTextView).text.toString())
        redeem(detail, "Tukar")
        // A successful redemption shows a toast and closes the detail screen.
        assertEquals("Reward Successfully Redeemed", ShadowToast.getTextOfLatestToast())
        assertTrue(detail.isFinishing)

        // Pausing and resuming makes the list read the balance again: 75 minus the 50-point
        // voucher leaves 25.
        controller.pause().resume()
        assertEquals("25", index.findViewById<TextView>(R.id.pointTextView).text.toString())
    }

    @Test
    fun aRewardBeyondTheBalanceIsRefusedAndCancellingRedeemsNothing() {
        val index = rewards().get()
        tap(index, "Tumbler Melvilia")
        val detail = follow(index, RewardDetailActivity::class.java)
        val refused = redeem(detail, "Tukar")
        assertEquals("Stamp tidak mencukupi", ShadowToast.getTextOfLatestToast())
        // A refusal keeps the sheet showing and the detail screen open.
        assertTrue(refused.dialog!!.isShowing)
        assertFalse(detail.isFinishing)

        tap(refused.dialog!!.window!!.decorView, "Batal")
        // Batal removes the sheet, and the stored stamps stay at 75.
        assertFalse(refused.isAdded)
        assertEquals(75, Preferences(detail).getInt("stamps"))
    }
}
