/*
 * Lets a user who cannot log in request a password reset in two network steps. Choosing HOME or
 * METRONET, and for METRONET a PERSONAL or BUSINESS sub-type, only changes the field label, hint,
 * country prefix and highlighted option. nextOnClick then posts the entered username to look up
 * the account, and resetPassword posts the account number only if that account passes a status and
 * type check. Both requests show the shared loading dialog and dismiss it in each callback.
 * Success opens a confirmation dialog, and other outcomes go to API's error handlers.
 */
package melvilia.id.android.auth

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import melvilia.id.android.R
import melvilia.id.android.core.API
import melvilia.id.android.core.Alert
import melvilia.id.android.core.Preferences
import melvilia.id.android.core.Utils
import melvilia.id.android.core.Validator
import melvilia.id.android.core.hide
import melvilia.id.android.core.show
import melvilia.id.android.dialogs.LoadingDialog
import melvilia.id.android.dialogs.SuccessChangePasswordDialog
import melvilia.id.android.dialogs.UsernameNotRegisteredDialog
import melvilia.id.android.models.ServiceInstance

import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener

import kotlinx.android.synthetic.main.activity_forget_password.*

import org.json.JSONObject

class ForgetPasswordActivity : AppCompatActivity() {
    /**
     * Sub-type used only while lineOfBusiness is METRONET. It is set by personalOnClick and
     * businessOnClick, and metronetOnClick resets it to PERSONAL.
     */
    enum class SubMetronet(val value: String){
        PERSONAL("Personal"),
        BUSINESS("Bisnis")
    }

