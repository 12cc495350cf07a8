package melvilia.id.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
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
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

/** Job tests run the app's own Application against the stub servers, started fresh for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    @Before
    fun startServers() {
        StubServer.start(0)
    }

    @After
    fun stopServers() {
        recorder?.stop(0)
        StubServer.stop()
    }

    private var recorder: HttpServer? = null
    private val answers = java.util.concurrent.ConcurrentHashMap<String, Pair<Int, String>>()

    /** Puts a recorder in front of the stub server; returns "path body" of each request the app sends through it. */
    fun recordRequests(): MutableList<String> {
        val target = System.getProperty("melvilia.server.url").removeSuffix("/")
        val seen = java.util.Collections.synchronizedList(ArrayList<String>())
        val proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also { recorder = it }
        proxy.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            seen.add(exchange.requestURI.path + " " + String(body))
            val own = answers.entries.firstOrNull { exchange.requestURI.path.startsWith(it.key) }?.value
            if (own != null && own.first == 0) return@createContext exchange.close()
            val (code, answer) = own?.let { it.first to it.second.toByteArray() } ?: forward(target, exchange, body)
            exchange.sendResponseHeaders(code, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        proxy.start()
        System.setProperty("melvilia.server.url", "http://localhost:${proxy.address.port}/")
        return seen
    }

    /** From now on requests whose path starts with [path] get [code] and [body] in place of the stub server's answer; code 0 drops the connection unanswered. */
    fun answer(path: String, code: Int, body: String = "") {
        if (recorder == null) recordRequests()
        answers[path] = code to body
    }

    private fun forward(target: String, exchange: HttpExchange, body: ByteArray): Pair<Int, ByteArray> {
        val forward = URL(target + exchange.requestURI).openConnection() as HttpURLConnection
        forward.requestMethod = exchange.requestMethod
        exchange.requestHeaders.forEach { (key, values) -> if (key != "Host" && key != "Content-length") forward.setRequestProperty(key, values[0]) }
        if (body.isNotEmpty()) forward.apply { doOutput = true }.outputStream.use { it.write(body) }
        val code = forward.responseCode
        return code to ((if (code < 400) forward.inputStream else forward.errorStream)?.readBytes() ?: ByteArray(0))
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
        startRefresh(layout)
        idle()
    }

    /** Starts the pull-to-refresh of [layout] as a user does; the answers to its requests wait for the next idle(). */
    fun startRefresh(layout: androidx.swiperefreshlayout.widget.SwipeRefreshLayout) {
        val field = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(layout) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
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
