/*
 * Runs the session syncs against the stub server and checks what they store in Preferences and
 * Realm: the service instance, billing account and service account chosen for a customer, the
 * profile fields and the bill. A sync bootstraps with an account number and token, then calls
 * syncServiceInstances, then syncProfile, idling after each so the callback arrives before the
 * next call. One test rewrites the server's seed to cover several account states, and another
 * checks the two token shapes bootstrap accepts.
 */
package melvilia.id.android.core

import androidx.appcompat.app.AppCompatActivity
import io.realm.Realm
import melvilia.id.android.JobTest
import melvilia.id.android.models.Inquiry
import melvilia.id.android.models.ServiceInstance
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** The background syncs (Session.syncServiceInstances, syncProfile, syncInqury) and the accounts they choose. */
class SessionSyncTest : JobTest() {

    /**
     * Records each callback in arrival order, so one sync reads as a list such as ["success",
     * "success"].
     */
    private class Outcome : Session.syncHandler {
        val seen = ArrayList<String>()
        override fun onSuccess() { seen.add("success") }
        override fun onFailure() { seen.add("failure") }
    }

    private fun sync(activity: AppCompatActivity, accountNumber: String): List<String> {
        // Stores the account number and a token made from it, replacing what the previous sync
        // stored.
        Session.bootstrap(activity, JSONObject().put("accountNumber", accountNumber).put("token", "token-$accountNumber"))
        val outcome = Outcome()
        Session.syncServiceInstances(activity, outcome)
        idle()
        Session.syncProfile(activity, outcome)
        idle()
        return outcome.seen
    }

    /**
     * Copies base through its JSON text so the change leaves base and other copies untouched, then
     * sets the number and status.
     */
    private fun account(number: String, status: String, base: JSONObject) = JSONObject(base.toString()).put("accountNumber", number).put("accountStatus", status)