    /**
     * Assigned in onCreate. Any request started before that would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var loadingDialog: LoadingDialog
    lateinit var preferences: Preferences

    /**
     * The two selections start as HOME and PERSONAL, and setupLayout reads them to paint the form.
     */
    var lineOfBusiness: ServiceInstance.lineBusinessType = ServiceInstance.lineBusinessType.HOME
    var subMetronetType: SubMetronet = SubMetronet.PERSONAL

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)

        loadingDialog = LoadingDialog(this)
        preferences = Preferences(this)

        val rootLayout = findViewById<LinearLayout>(R.id.rootLayout)
        // Any touch on the background hides the keyboard. Returning false leaves the event
        // unconsumed, so normal touch handling still runs.
        rootLayout.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                Utils.dismissKeyboard(findViewById(R.id.userNameEditText))
                return false
            }
        })

        // IntroductionActivity.noOnClick puts this extra as true. When it is absent the default
        // false picks the other title.
        if (intent.getBooleanExtra("fromIntroduction", false)) {
            val titleTextView = findViewById<TextView>(R.id.titleTextView)
            titleTextView.text = "Dapatkan Kata Sandi"
        } else {
            val titleTextView = findViewById<TextView>(R.id.titleTextView)
            titleTextView.text = "Lupa Kata Sandi"
        }

        // Paints the initial state from the default selections, so the form matches them before
        // any option is tapped.
        setupLayout()
    }

    /**
     * Reached only from nextOnClick after the account check. The email is not sent in the request
     * body; it is only handed to the success dialog.
     */
    fun resetPassword(accountNumber: String, email: String) {
        val bodyParameter = JSONObject()
        bodyParameter.put("accountNumber", accountNumber)
        bodyParameter.put("reason", "forgotPassword")
        bodyParameter.put("reqType", "forgotPassword")

        loadingDialog.show()
        API.createPostRequest(
            this,
            "islrest/rest/WebOperationsRestService/resetPasswordForCustomerAccount",
            bodyParameter
        ).getAsJSONObject(object : JSONObjectRequestListener {
            override fun onResponse(response: JSONObject) {
                loadingDialog.dismissIfNeeded()
                if (API.callIsSuccesful(response)) {
                    // The username is read from the field when the response arrives, not when the
                    // request was sent.
                    val  dialog = SuccessChangePasswordDialog.instantiate(email, userNameEditText.text.toString())
                    dialog.show(supportFragmentManager, dialog.tag)
                } else {
                    API.handleMelviliaError(this@ForgetPasswordActivity, response)
                }
            }

            override fun onError(anError: ANError) {
                loadingDialog.dismissIfNeeded()
                API.handleErrorResponse(this@ForgetPasswordActivity, anError)
            }
        })
    }

    fun nextOnClick(view: View) {
        // Clears any earlier message first, so a corrected entry does not keep showing the old
        // error.
        this.userNameWrapper.isErrorEnabled = false
        // An empty field stops here, so no request is sent and no loading dialog is shown.
        if (!Validator.validateNotEmpty(userNameEditText)){
            this.userNameWrapper.error = "Username harus diisi"
            return
        }

        val bodyParameter = JSONObject()
        bodyParameter.put("userName", userNameEditText.text.toString())
        loadingDialog.show()
        API.createPostRequest(this, "islrest/rest/WebOperationsRestService/userNametoAccountData", bodyParameter).getAsJSONObject(object : JSONObjectRequestListener{
            override fun onResponse(response: JSONObject) {
                loadingDialog.dismissIfNeeded()
                if (API.callIsSuccesful(response)) {
                    // The account sits two levels deep:
                    // response.responseObject.responseObject.accountData. If the inner
                    // responseObject is JSON null, the username is treated as not registered. A
                    // missing key makes org.json's getters throw JSONException.
                    val responseObject = response.getJSONObject("responseObject")
                    if (!responseObject.isNull("responseObject")) {
                        val accountData = responseObject.getJSONObject("responseObject").getJSONObject("accountData")
                        val accountStatus = accountData.getString("accountstatusid")
                        val accountType = accountData.getString("accounttypeid")
                        // Only an account whose status id and type id both match these two values
                        // goes on to the reset request; any other is told to call Customer Care.
                        if (accountStatus == "ACS01" && accountType == "ACT09"){
                            // resetPassword shows the loading dialog again right after it was
                            // dismissed above, so the two requests run one after the other.
                            resetPassword(accountData.getString("accountnumber"), accountData.getString("emailid"))
                        } else {
                            Alert.dialog(this@ForgetPasswordActivity, "Mohon maaf, Kami tidak dapat mengatur ulang kata sandi akun ini. Silahkan hubungi Customer Care untuk info lebih lanjut.")
                        }
                    } else {
                        val dialog = UsernameNotRegisteredDialog()
                        dialog.show(supportFragmentManager, dialog.tag)
                    }
                } else {
                    API.handleMelviliaError(this@ForgetPasswordActivity, response)
                }
            }

            override fun onError(anError: ANError) {
               API.handleErrorResponse(this@ForgetPasswordActivity, anError)
                loadingDialog.dismissIfNeeded()
            }
        })
    }

    /**
     * Both branches set the same phone-number label and show the country prefix. They differ in
     * which option is highlighted and whether the sub-type row appears. For METRONET,
     * setupSubMetronetLayout runs last and can override the label and prefix.
     */
    fun setupLayout(){
        if (lineOfBusiness == ServiceInstance.lineBusinessType.HOME){
            countryNumber.show()
            userIdentifierTextView.text = "Nomor Handphone"
            userNameEditText.hint = "Nomor Handphone"
            homeLayout.setBackgroundResource(R.drawable.rounded_yellow)
            metronetLayout.setBackgroundResource(R.drawable.rounded)
            subMetronetLayout.hide()
        }else{
            countryNumber.show()
            userIdentifierTextView.text = "Nomor Handphone"
            userNameEditText.hint = "Nomor Handphone"
            homeLayout.setBackgroundResource(R.drawable.rounded)
            metronetLayout.setBackgroundResource(R.drawable.background_light_blue_rounded)
            subMetronetLayout.show()
            setupSubMetronetLayout()
        }
    }

    /**
     * Only takes effect while the sub-type row is shown. Calling it for HOME still changes the
     * label and the row's highlights.
     */
    fun setupSubMetronetLayout(){
        if (subMetronetType == SubMetronet.PERSONAL){
            countryNumber.show()
            userIdentifierTextView.text = "Nomor Handphone"
            userNameEditText.hint = "Nomor Handphone"
            personalLayout.setBackgroundResource(R.drawable.background_light_blue_rounded)
            businessLayout.setBackgroundResource(R.drawable.rounded)
        }else{
            // For BUSINESS the prefix is hidden and the same field asks for a CA number instead of
            // a phone number. The value is still sent as userName.
            countryNumber.hide()
            userIdentifierTextView.text = "Nomor CA"
            userNameEditText.hint = "Nomor CA"
            personalLayout.setBackgroundResource(R.drawable.rounded)
            businessLayout.setBackgroundResource(R.drawable.background_light_blue_rounded)
        }
    }

    fun backOnClick(view: View){
        finish()
    }

    fun homeOnClick(view: View) {
        lineOfBusiness = ServiceInstance.lineBusinessType.HOME
        setupLayout()
    }

    /**
     * Selecting METRONET always resets the sub-type to PERSONAL, even if BUSINESS was chosen
     * earlier.
     */
    fun metronetOnClick(view: View) {
        lineOfBusiness = ServiceInstance.lineBusinessType.METRONET
        subMetronetType = SubMetronet.PERSONAL
        setupLayout()
    }

    fun personalOnClick(view: View){
        subMetronetType = SubMetronet.PERSONAL
        setupSubMetronetLayout()
    }

    fun businessOnClick(view: View){
        subMetronetType = SubMetronet.BUSINESS
        setupSubMetronetLayout()
    }

    /**
     * Opens a chat with prefilled text in the messaging app if it is installed. Otherwise it opens
     * that app's store page.
     */
    fun goToWhatsappOnClick(view: View){
        val pm: PackageManager = packageManager
        val waIntent = Intent(Intent.ACTION_VIEW)
        try {
            // The returned info is ignored. The call only serves as an installed check, because it
            // throws NameNotFoundException when the package is absent.
            pm.getPackageInfo("com.whatsapp", 0)
            waIntent.data = Uri.parse("https://api.whatsapp.com/send?phone=6280000000000&text=Hi Acme, saya ingin mengetahui cara login ke MyAcme. Tolong bantu verifikasi saya hingga dapat login ke MyAcme.")
            waIntent.setPackage("com.whatsapp")
        } catch (e: PackageManager.NameNotFoundException) {
            // No package is set on this path, so any handler for the link may open it.
            waIntent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp&hl=en_US")
        }
        startActivity(waIntent)
    }
}
