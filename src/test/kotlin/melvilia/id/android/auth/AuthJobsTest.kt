/*
 * Tests starting the app and authentication through the JobTest helpers. It covers routing by
 * SplashScreenActivity, logging in, creating a first password, forgotten and changed passwords,
 * and logging out. Screens are driven by typing into fields and tapping visible labels. Before the
 * step that makes a request, answer gives the endpoint a refusal or a failure. Checks read
 * TextInputLayout errors, alert messages, toasts, dialog fragments, started intents, Preferences,
 * Session and the Realm ServiceInstance records.
 */
package melvilia.id.android.auth

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import melvilia.id.android.JobTest
import melvilia.id.android.MainActivity
import melvilia.id.android.R
import melvilia.id.android.activities.SplashScreenActivity
import melvilia.id.android.auth.create_password.CreatePasswordActivity
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Session
import melvilia.id.android.core.Utils
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.dialogs.SuccessChangePasswordDialog
import melvilia.id.android.dialogs.UsernameNotRegisteredDialog
import melvilia.id.android.fragments.tabs.HomeFragment
import melvilia.id.android.models.ServiceInstance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Start, introduction, log in, first password, forgotten password, change password, log out. */
class AuthJobsTest : JobTest() {
    /**
     * Returns null when the wrapper has no error, so a cleared error can be checked with
     * assertNull.
     */
    private fun error(activity: Activity, wrapper: Int) = activity.findViewById<TextInputLayout>(wrapper).error?.toString()

    private fun openAccountTab(main: MainActivity) {
        main.findViewById<View>(R.id.tab_account).performClick()
        idle()
    }

    /**
     * Both the create-password and the change-password flows reach this endpoint, as their tests
     * override it before the final tap.
     */
    private val resetPassword = "/api/islrest/rest/WebOperationsRestService/resetPasswordForCustomerAccount"

    /**
     * The shown-dialog list Robolectric keeps can still hold dialogs already dismissed, so
     * isShowing is checked as well as the type.
     */
    private fun loadingShown() = ShadowDialog.getShownDialogs().any { it is LoadingDialog && it.isShowing }

    /**
     * Each call launches a new LoginActivity. Returning it lets the caller read field errors or
     * follow what it started.
     */
    private fun logInAs(username: String, password: String): LoginActivity {
        val login = launch(LoginActivity::class.java)
        type(login, R.id.userNameEditText, username)
        type(login, R.id.passwordEditText, password)
        tap(login, "Masuk")
        return login
    }

    @Test
    fun startSendsNewReturningAndLoggedInUsersToTheirScreens() {
        follow(launch(SplashScreenActivity::class.java), IntroductionActivity::class.java)
        val main = logIn()
        val home = follow(launch(SplashScreenActivity::class.java), MainActivity::class.java)
        assertEquals(R.id.tab_home, home.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId)
        assertTrue(home.supportFragmentManager.findFragmentById(R.id.contentLayout) is HomeFragment)
        Session.clear(main)
        follow(launch(SplashScreenActivity::class.java), LoginActivity::class.java)
    }

    @Test
    fun introductionOffersLoginFirstPasswordAndRegistration() {
        val intro = launch(IntroductionActivity::class.java)
        tap(intro, "Ya, masuk")
        follow(intro, LoginActivity::class.java)
        tap(intro, "Belum, dapatkan kata sandi")
        val forget = follow(intro, ForgetPasswordActivity::class.java)
        assertEquals("Dapatkan Kata Sandi", forget.findViewById<TextView>(R.id.titleTextView).text.toString())
        tap(intro, "Daftar")
        follow(intro, RegistrationActivity::class.java)
    }