    @Test
    fun loggingInStoresTheServiceInstanceProfileAndBill() {
        // After a login, the preferences hold the chosen instance, its line of business, the
        // profile and both accounts, and Realm holds the bill.
        val main = logIn()
        val preferences = Preferences(main)
        assertEquals("4000123401", preferences.getString("serviceInstanceNumber"))
        assertEquals("Home", preferences.getString("lineOfBusiness"))
        assertEquals("Internet 50 Mbps", ServiceInstance.getActive()!!.planName)
        assertEquals("Santoso", preferences.getString("lastName"))
        assertEquals("2000123401", preferences.getString("billingAccountNumber"))
        assertEquals("3000123401", preferences.getString("serviceAccountNumber"))
        assertEquals("Bangka", preferences.getString("subDistrict"))
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("1988-05-12")!!.time, preferences.getLong("birthday"))
        // The bill: plan 385.000 and add-on 35.000, with 11% VAT.
        val bill = Inquiry.get("2000123401")!!
        // The plan and add-on total 420.000. 11% of that is 46.200, and 420.000 + 46.200 =
        // 466.200.
        assertEquals(466200.0, bill.totalAmount, 0.0)
        assertEquals(46200.0, bill.taxAmount, 0.0)
        // The bill's basic offer is the plan.
        assertEquals("Internet 50 Mbps", bill.getBasicOffer()!!.packageName)
    }

    @Test
    fun theLastActiveInstanceAndBillingAccountAndTheFirstActiveServiceAccountAreChosen() {
        // The seed is read and changed in memory, written to a temporary file deleted on exit, and
        // the stub server is started on that file before any sync.
        val seed = JSONObject(File(StubServer.SEED).readText())
        val customers = seed.getJSONArray("customers")
        // Budi: instances [active, active, terminated], billing [active, active, inactive], service [inactive, active, active].
        val home = customers.getJSONObject(0)
        val si = home.getJSONArray("serviceInstances").getJSONObject(0)
        // The original instance stays first, followed by an active copy 4000123499 with its own
        // billing account, then a terminated copy 4000123498.
        home.put("serviceInstances", JSONArray().put(si)
            .put(JSONObject(si.toString()).put("serviceInstanceNumber", "4000123499").put("billingAccountNumber", "2000123499"))
            .put(JSONObject(si.toString()).put("serviceInstanceNumber", "4000123498").put("serviceStatus", "Terminated")))
        val ba = home.getJSONArray("billingAccounts").getJSONObject(0)
        // Billing accounts in order: the original (active), 2000123499 (active), 2000123498
        // (inactive).
        home.put("billingAccounts", JSONArray().put(ba).put(account("2000123499", "Active", ba)).put(account("2000123498", "Inactive", ba)))
        val sa = home.getJSONArray("serviceAccounts").getJSONObject(0)
        // Service accounts in order: 3000123498 (inactive), the original, 3000123499 (active).
        home.put("serviceAccounts", JSONArray().put(account("3000123498", "Inactive", sa)).put(sa).put(account("3000123499", "Active", sa)))
        // The Metronet customer: one suspended instance, no active billing or service account.
        val business = customers.getJSONObject(1)
        // The second customer's only instance is made suspended.
        business.getJSONArray("serviceInstances").getJSONObject(0).put("serviceStatus", "Suspended")
        val bb = business.getJSONArray("billingAccounts").getJSONObject(0)
        // Billing accounts in order: 2000123497 (inactive), then 2000123402 (closed).
        business.put("billingAccounts", JSONArray().put(account("2000123497", "Inactive", bb)).put(account("2000123402", "Closed", bb)))
        val bs = business.getJSONArray("serviceAccounts").getJSONObject(0)
        business.put("serviceAccounts", JSONArray().put(account("3000123402", "Inactive", bs)).put(account("3000123497", "Inactive", bs)))
        val file = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
        StubServer.start(0, file.path)

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val preferences = Preferences(activity)
        // Both steps succeed. The last active instance and billing account, both ending 499, are
        // chosen, along with the first active service account, the original 3000123401. All three
        // instances are stored whatever their status.
        assertEquals(listOf("success", "success"), sync(activity, "1000123401"))
        assertEquals("4000123499", preferences.getString("serviceInstanceNumber"))
        assertEquals(3, Realm.getDefaultInstance().where(ServiceInstance::class.java).findAll().size)
        assertEquals("2000123499", preferences.getString("billingAccountNumber"))
        assertEquals("3000123401", preferences.getString("serviceAccountNumber"))
        // The bill is fetched for the chosen billing account.
        assertEquals(466200.0, Inquiry.get("2000123499")!!.totalAmount, 0.0)

        // With nothing active, the suspended instance is still chosen, along with billing account
        // 2000123497 and service account 3000123497.
        assertEquals(listOf("success", "success"), sync(activity, "1000123402"))
        assertEquals("4000123402", preferences.getString("serviceInstanceNumber"))
        assertEquals("Metronet", preferences.getString("lineOfBusiness"))
        assertEquals("2000123497", preferences.getString("billingAccountNumber"))
        assertEquals("3000123497", preferences.getString("serviceAccountNumber"))
        // No birthday is stored for this customer, so the long reads 0.
        assertEquals(0L, preferences.getLong("birthday"))
    }

    @Test
    fun anAccountTheServersDoNotKnowChangesNothingAndIsReported() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val preferences = Preferences(activity)
        // An instance number stored beforehand, to show that a failed sync keeps it.
        preferences["serviceInstanceNumber"] = "4000123401"
        // An unknown account fails both steps and shows an alert. The stored instance number is
        // kept and the billing account is left empty.
        assertEquals(listOf("failure", "failure"), sync(activity, "1999999999"))
        assertEquals("Akun tidak ditemukan", alertMessage())
        assertEquals("4000123401", preferences.getString("serviceInstanceNumber"))
        assertEquals("", preferences.getString("billingAccountNumber"))

        preferences["serviceInstanceNumber"] = "4999999999"
        // syncInqury uses the stored instance number. An unknown one gives a toast and stores no
        // bill.
        Session.syncInqury(activity)
        idle()
        assertEquals("Layanan tidak ditemukan", ShadowToast.getTextOfLatestToast())
        assertNull(Realm.getDefaultInstance().where(Inquiry::class.java).findFirst())
    }

    @Test
    fun aSessionNeedsTheLoginTokenInEitherShapeAndAChosenServiceInstance() {
        val app = RuntimeEnvironment.getApplication()
        // The token is read at the top level when responseObject is null.
        Session.bootstrap(app, JSONObject("{\"responseObject\":null,\"accountNumber\":\"1000123402\",\"token\":\"t2\"}"))
        assertEquals("t2", Preferences(app).getString("token"))
        // The token is also read when nested inside responseObject. This second bootstrap replaces
        // the account number and token.
        Session.bootstrap(app, JSONObject("{\"responseObject\":{\"accountNumber\":\"1000123401\",\"token\":\"t1\"}}"))
        assertEquals("1000123401", Preferences(app).getString("accountNumber"))
        assertEquals("t1", Preferences(app).getString("token"))
        // Being authenticated takes a chosen service instance as well as a token, and
        // syncServiceInstances supplies the instance.
        assertFalse(Session.isAuthenticated(app))
        Session.syncServiceInstances(app, Outcome())
        idle()
        assertTrue(Session.isAuthenticated(app))
    }
}
