/*
 * Runs the sign-in screen: it checks both fields, posts the user name with an encrypted password,
 * and on success runs three more steps before leaving. The authenticate callback bootstraps the
 * session and calls syncServiceInstance. That callback takes the first active service instance and
 * calls validateBillingAcount, which counts active accounts and then either calls goToHomeActivity
 * or shows a call-center dialog. loadingDialog is shown once at the start and is closed by
 * whichever step ends the chain, whether on success, server failure or network error.
 */
package melvilia.id.android.auth

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.MainActivity
import melvilia.id.android.R
import melvilia.id.android.auth.create_password.CreatePasswordActivity
import melvilia.id.android.core.AESEncryption
import melvilia.id.android.core.API
import melvilia.id.android.core.Alert
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Server
import melvilia.id.android.core.Session
import melvilia.id.android.core.Utils
import melvilia.id.android.core.Validator
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    /**
     * Tracks whether passwordEditText shows plain text; only showPasswordOnClick flips it.
     */
    var passwordIsVisible = false
    /**
     * Kept in step with infoLayout's visibility by infoOnClick.
     */
    var infoLayoutIsVisible = false
    /**
     * Holds the successful authenticate response so goToHomeActivity can hand it to
     * CreatePasswordActivity; it stays an empty object until a login succeeds.
     */
    var dataForCreatePassword: JSONObject = JSONObject()
    /**
     * Assigned in onCreate, so the click handlers and callbacks rely on onCreate having run first.
     */
    lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        loadingDialog = LoadingDialog(this)

        // Fills in the user name when the launching Intent carries a "username" extra; without it
        // the field starts empty.
        val username = intent.getStringExtra("username")
        if (username != null) {
            userNameEditText.setText(username)
        }

        // The registration entry is offered only when the server type is not PRODUCTION.
        if (Server.getServerType() == Server.EnvironmentType.PRODUCTION) {
            registerLayout.visibility = View.GONE
        } else {
            registerLayout.visibility = View.VISIBLE
        }

        // An existing session skips the form. finish() does not return from onCreate, so the
        // listeners below are still attached before the activity closes.
        if (Session.isAuthenticated(this))
        {
            val intent = Intent (this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        // The icon shows only whether any text exists: non-empty text shows the reveal icon and
        // empty text shows the plain password icon.
        passwordEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(char: CharSequence, p1: Int, p2: Int, p3: Int) {
                if (char.isNotEmpty()) passwordIcon.setImageResource(R.drawable.ic_show_password)
                else passwordIcon.setImageResource(R.drawable.ic_ic_password)
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
            override fun afterTextChanged(p0: Editable?) {
            }
        })

        // Returning false leaves the touch unconsumed, so children and default handling still get
        // it after the keyboard is hidden.
        rootLayout.setOnTouchListener { v, _ ->
            Utils.dismissKeyboard(v)
            false
        }
    }

    fun forgotPasswordOnClick(view: View) {
        val intent = Intent(this, ForgetPasswordActivity::class.java)
        startActivity(intent)
    }

    fun registerOnClick(view: View) {
        val intent = Intent(this, RegistrationActivity::class.java)
        startActivity(intent)
    }

    /**
     * Swaps between masked and plain display and then puts the cursor back at the end of the text,
     * since changing the transformation method can move it.
     */
    fun showPasswordOnClick(view: View) {
        if (passwordIsVisible) {
            passwordEditText.transformationMethod = PasswordTransformationMethod.getInstance()
            passwordEditText.setSelection(passwordEditText.text.length)
            passwordIcon.setImageResource(R.drawable.ic_show_password)
            passwordIsVisible = false
        } else {
            passwordEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            passwordEditText.setSelection(passwordEditText.text.length)
            passwordIcon.setImageResource(R.drawable.ic_eye_slash)
            passwordIsVisible = true
        }
    }

    fun infoOnClick(view: View) {
        if (infoLayoutIsVisible) {
            infoLayout.visibility = View.GONE
            infoLayoutIsVisible = false
        } else {
            infoLayout.visibility = View.VISIBLE
            infoLayoutIsVisible = true
        }

    }

    /**
     * Bound as a click handler. Success here starts the syncServiceInstance and
     * validateBillingAcount chain, while a failed or errored call ends it here.
     */
    fun loginButtonOnClick(view: View) {
        // Errors from an earlier attempt are cleared first. Any empty field then gets its message
        // and the method returns before a request is sent; for example, an empty user name with a
        // filled password marks only userNameWrapper.
        userNameWrapper.isErrorEnabled = false
        passwordWrapper.isErrorEnabled = false
        if (!Validator.validateNotEmpty(userNameEditText) || !Validator.validateNotEmpty(passwordEditText)) {
            if (!Validator.validateNotEmpty(userNameEditText) && !Validator.validateNotEmpty(passwordEditText)) {
                userNameWrapper.error = "Username harus diisi"
                passwordWrapper.error = "Password harus diisi"
            } else if (!Validator.validateNotEmpty(userNameEditText)) {
                userNameWrapper.error = "Username harus diisi"
            } else if (!Validator.validateNotEmpty(passwordEditText)) {
                passwordWrapper.error = "Password harus diisi"
            }
            return
        }
        // On success the dialog stays open through the next two requests; each failure path below
        // closes it.
        loadingDialog.show()

        val requestJson = JSONObject()
        requestJson.put("userName", userNameEditText.text.toString())
        // Only the password goes through AESEncryption.encrypt; the user name is sent as typed.
        requestJson.put("password", AESEncryption.encrypt(passwordEditText.text.toString()))

        // copy of the request without the password, for remote logging
        val logJson = JSONObject().put("userName", requestJson.getString("userName"))

        // A relative service path; API.createPostRequest turns it into the actual request.
        val url = "islrest/rest/CustomerOperationRestService/authenticateUser"
        API.createPostRequest(this, url, requestJson).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject?) {

                if (API.callIsSuccesful(response)) {
                    // Success
                    dataForCreatePassword = response!!
                    // Session.bootstrap runs before the account number is read from Preferences
                    // for the service-instance lookup.
                    Session.bootstrap(this@LoginActivity, response)
                    syncServiceInstance(Preferences(this@LoginActivity).getString("accountNumber"))
                } else {
                    // Failed
                    loadingDialog.dismissIfNeeded()
                    // A failed response without responseObject.responseCode gets the general
                    // message below.
                    when (response!!.optJSONObject("responseObject")?.optString("responseCode")) {
                        "-1003021902" -> {
                            // This code marks only the password field and shows no dialog.
                            passwordWrapper.error = "Username atau Password Anda salah"
                        }
                        "-1003021905" -> {
                            // akun terkunci: tampilkan dialog sesuai LOB bila tersedia
                            if (!response.isNull("LOB")) {
                                // checkUserRestrict reads LOB with getString, so it is called only
                                // after this null check.
                                checkUserRestrict(response)
                            } else {
                                API.handleMelviliaError(this@LoginActivity, response)
                            }
                        }
                        else -> {
                            API.handleMelviliaError(this@LoginActivity, response)
                        }
                    }
                }
                // Runs after both success and failure responses, always with logJson, so the
                // encrypted password is never logged.
                API.sendToLoggly(this@LoginActivity, logJson, response, url)
            }

            override fun onError(error: ANError?) {
                // A network or HTTP error ends the chain here: the error is shown, logged with its
                // code, and the dialog is closed.
                API.handleErrorResponse(this@LoginActivity, error!!)
                API.sendToLoggly(this@LoginActivity, logJson, null, url, error.errorCode.toString(), error)
                loadingDialog.dismissIfNeeded()
            }
        })
    }

    /**
     * Picks the locked-account text by exact LOB match. "Home" gets its own wording, while
     * "Metronet" and every other value share one message.
     */
    private fun checkUserRestrict(response: JSONObject) {
        val lob = response.getString("LOB")
        when (lob) {
            "Home" -> {
                Alert.dialog(this, "Akun kamu terkunci. Hubungi Melvilia Home Care untuk mengaktifkan akun kamu.")
            }
            "Metronet" -> {
                Alert.dialog(this, "Akun Anda terkunci. Hubungi Melvilia Customer Care untuk mengaktifkan akun Anda.")
            }
            else -> {
                Alert.dialog(this, "Akun Anda terkunci. Hubungi Melvilia Customer Care untuk mengaktifkan akun Anda.")
            }
        }

    }

    /**
     * Asks CRM for the customer's accounts and decides whether login may continue. The
     * service-instance response from syncServiceInstance is passed through unchanged so
     * goToHomeActivity can store it.
     */
    fun validateBillingAcount(lineOfBusiness: String, serviceType: String, serviceInstanceResponse: JSONObject) {
        val requestJson = JSONObject()
        // Uses the account number that Session.bootstrap left in Preferences.
        requestJson.put("CustomerAccount", JSONObject().put("account_no", Preferences(this).getString("accountNumber")))

        val url = "islrest/rest/CustomerOrderRestService/getCustomerDetailsFromCRM"
        API.createPostRequest(this, url, requestJson).getAsJSONObject(object: JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {

                if (API.callIsSuccesful(response)) {
                    // Succes
                    val result = response.getJSONObject("result")
                    var numberOfActiveBillingAccount = 0
                    var numberOfActiveServiceAccount = 0
                    var numberOfActiveServiceInstance = 0

                    // Active service instances are counted from the earlier
                    // getServiceInstanceDetails response, not from this CRM result.
                    val serviceInstanceList = serviceInstanceResponse.getJSONArray("responseObject")
                    val serviceInstanceLength = serviceInstanceList.length()

                    for (i in 0 until serviceInstanceLength) {
                        if (serviceInstanceList.getJSONObject(i).getString("serviceStatus") == "Active") {
                            numberOfActiveServiceInstance++
                        }
                    }
                    // get total data billingAccountDetails
                    if (result.has("billingAccountDetails")) {
                        val billingAccountLength = result.getJSONArray("billingAccountDetails").length()
                        for (i in 0 until billingAccountLength) {
                            if (result.getJSONArray("billingAccountDetails").getJSONObject(i).getString("accountStatus") == "Active") {
                                numberOfActiveBillingAccount++
                            }
                        }
                    }

                    // get total data serviceAccountDetails
                    if (result.has("serviceAccountDetails")) {
                        val serviceAccountLength = result.getJSONArray("serviceAccountDetails").length()
                        for (i in 0 until serviceAccountLength) {
                            if (result.getJSONArray("serviceAccountDetails").getJSONObject(i).getString("accountStatus") == "Active") {
                                numberOfActiveServiceAccount++
                            }
                        }
                    }

                    // jika terdapat 1 billing account && 1 service account && 1 service instance -> masuk ke home activity
                    if (numberOfActiveBillingAccount == 1 && numberOfActiveServiceAccount == 1 && numberOfActiveServiceInstance == 1) {

                        // IPTV proceeds only for the IPTV_COMBO service type; other IPTV types
                        // fall through to the dialog.
                        if (lineOfBusiness == "IPTV" && serviceType == "IPTV_COMBO") goToHomeActivity(serviceInstanceResponse)
                        // jika metronet & home -> self service || home
                        else if (lineOfBusiness in arrayOf("Metronet", "Home")) goToHomeActivity(serviceInstanceResponse)
                        // selain itu -> callcenter
                        else {
                            loadingDialog.dismissIfNeeded()
                            // `in` with a String is a substring test, so any LOB contained in
                            // "IPTV", including an empty one, gets the Home Care text; all others
                            // get Premiere Care.
                            if (lineOfBusiness in "IPTV") Alert.dialog(this@LoginActivity, "Mohon maaf, Kami tidak dapat memproses login Anda. Silahkan hubungi Home Care untuk info lebih lanjut.")
                            else Alert.dialog(this@LoginActivity, "Mohon maaf, Kami tidak dapat memproses login Anda. Silahkan hubungi Premiere Care untuk info lebih lanjut.")
                        }

                    } else {
                        // callcenter
                        loadingDialog.dismissIfNeeded()
                        // These comparisons are case-sensitive, so both spellings of each line
                        // of business are listed.
                        if (lineOfBusiness == "POSTPAID") {
                            // POSTPAID gets Premiere Care. A LOB that matches none of these three
                            // branches only closes the loading dialog and shows no message.
                            Alert.dialog(this@LoginActivity, "Mohon maaf, Kami tidak dapat memproses login Anda. Silahkan hubungi Premiere Care untuk info lebih lanjut.")
                        } else if (lineOfBusiness == "IPTV" || lineOfBusiness == "HOME" || lineOfBusiness == "Home" || lineOfBusiness == "") {
                            Alert.dialog(this@LoginActivity, "Mohon maaf, Kami tidak dapat memproses login Anda. Silahkan hubungi Home Care untuk info lebih lanjut.")
                        } else if (lineOfBusiness == "METRONET" || lineOfBusiness == "Metronet") {
                            Alert.dialog(this@LoginActivity, "Mohon maaf, Kami tidak dapat memproses login Anda. Silahkan hubungi Customer Care untuk info lebih lanjut.")
                        }
                    }
                } else {
                    // failed
                    loadingDialog.dismissIfNeeded()
                    API.sendToLoggly(this@LoginActivity, requestJson, response, url)
                    API.handleMelviliaError(this@LoginActivity, response)
                }
                // Logs the CRM call after both branches, with requestJson, which holds only the
                // account number.
                API.sendToLoggly(this@LoginActivity, requestJson, response, url)
            }

            override fun onError(error: ANError?) {
                // Same error handling as the login call: the error is logged with its code, shown,
                // and the dialog is closed.
                API.sendToLoggly(this@LoginActivity, requestJson, null, url, error!!.errorCode.toString(), error)
                API.handleErrorResponse(this@LoginActivity, error)
                loadingDialog.dismissIfNeeded()
            }
        })
    }

    /**
     * The final step of a successful login. It persists the service instances and then decides
     * between password creation and the main screen.
     */
    fun goToHomeActivity(response: JSONObject) {
        loadingDialog.dismissIfNeeded()
        // ServiceInstance.fromJSONArray runs inside one Realm transaction, so its writes commit
        // together, or are cancelled if it throws.
        val realm = Realm.getDefaultInstance()
        realm.executeTransaction {
            val serviceInstanceList = response.getJSONArray("responseObject")
            ServiceInstance.fromJSONArray(realm, serviceInstanceList, this@LoginActivity)
        }

        // When the typed password equals this fixed literal, the user is sent to
        // CreatePasswordActivity with the authenticate response instead of to MainActivity.
        if (passwordEditText.text.toString() == "B1znet") {
            CreatePasswordActivity.instantiate(this, userNameEditText.text.toString(), dataForCreatePassword)
        } else {
            // Sets successLogin only on this path, not on the create-password path.
            Preferences(this).set("successLogin", true)
            val intent = Intent(this, MainActivity::class.java)
            // Clearing the task removes this screen from the back stack, so Back cannot return to
            // login.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

    }

    /**
     * Fetches the account's service instances and extracts the line of business and service type
     * that validateBillingAcount needs for routing.
     */
    private fun syncServiceInstance(accountNumber: String) {
        val requestJson = JSONObject()
        requestJson.put("accountNumber", accountNumber)

        val url = "islrest/rest/CustomerOperationRestService/getServiceInstanceDetails"
        API.createPostRequest(this, url, requestJson).getAsJSONObject(object : JSONObjectRequestListener {

            override fun onResponse(response: JSONObject) {
                if (API.callIsSuccesful(response)) {
                    // Starts as an empty object, so when no instance is Active both has() checks
                    // fail and lineOfBusiness and serviceType become empty strings.
                    var serviceInstanceMapData : JSONObject = JSONObject()
                    // The first Active entry wins. For example, [Inactive IPTV, Active Home,
                    // Active Metronet] yields "Home", and the loop stops there.
                    for (i in 0 until response.getJSONArray("responseObject").length()) {
                        val serviceInstance = response.getJSONArray("responseObject").getJSONObject(i)
                        if (serviceInstance.getString("serviceStatus") == "Active") {
                            serviceInstanceMapData = serviceInstance
                            break
                        }
                    }
                    val lineOfBusiness = if (serviceInstanceMapData.has("lineOfBusiness")) serviceInstanceMapData.getString("lineOfBusiness") else ""
                    val serviceType = if (serviceInstanceMapData.has("serviceType")) serviceInstanceMapData.getString("serviceType") else ""
                    // check_billing_account
                    validateBillingAcount(lineOfBusiness, serviceType, response)
                } else {
                    loadingDialog.dismissIfNeeded()
                    API.handleMelviliaError(this@LoginActivity, response)
                }
                // Logs after success and failure alike; on success this runs after
                // validateBillingAcount has only queued its request.
                API.sendToLoggly(this@LoginActivity, requestJson, response, url)
            }

            override fun onError(error: ANError?) {
                // A network or HTTP error ends the chain here, before the CRM check is ever made.
                API.sendToLoggly(this@LoginActivity, requestJson, null, url, error!!.errorCode.toString(), error)
                API.handleErrorResponse(this@LoginActivity, error)
                loadingDialog.dismissIfNeeded()
            }
        })
    }

}
