/*
 * Checks how the API helper reads the success flag of a server answer and how it reports errors to
 * the user: as toasts for failed calls and as an alert dialog for refused answers. It runs under
 * Robolectric with a plain Application.
 */
package melvilia.id.android.core

import android.app.Application
import android.content.Context
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.androidnetworking.error.ANError

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class APITest {
    /**
     * Toasts need only the application context; the dialog test builds its own activity.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun successIsTheTopLevelSuccessFlag() {
        // success counts as true when it is the boolean true or the string "true". Nothing in
        // responseObject or elsewhere in the body changes the verdict.
        assertTrue(API.callIsSuccesful(JSONObject("{\"success\":true,\"responseObject\":{\"accountNumber\":\"1\",\"token\":\"t\"}}")))
        assertTrue(API.callIsSuccesful(JSONObject("{\"success\":\"true\",\"data\":[]}")))
        assertFalse(API.callIsSuccesful(JSONObject("{\"success\":false,\"code\":\"401\",\"message\":\"Unauthorized\"}")))
        assertFalse(API.callIsSuccesful(JSONObject("{\"success\":false,\"responseObject\":{\"responseCode\":\"-1003021902\"}}")))
        assertFalse(API.callIsSuccesful(JSONObject("{\"success\":false,\"message\":\"empty\"}")))
        // A missing flag, a JSON null flag and a null object all count as failure.
        assertFalse(API.callIsSuccesful(JSONObject("{\"responseObject\":[]}")))
        assertFalse(API.callIsSuccesful(JSONObject("{\"success\":null}")))
        assertFalse(API.callIsSuccesful(null))
    }

    @Test
    fun errorsAreExplainedToTheUser() {
        // An ANError built around an IOException, with no HTTP answer, is reported as a connection
        // failure toast.
        API.handleErrorResponse(context, ANError(java.io.IOException("refused")))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tidak dapat terhubung ke server"))

        // A JSON error body with a message shows that message as the toast text.
        API.handleErrorResponse(context, ANError(500, "{\"success\":false,\"message\":\"Server sibuk\"}", "HTTP 500"))
        assertEquals("Server sibuk", ShadowToast.getTextOfLatestToast())

        // A body that isn't JSON falls back to a toast naming the status code, here 502.
        API.handleErrorResponse(context, ANError(502, "<html>Bad Gateway</html>", "HTTP 502"))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("502"))
    }

    @Test
    fun failedAnswersShowTheServersMessage() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // handleMelviliaError needs an activity because it shows an AlertDialog. The dialog's
        // message view carries the server's message.
        API.handleMelviliaError(activity, JSONObject("{\"success\":false,\"message\":\"Nomor tidak terdaftar\"}"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Nomor tidak terdaftar", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // With no answer object, the general retry message is shown.
        API.handleMelviliaError(activity, null)
        val general = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Terjadi kesalahan. Silakan coba lagi.", general.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