    @Test
    fun logInStoresTheSessionSyncsAndShowsHome() {
        val main = logIn()
        val preferences = Preferences(main)
        assertEquals("1000123401", preferences.getString("accountNumber"))
        assertTrue(preferences.getString("token").isNotEmpty())
        assertEquals("4000123401", preferences.getString("serviceInstanceNumber"))
        assertEquals("Internet 50 Mbps", ServiceInstance.getActive()!!.planName)
        assertEquals("Budi", preferences.getString("firstName"))
        assertTrue(preferences.getBoolean("successLogin"))
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.contentLayout) is HomeFragment)
    }

    @Test
    fun logInExplainsEmptyFieldsWrongPasswordsAndLockedAccounts() {
        // With both fields empty, both fields get errors. A username alone clears its own error
        // but keeps the password error, and a wrong password is reported on the password field.
        val login = logInAs("", "")
        assertEquals("Username harus diisi", error(login, R.id.userNameWrapper))
        assertEquals("Password harus diisi", error(login, R.id.passwordWrapper))
        type(login, R.id.userNameEditText, "81234567890")
        tap(login, "Masuk")
        assertNull(error(login, R.id.userNameWrapper))
        assertEquals("Password harus diisi", error(login, R.id.passwordWrapper))
        type(login, R.id.passwordEditText, "Rumah2023")
        tap(login, "Masuk")
        assertEquals("Username atau Password Anda salah", error(login, R.id.passwordWrapper))

        val locked = logInAs("81311112222", "Terkunci2024")
        assertEquals("Akun kamu terkunci. Hubungi Melvilia Home Care untuk mengaktifkan akun kamu.", alertMessage())
        // The elvis checks the first login activity, then the locked one, so neither may have
        // started a screen.
        assertNull(shadowOf(login).nextStartedActivity ?: shadowOf(locked).nextStartedActivity)

        val several = logInAs("1000123405", "Metronet2024")
        assertEquals("Mohon maaf, Kami tidak dapat memproses login Anda. Silahkan hubungi Customer Care untuk info lebih lanjut.", alertMessage())
        assertNull(shadowOf(several).nextStartedActivity)
    }

    @Test
    fun logInShowsARefusalThatHasNoResponseCode() {
        // A refusal with no response code still has its message shown as an alert, and no screen
        // is started.
        answer("/api/islrest/rest/CustomerOperationRestService/authenticateUser", 200, """{"success":false,"message":"Layanan login sedang gangguan"}""")
        val login = logInAs("81234567890", "Rumah2024")
        assertEquals("Layanan login sedang gangguan", alertMessage())
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun defaultPasswordLeadsToCreatingAPassword() {
        // Logging in with the default password leads to CreatePasswordActivity. There,
        // "rahasia2025" fails the password rule before any request is sent.
        val create = follow(logInAs("81298765432", "B1znet"), CreatePasswordActivity::class.java)
        type(create, R.id.passwordEditText, "rahasia2025")
        tap(create, "Lanjut")
        assertEquals("Password minimal 8 karakter dan terdiri dari huruf besar, angka, dan huruf", alertMessage())
        type(create, R.id.passwordEditText, "Rahasia2025")
        tap(create, "Lanjut")
        // The old password the app sends is a hidden placeholder, not the default password the server holds.
        assertEquals("Password lama yang Kamu masukan Salah", alertMessage())
        assertNull(shadowOf(create).nextStartedActivity)
    }

    @Test
    fun creatingAPasswordEndsTheLoadingWhenTheServerRefuses() {
        val create = follow(logInAs("81298765432", "B1znet"), CreatePasswordActivity::class.java)
        type(create, R.id.passwordEditText, "Rahasia2025")
        tap(create, "Lanjut")
        assertEquals("Password lama yang Kamu masukan Salah", alertMessage())
        // The loading dialog must be gone after the stub's usual refusal, and again after the
        // overridden "Akun tidak ditemukan" refusal.
        assertFalse(loadingShown())
        answer(resetPassword, 200, """{"success":false,"message":"Akun tidak ditemukan"}""")
        tap(create, "Lanjut")
        assertEquals("Akun tidak ditemukan", alertMessage())
        assertFalse(loadingShown())
    }

    @Test
    fun createPasswordReopenedInANewProcessCloses() {
        // A new process has none of the data the login screen handed over.
        CreatePasswordActivity::class.java.getDeclaredField("data").apply { isAccessible = true }.set(null, null)
        // Only create() is run, so the check requires the activity to finish from onCreate.
        val create = Robolectric.buildActivity(CreatePasswordActivity::class.java, Intent().putExtra("username", "81298765432")).create().get()
        assertTrue(create.isFinishing)
    }

    @Test
    fun passwordRuleNeedsEightCharactersADigitBothCasesAndNoSpace() {
        assertTrue(Utils.isValidPassword("Rahasia2025"))
        assertFalse(Utils.isValidPassword("Rhs2025"))
        assertFalse(Utils.isValidPassword("rahasia2025"))
        assertFalse(Utils.isValidPassword("RAHASIA2025"))
        assertFalse(Utils.isValidPassword("RahasiaKita"))
        assertFalse(Utils.isValidPassword("Rahasia 2025"))
    }

    @Test
    fun forgotPasswordResetsAKnownUserAndRefusesAnUnknownOne() {
        val login = launch(LoginActivity::class.java)
        tap(login, "Lupa password?")
        val forget = follow(login, ForgetPasswordActivity::class.java)
        assertEquals("Lupa Kata Sandi", forget.findViewById<TextView>(R.id.titleTextView).text.toString())
        tap(forget, "Lanjut")
        assertEquals("Username harus diisi", error(forget, R.id.userNameWrapper))

        type(forget, R.id.userNameEditText, "81200000000")
        tap(forget, "Lanjut")
        // An unknown username shows UsernameNotRegisteredDialog as the screen's only fragment.
        // Tapping OK removes it.
        val unknown = forget.supportFragmentManager.fragments.single() as UsernameNotRegisteredDialog
        tap(unknown.dialog!!.window!!.decorView, "OK")
        assertTrue(forget.supportFragmentManager.fragments.isEmpty())

        type(forget, R.id.userNameEditText, "81234567890")
        tap(forget, "Lanjut")
        // For a known username the success dialog shows the account's email. Its OK opens
        // LoginActivity with the username filled in.
        val sent = (forget.supportFragmentManager.fragments.single() as SuccessChangePasswordDialog).dialog!!.window!!.decorView
        assertEquals("budi.santoso@mail.co.id", sent.findViewById<TextView>(R.id.emailTextView).text.toString())
        tap(sent, "OK")
        val again = follow(forget, LoginActivity::class.java)
        assertEquals("81234567890", again.findViewById<EditText>(R.id.userNameEditText).text.toString())
    }

    @Test
    fun forgotPasswordTellsWhenTheAccountCannotBeReset() {
        val forget = launch(ForgetPasswordActivity::class.java)
        type(forget, R.id.userNameEditText, "81311112222")
        tap(forget, "Lanjut")
        // An account that cannot be reset gets an alert, and no dialog fragment is added.
        assertEquals("Mohon maaf, Kami tidak dapat mengatur ulang kata sandi akun ini. Silahkan hubungi Customer Care untuk info lebih lanjut.", alertMessage())
        assertTrue(forget.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun changePasswordFromTheAccountTab() {
        val main = logIn()
        openAccountTab(main)
        tap(main, "Ubah Kata Sandi")
        val change = follow(main, ChangePasswordActivity::class.java)
        type(change, R.id.oldPasswordEditText, "Rumah2024")
        type(change, R.id.passwordEditText, "Rumah2025")
        type(change, R.id.passwordConfirmationEditText, "Rumah2025")
        tap(change, "Simpan")
        assertEquals("Password sukses diperbarui", ShadowToast.getTextOfLatestToast())
        assertTrue(change.isFinishing)
    }

    @Test
    fun changePasswordChecksEachFieldInTurnThenTheOldPassword() {
        val main = logIn()
        openAccountTab(main)
        tap(main, "Ubah Kata Sandi")
        val change = follow(main, ChangePasswordActivity::class.java)
        // Fills all three fields and saves, then returns the errors of the old, new and
        // confirmation wrappers in that order.
        fun save(old: String, new: String, confirm: String): List<String?> {
            type(change, R.id.oldPasswordEditText, old)
            type(change, R.id.passwordEditText, new)
            type(change, R.id.passwordConfirmationEditText, confirm)
            tap(change, "Simpan")
            return listOf(R.id.oldPasswordWrapper, R.id.newPasswordWrapper, R.id.confirmPasswordWrapper).map { error(change, it) }
        }
        // At most one field carries an error at a time, checked in field order. "New equals old"
        // is checked before "confirmation differs", and the old password is checked last, so a
        // wrong old password is reported only once every local check passes.
        assertEquals(listOf("Password lama harus diisi", null, null), save("", "", ""))
        assertEquals(listOf(null, "Password baru harus diisi", null), save("Rumah2024", "", ""))
        assertEquals(listOf(null, "Password minimal 8 karakter dan terdiri dari huruf besar, angka, dan huruf", null), save("Rumah2024", "rumah", ""))
        assertEquals(listOf(null, null, "Konfirmasi password baru harus diisi"), save("Rumah2024", "Rumah2025", ""))
        assertEquals(listOf(null, "Password baru tidak boleh sama dengan password lama", null), save("Rumah2025", "Rumah2025", "Rumah2025"))
        assertEquals(listOf(null, null, "Password baru tidak cocok"), save("Rumah2024", "Rumah2025", "Rumah2026"))
        assertEquals(listOf("Password lama yang Kamu masukan Salah", null, null), save("Rumah2023", "Rumah2025", "Rumah2025"))
        assertFalse(change.isFinishing)
    }

    @Test
    fun changePasswordReportsAServerErrorThatHasNoCode() {
        val main = logIn()
        openAccountTab(main)
        tap(main, "Ubah Kata Sandi")
        val change = follow(main, ChangePasswordActivity::class.java)
        // A 503 reply whose body holds only a message is shown as a toast, and the screen stays
        // open.
        answer(resetPassword, 503, """{"message":"Layanan sedang dalam pemeliharaan"}""")
        type(change, R.id.oldPasswordEditText, "Rumah2024")
        type(change, R.id.passwordEditText, "Rumah2025")
        type(change, R.id.passwordConfirmationEditText, "Rumah2025")
        tap(change, "Simpan")
        assertEquals("Layanan sedang dalam pemeliharaan", ShadowToast.getTextOfLatestToast())
        assertFalse(change.isFinishing)
    }

    @Test
    fun logOutEndsOnTheLoginScreenWithTheSessionCleared() {
        val main = logIn()
        openAccountTab(main)
        tap(main, "Keluar")
        follow(main, LoginActivity::class.java)
        val preferences = Preferences(main)
        assertFalse(Session.isAuthenticated(main))
        assertEquals("", preferences.getString("accountNumber"))
        assertEquals("", preferences.getString("firstName"))
        // The logout clears the session, the account strings and the Realm records, but
        // successLogin stays true. A later splash launch then goes to login.
        assertTrue(preferences.getBoolean("successLogin"))
        assertTrue(Realm.getDefaultInstance().where(ServiceInstance::class.java).findAll().isEmpty())
        follow(launch(SplashScreenActivity::class.java), LoginActivity::class.java)
    }
}
