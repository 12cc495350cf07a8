package melvilia.id.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import melvilia.id.android.auth.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** Job tests run the app's own Application against the stub servers, started fresh for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    @Before
    fun startServers() {
        StubServer.start(0)
    }

    @After
    fun stopServers() {
        StubServer.stop()
    }

    /** Runs what is queued on the main thread (server answers, Realm notifications) until nothing is left. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /** Opens the screen that [from] started last, which must be of [type]. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertNotNull("${from.javaClass.simpleName} started nothing", intent)
        assertEquals(type.name, intent.component!!.className)
        return launch(type, intent)
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    /** Taps the visible clickable view showing [text] (or the clickable view around it), as a user does. */
    fun tap(root: View, text: String) {
        (find(root, text) ?: throw AssertionError("Nothing to tap shows \"$text\"")).performClick()
        idle()
    }

    fun tap(activity: Activity, text: String) = tap(activity.window.decorView, text)

    private fun find(view: View, text: String, clickable: View? = null): View? {
        if (view.visibility != View.VISIBLE) return null
        val target = if (view.isClickable) view else clickable
        if (view is TextView && view.text.toString() == text && target != null) return target
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text, target)?.let { return it }
        return null
    }

    /** The message of the alert shown last. */
    fun alertMessage(): String =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Logs in through the login screen and returns the home screen it opens. */
    fun logIn(username: String = "81234567890", password: String = "Rumah2024"): MainActivity {
        val login = launch(LoginActivity::class.java)
        type(login, R.id.userNameEditText, username)
        type(login, R.id.passwordEditText, password)
        tap(login, "Masuk")
        return follow(login, MainActivity::class.java)
    }

    /** Pulls [layout] down as a user does to refresh it: runs the refresh listener the screen set on it. */
    fun pullToRefresh(layout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout) {
        val field = layout.javaClass.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(layout) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
    }

    /** Hands a push message to the app's FCM service as the platform does: a bundle of FCM's keys and the data. */
    fun push(vararg keysAndValues: String) {
        val bundle = android.os.Bundle()
        keysAndValues.toList().chunked(2).forEach { bundle.putString(it[0], it[1]) }
        Robolectric.buildService(melvilia.id.android.services.FirebaseCloudMessagingService::class.java).create().get()
            .onMessageReceived(com.google.firebase.messaging.RemoteMessage(bundle))
        idle()
    }
}
